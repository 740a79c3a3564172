/*
 * Data store edit that deletes the two string entries, keyPrefix.iv and keyPrefix.data, kept for
 * one token.
 */
package app.keys

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

class RemoveTokenAction(
    private val keyPrefix: String
) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(preferences: MutablePreferences) {
        preferences -= stringPreferencesKey("$keyPrefix.iv")
        preferences -= stringPreferencesKey("$keyPrefix.data")
    }
}
