/*
 * Groups the auth provider, data-publish API client and logger used by coverage forecasting;
 * context is only a constructor parameter and is not kept as a property.
 */
package com.amazon.sidewalk.internal.coverage.forecast

import android.content.Context
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.internal.api.HaloDatapublishApi

internal class CoverageForecastDependencies(
    context: Context,
    val authProvider: SidewalkAuthProvider,
    val haloService: HaloDatapublishApi,
    val logger: SidewalkLogging
)
