/*
 * Pairs a wireless id with a Sidewalk id, which is passed up to the Labeled base class.
 */
package app.model

class WirelessSidewalkId(
    val wirelessId: String,
    sidewalkId: String): Labeled(sidewalkId)
{
}
