/*
 * Returns a fresh AppDialog.Builder, called like a constructor: RestartDialog.Builder().
 */
package com.alletec.player.dialogs

/** The restart question of the language change: the same dialog as [AppDialog]. */
object RestartDialog {
    @Suppress("FunctionName")
    fun Builder() = AppDialog.Builder()
}
