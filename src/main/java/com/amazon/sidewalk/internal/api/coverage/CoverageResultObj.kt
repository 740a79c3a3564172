/*
 * The JSON model for uploading a coverage test's result: the device's name and endpoint id, the
 * report's label, the decoded result and the phone's location (built as CoverageLogObj builds it).
 */
package com.amazon.sidewalk.internal.api.coverage

import android.content.Context
import androidx.annotation.Keep
import com.amazon.sidewalk.internal.d2d.coverage.CoverageTestResult
import com.google.gson.annotations.SerializedName

@Keep
class CoverageResultObj(
    @SerializedName("device_name")
    val deviceName: String,
    @SerializedName("endpoint_id")
    val endpointId: String,
    val label: String,
    val result: CoverageTestResult,
    val location: CoverageLogObj.Location?,
) {
    companion object {
        fun from(
            context: Context,
            deviceName: String,
            result: CoverageTestResult,
            label: String,
            endpointId: String,
            location: android.location.Location?,
        ) = CoverageResultObj(deviceName, endpointId, label, result, CoverageLogObj.Location.from(context, location))
    }
}
