/*
 * Data store edit that removes every stored preference.
 */
package app.keys

import androidx.datastore.preferences.core.MutablePreferences

class ClearPreferencesAction : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(preferences: MutablePreferences) {
        preferences.clear()
    }
}
