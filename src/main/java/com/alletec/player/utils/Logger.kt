/*
 * Thin wrappers over Android's Log; log writes at debug level under the tag "Player".
 */
package com.alletec.player.utils

import android.util.Log

object Logger {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun log(message: String) = debug("Player", message)
}
