package app.util

import android.content.Context

/**
 * Takes an Android context; the context is not retained.
 *
 * @param context The Android context.
 */
class ContextGuard(context: Context)
