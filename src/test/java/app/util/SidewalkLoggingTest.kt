/*
 * Checks that a failed call produces two ERROR lines in order. logException writes the exception
 * line and returns its Throwable, which is then mapped with toSidewalkError, and logResult writes
 * the completed-Failure line. The delegate records each level and message, so the exact prefix,
 * class, method and mapped error text are compared.
 */
package app.util

import app.bridge.AndroidSidewalkLogger
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.result.SidewalkResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SidewalkLoggingTest {

    @Test
    fun failedCallIsLoggedAtErrorBeforeItsResult() {
        val lines = mutableListOf<Pair<SidewalkLogLevel, String>>()
        val logger = AndroidSidewalkLogger(1).apply {
            delegate = object : SidewalkLogging {
                override fun log(sidewalkLogLevel: SidewalkLogLevel, message: String) {
                    lines += sidewalkLogLevel to message
                }
            }
        }
        val error = Throwable("boom").logException(logger, "Client", "write").toSidewalkError()
        SidewalkResult.Failure(error).logResult(logger, "Client", "write")
        assertEquals(
            listOf(
                SidewalkLogLevel.ERROR to "[AmazonSidewalkSDK API] Client.write() - Exception - boom",
                SidewalkLogLevel.ERROR to "[AmazonSidewalkSDK API] Client.write() - completed - Failure - Amazon Sidewalk Mobile SDK error: boom",
            ),
            lines,
        )
    }
}
