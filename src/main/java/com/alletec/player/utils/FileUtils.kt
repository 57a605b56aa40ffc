/*
 * Builds a folder path under the app's external files directory and creates it when it is missing.
 */
package com.alletec.player.utils

import android.content.Context
import java.io.File

object FileUtils {
    /** The app's folder `folderName` (e.g. "/AppName") under its external files, made when missing. */
    fun getAppFolderPath(context: Context, folderName: String): String {
        // Falls back to the internal files directory when external storage is unavailable.
        // folderName is appended as is, so it needs its leading slash.
        val folder = File((context.getExternalFilesDir(null) ?: context.filesDir).absolutePath + folderName)
        folder.mkdirs()
        return folder.absolutePath
    }
}
