/*
 * Joins device and user ids with a hyphen, so "d1" and "u2" give "d1-u2".
 */
package app.keys

fun combineKey(deviceId: String, userId: String): String {
    return "$deviceId-$userId"
}
