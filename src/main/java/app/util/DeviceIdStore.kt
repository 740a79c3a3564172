/*
 * Keeps one identifier per install in private shared preferences and creates it on the first
 * request.
 */
package app.util

import android.content.Context
import java.util.UUID

object DeviceIdStore {
    /**
     * Retrieves or generates a stable device UUID without hyphens.
     */
    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences("uuid_pref", Context.MODE_PRIVATE)
        // A missing or empty stored value both lead to generation, so the 32-character hex string
        // is written once and then reused.
        return prefs.getString("uuid_trimmed", "").takeIf { it?.isNotEmpty() == true }
            ?: run {
                // 1) Generate a new UUID
                val raw = UUID.randomUUID().toString()
                // 2) Strip out every hyphen
                val trimmed = raw.replace("-", "")
                // 3) Persist the trimmed version
                prefs.edit().putString("uuid_trimmed", trimmed).apply()
                trimmed
            }
    }
}
