/*
 * Reads the signal strength in dBm of the first entry in the telephony cell list, handling GSM and
 * LTE cells only. It returns 0 when fine location permission is missing, when no cell info exists,
 * or when the first cell is of another type.
 */
package app.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.TelephonyManager
import androidx.core.app.ActivityCompat

class CellSignalReader(
    val context: Context,
    val telephonyManager: TelephonyManager
) {
    fun getSignalStrengthDbm(): Int {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
            telephonyManager.allCellInfo.isEmpty()
        ) return 0
        // Only index 0 is read, so other cells in the list never affect the result.
        return when (val cellInfo = telephonyManager.allCellInfo[0]) {
            is CellInfoGsm -> cellInfo.cellSignalStrength.dbm
            is CellInfoLte -> cellInfo.cellSignalStrength.dbm
            else -> 0
        }
    }
}
