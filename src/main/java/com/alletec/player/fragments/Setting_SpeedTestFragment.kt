/*
 * Builds a start button and a result line in code, and a press runs one timed download on a
 * background thread. measure opens the connection, counts the bytes read until the stream ends or
 * the deadline passes, and turns them into Mbit/s. The text goes back to the UI thread through
 * post, which also enables the button again.
 */
package com.alletec.player.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zuapp.zuplay.oficial.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Downloads from the speed-test URL (system property `speedtest.url`, else R.string.speed_test_url) for at most
 * [SECONDS] seconds and shows the speed from the bytes and the time, or that it failed.
 */
class Setting_SpeedTestFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val result = TextView(requireContext(), null, 0, R.style.Txt)
        val start = Button(requireContext(), null, 0, R.style.Item).apply { setText(R.string.start) }
        start.setOnClickListener {
            // Disabled until the result is posted, so a second press can't start another download
            // in the meantime.
            start.isEnabled = false
            result.setText(R.string.downloading)
            val url = System.getProperty("speedtest.url") ?: getString(R.string.speed_test_url)
            thread {
                // A null from measure picks the failure text; otherwise the Mbit/s value fills the
                // speed_result format.
                val text = measure(url)?.let { getString(R.string.speed_result, it) } ?: getString(R.string.speed_failed)
                result.post {
                    result.text = text
                    start.isEnabled = true
                }
            }
        }
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(start)
            addView(result)
        }
    }

    /** Mbit/s, or null when nothing could be downloaded. */
    private fun measure(url: String): Double? = try {
        val http = URL(url).openConnection() as HttpURLConnection
        http.connectTimeout = 5000
        http.readTimeout = 5000
        // The clock starts before responseCode, which is where the connection is made, so
        // connection setup counts toward the measured time.
        val begin = System.nanoTime()
        val end = begin + SECONDS * 1_000_000_000L
        var bytes = 0L
        if (http.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP " + http.responseCode)
        http.inputStream.use { input ->
            val buffer = ByteArray(16384)
            var count = input.read(buffer)
            // The deadline is checked only between reads, so one blocking read can run past it by
            // up to the 5 s read timeout.
            while (count >= 0 && System.nanoTime() < end) {
                bytes += count
                count = input.read(buffer)
            }
        }
        http.disconnect()
        val seconds = (System.nanoTime() - begin) / 1e9
        // Bits over elapsed seconds: 6,250,000 bytes in 5.0 s is 50,000,000 bits / 5 / 1,000,000 =
        // 10 Mbit/s. No bytes at all gives null.
        if (bytes == 0L) null else bytes * 8 / seconds / 1_000_000
    } catch (e: IOException) {
        // Any IOException gives null and shows speed_failed, whether it comes from a bad URL, a
        // timeout or a non-200 status.
        null
    }

    companion object {
        const val SECONDS = 5

        fun newInstance() = Setting_SpeedTestFragment()
    }
}
