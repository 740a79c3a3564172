/*
 * Joins a token name and a user id with a hyphen, so "d1" and "u2" give "d1-u2".
 */
package app.keys

fun combineKey(name: String, userId: String): String {
    return "$name-$userId"
}
