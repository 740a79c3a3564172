/*
 * Writes SDK log messages to Android logcat under one of two fixed tags, then passes them to an
 * optional delegate.
 */
package app.bridge

import android.util.Log
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging

class AndroidSidewalkLogger private constructor(val tag: String) : SidewalkLogging {
    constructor() : this(tag = "SidewalkGatewayAndroid")

    // The argument is ignored; this constructor selects the SDK log tag
    @Suppress("UNUSED_PARAMETER")
    constructor(variant: Int) : this(tag = "SidewalkSDKAndroid")

    var delegate: SidewalkLogging? = null

    /**
     * DEBUG returns early, so neither logcat nor the delegate sees it. ERROR goes to Log.e and
     * every other level goes to Log.i.
     */
    override fun log(sidewalkLogLevel: SidewalkLogLevel, message: String) {
        when (sidewalkLogLevel) {
            is SidewalkLogLevel.DEBUG -> return
            is SidewalkLogLevel.ERROR -> Log.e(tag, message)
            else -> Log.i(tag, message)
        }
        delegate?.log(sidewalkLogLevel, message)
    }
}
