/*
 * Shows a progress dialog on the calling screen, runs the SDK fetch on a new thread, then returns
 * to the UI thread to close the dialog and toast the counts. The dialog is built and shown before
 * the thread starts.
 */
package extensions

import android.app.Activity
import android.app.AlertDialog
import android.widget.ProgressBar
import com.alletec.player.models.FetchDataModel
import com.purple.purplesdk.sdkcore.PurpleSDK
import com.purple.purplesdk.sdkmodels.PSContent
import com.purple.purplesdk.sdknums.PSStreamType
import com.zuapp.zuplay.oficial.R
import kotlin.concurrent.thread

/**
 * Shows a progress dialog while the SDK fetches what [model] names (every type when `refreshAll`, or the
 * M3U playlist at `m3uUrl`), then says how much it stored, or that it failed, and closes.
 */
fun Activity.showFetchData(model: FetchDataModel, cancelable: Boolean) {
    val dialog = AlertDialog.Builder(this).setTitle(R.string.fetching).setView(ProgressBar(this))
        .setCancelable(cancelable).show()
    // A mediaType that matches no PSStreamType name also gives null, the same as refreshAll.
    val type = if (model.refreshAll) null else PSStreamType.values().firstOrNull { it.name == model.mediaType }
    thread {
        // The URL is passed only for M3U requests.
        val result = PurpleSDK.fetchContent(type, if (model.isM3u) model.m3uUrl else null)
        runOnUiThread {
            dialog.dismiss()
            // Any result that isn't a list counts as a failure.
            if (result is List<*>) {
                val contents = result.filterIsInstance<PSContent>()
                // Two contents with 3 and 2 categories and 100 and 50 items report 5 categories
                // and 150 items.
                showToast(getString(R.string.fetched, contents.sumOf { it.categories.size }, contents.sumOf { it.items }))
            } else {
                showToast(getString(R.string.fetch_failed))
            }
        }
    }
}
