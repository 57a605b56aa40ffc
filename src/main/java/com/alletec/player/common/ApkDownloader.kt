/*
 * Runs the download on a worker thread started from the constructor. Each try streams the response
 * into a .part file and renames it into place, a try that throws IOException is repeated, and one
 * final result is posted to the main thread. install then hands the finished file to the package
 * installer.
 */
package com.alletec.player.common

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import com.alletec.player.utils.FileUtils
import com.zuapp.zuplay.oficial.R
import extensions.showToast
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Downloads the APK at [url] in the background, as soon as it is made, into the app folder
 * (`FileUtils.getAppFolderPath(context, "/" + app_name)`) as [fileName]; a failed try is repeated [retries]
 * times. [onComplete] and [onProgress] (percent) run on the main thread.
 */
class ApkDownloader(
    private val context: Context,
    private val url: String,
    fileName: String,
    private val retries: Int,
    private val onComplete: () -> Unit,
    private val showToast: Boolean,
    private val onProgress: (Int) -> Unit = {}
) {
    // Declared before init, so it is set when the thread starts; callers read it to find the
    // finished file.
    val file = File(FileUtils.getAppFolderPath(context, "/" + context.getString(R.string.app_name)), fileName)
    private val main = Handler(Looper.getMainLooper())

    init {
        thread {
            var done = false
            // retries 2 gives up to three tries; a negative value gives none, which is reported as
            // a failure.
            for (attempt in 0..retries) {
                done = try {
                    download()
                    true
                } catch (e: IOException) {
                    e.printStackTrace()
                    false
                }
                if (done) break
            }
            // Posted once, after the last try: a toast with the file name or the failure text when
            // showToast is set, then onComplete.
            main.post {
                if (showToast) context.showToast(if (done) file.name else context.getString(R.string.download_failed))
                onComplete()
            }
        }
    }

    /** Writes to a `.part` file first, so that only a whole download is found under [file]. */
    private fun download() {
        val http = URL(url).openConnection() as HttpURLConnection
        try {
            if (http.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP " + http.responseCode)
            val total = http.contentLengthLong
            // Each try rewrites the .part file from the start, since outputStream truncates it.
            val part = File(file.path + ".part")
            http.inputStream.use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var read = 0L
                    var count = input.read(buffer)
                    while (count >= 0) {
                        output.write(buffer, 0, count)
                        read += count
                        // Percent of the declared length: 250 of 1000 bytes gives 25; an unknown
                        // length (-1) posts no progress.
                        if (total > 0) main.post { onProgress((read * 100 / total).toInt()) }
                        count = input.read(buffer)
                    }
                }
            }
            // The rename makes file appear only once the whole body is written; a failed rename
            // counts as a failed try.
            if (!part.renameTo(file)) throw IOException("cannot write " + file)
        } finally {
            http.disconnect()
        }
    }

    companion object {
        /** Offers the downloaded APK to the package installer. */
        fun install(context: Context, file: File) {
            // The authority must match a FileProvider the app declares; the read grant lets the
            // installer open the content URI.
            val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)
            context.startActivity(
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }
    }
}
