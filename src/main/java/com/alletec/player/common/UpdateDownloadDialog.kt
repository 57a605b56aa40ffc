/*
 * Wraps ApkDownloader in a horizontal progress dialog, shown at construction, that closes when the
 * download ends.
 */
package com.alletec.player.common

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import android.widget.ProgressBar
import com.zuapp.zuplay.oficial.R

/**
 * Shows itself as soon as it is made: downloads the APK at [url] with its progress, then offers to install it
 * and runs [onComplete].
 */
class UpdateDownloadDialog(
    activity: Activity,
    url: String,
    cancelable: Boolean,
    fileName: String?,
    retries: Int,
    onComplete: () -> Unit,
    showToast: Boolean
) {
    private val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
    private val dialog = AlertDialog.Builder(activity).setTitle(R.string.downloading).setView(progress)
        .setCancelable(cancelable).show()
    private lateinit var downloader: ApkDownloader

    init {
        // Without a name, the last URL path segment is used, so a path ending in /files/app.apk
        // gives app.apk; with no segment, update.apk.
        val name = fileName ?: Uri.parse(url).lastPathSegment ?: "update.apk"
        // The callback reads downloader; it is posted to the main thread, so when this is built
        // there it runs after this assignment.
        downloader = ApkDownloader(activity, url, name, retries, {
            dialog.dismiss()
            if (downloader.file.exists()) ApkDownloader.install(activity, downloader.file)
            onComplete()
        }, showToast) { progress.progress = it }
    }
}
