/*
 * Small helpers for toasts, null and empty checks, date text and starting each main screen. Each
 * starter builds an explicit intent for one activity and passes its options as named extras, which
 * the target screen reads by the same keys.
 */
package extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.alletec.player.activities.CodeLoginActivity
import com.alletec.player.activities.DashboardActivity
import com.alletec.player.activities.LiveStreamActivity
import com.alletec.player.activities.LoginActivity
import com.alletec.player.activities.PlaylistsActivity
import com.purple.purplesdk.sdknums.PSStreamType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Context.showToast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

fun Context.showToastRes(resId: Int) = showToast(getString(resId))

/**
 * Null, empty and whitespace-only values all count as empty.
 */
fun String?.isEmptyValue(): Boolean = isNullOrBlank()

/**
 * Uses US digits and the default time zone; 0 gives "01-01-1970" where that zone is UTC.
 */
fun formatDate(millis: Long): String = SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Date(millis))

/**
 * Only null or "" become "N/A"; a blank " " is returned as is.
 */
fun orDefault(value: String?): String = if (value.isNullOrEmpty()) "N/A" else value

fun Activity.startLoginScreen(isFromSetting: Boolean, isUniversal: Boolean) = startActivity(
    Intent(this, LoginActivity::class.java).putExtra("isFromSetting", isFromSetting).putExtra("isUniversal", isUniversal)
)

/**
 * Besides the two flags, passes the step number and the caller tag as "step" and "from".
 */
fun Activity.startCodeLoginScreen(isFromSetting: Boolean, isUniversal: Boolean, step: Int, from: String) = startActivity(
    Intent(this, CodeLoginActivity::class.java).putExtra("isFromSetting", isFromSetting)
        .putExtra("isUniversal", isUniversal).putExtra("step", step).putExtra("from", from)
)

fun Activity.startPlaylistsScreen(isFromSetting: Boolean) =
    startActivity(Intent(this, PlaylistsActivity::class.java).putExtra("isFromSetting", isFromSetting))

/**
 * The enum travels by name, so the receiver rebuilds it with valueOf.
 */
fun Activity.startStreamScreen(type: PSStreamType) =
    startActivity(Intent(this, LiveStreamActivity::class.java).putExtra("streamType", type.name))

fun Activity.startDashboard(isFromSplash: Boolean) =
    startActivity(Intent(this, DashboardActivity::class.java).putExtra("isFromSplash", isFromSplash))
