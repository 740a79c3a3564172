package app.util

import android.content.Context
import android.location.Location
import android.location.LocationManager

/**
 * Takes an Android context; the context is not retained, only its location service.
 *
 * @param context The Android context.
 */
class LocationReader(context: Context) {
    private val locationManager = context.getSystemService(LocationManager::class.java)

    /**
     * The newest last known location among the enabled providers, or null when none is known or
     * the location permission is not granted.
     */
    fun lastLocation(): Location? = try {
        locationManager?.getProviders(true)
            ?.mapNotNull { locationManager.getLastKnownLocation(it) }
            ?.maxByOrNull { it.time }
    } catch (e: SecurityException) {
        null
    }
}
