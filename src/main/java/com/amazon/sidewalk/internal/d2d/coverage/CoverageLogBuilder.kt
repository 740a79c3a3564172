/*
 * Assembles the upload log entry for one coverage record, combining the record's packet fields
 * with location, BLE, cellular signal strength and SDK version metadata.
 */
package com.amazon.sidewalk.internal.d2d.coverage

import android.content.Context
import com.amazon.sidewalk.internal.api.coverage.CoverageLogObj
import app.state.SidewalkBleConnector
import app.util.CellSignalReader
import app.util.LocationReader

suspend fun CoverageRecord.buildLogData(
    context: Context,
    sdkVersion: String,
    locationReader: LocationReader,
    sidewalkBleConnector: SidewalkBleConnector,
    cellSignalReader: CellSignalReader
): CoverageLogObj.LogData {
    // origTs scales the stored delta by 1000, treating it as seconds, and adds it to the wall
    // clock. With no stored value the delta is 0, and a delta of 18 adds 18000 ms.
    return CoverageLogObj.LogData(
        pkt = CoverageLogObj.Pkt(
            appl = CoverageLogObj.Appl.from(this),
            meta = CoverageLogObj.PktMeta.from(this)
        ),
        meta = CoverageLogObj.Meta(
            log = CoverageLogObj.Log(),
            location = CoverageLogObj.Location.from(context, null),
            ble = CoverageLogObj.Ble(sidewalkBleConnector.bleManager.readRssiValue()),
            uploadLink = CoverageLogObj.UploadLink(
                rssi = cellSignalReader.getSignalStrengthDbm()
            ),
            snifferId = sdkVersion
        ),
        ts = context.getSharedPreferences("time_delta_pref", Context.MODE_PRIVATE)
            .getLong("delta", 0) * 1000 + System.currentTimeMillis()
    )
}
