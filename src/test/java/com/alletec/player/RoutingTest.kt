/*
 * Covers where the app goes at start-up and what it shows for the account. A failing config raises
 * an alert whose OK finishes the splash, and a branded flavour fetches the config's logo and
 * splash images. code_mode flags pick a login screen and step, and a saved connection routes by
 * its login type. For Xtream logins the player API answer is either stored and routed on, or
 * turned into a toast with a fallback to PlaylistsActivity. laterStart runs before every test, and
 * each connection call replaces the SDK connection, so later calls in one test override earlier
 * ones.
 */
package com.alletec.player

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import com.alletec.player.activities.SettingActivity
import com.alletec.player.utils.AppState
import com.alletec.player.utils.PrefsManager
import com.purple.purplesdk.sdkcore.PurpleSDK
import com.purple.purplesdk.sdkmodels.PSConnection
import com.purple.purplesdk.sdknums.PSLoginType
import com.purple.purplesdk.sdknums.PSPlaylistType
import com.zuapp.zuplay.oficial.R
import common.PrefKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class RoutingTest : AppTest() {
    /**
     * The %s placeholder lets each test pick the status with format. The other fields are the
     * values the account screen is expected to show.
     */
    private val userInfo = """{"user_info":{"username":"ann","status":"%s","is_trial":"0","active_cons":"1",
        "max_connections":"2","created_at":"1600000000","exp_date":"1700000000","auth":1}}"""

    @Before
    fun later() = laterStart()

    /**
     * user defaults to ann and can be set to null to model a missing username. The password and
     * playlist name stay fixed.
     */
    private fun connection(type: PSLoginType, playlist: PSPlaylistType = PSPlaylistType.XSTREAM, user: String? = "ann") {
        PurpleSDK.connection = PSConnection(type, playlist, serve(), user, "pw", "My list")
    }

    @Test
    fun brokenConfigShowsAlertWhoseOkCloses() {
        // A 500 from the config URL is what should raise the something-went-wrong alert.
        routes["/config.json"] = 500 to ""
        PurpleSDK.configUrl = serve() + "/config.json"
        val splash = splashAfterVideo().get()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.something_went_wrong), shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil(1) { splash.isFinishing }
        assertTrue(splash.isFinishing)
    }

    @Test
    fun brandedFlavourLoadsConfigImages() {
        System.setProperty("app.flavor", "branded")
        val base = serve()
        // Only the logo is stubbed. The check needs only that both paths were requested, whatever
        // the answer.
        routes["/logo.png"] = 200 to ""
        serveConfig("""{"app_img":true,"app_logo":"$base/logo.png","splash_image":"$base/splash.png"}""")
        splashAfterVideo()
        idleUntil { hits.contains("/splash.png") && hits.contains("/logo.png") }
        assertTrue(hits.containsAll(listOf("/logo.png", "/splash.png")))
    }

    @Test
    fun withoutConnectionCodeModeChoosesTheLoginScreen() {
        // With no code_mode in the config, route() lands on the code login screen.
        assertEquals("CodeLoginActivity", route().first)
        val (screen, intent) = route("""{"code_mode":{"macKey":true,"loginCode":true}}""")
        assertEquals("CodeLoginActivity" to 5, screen to intent!!.getIntExtra("step", 0))
        assertEquals(8, route("""{"code_mode":{"activateDevice":true}}""").second!!.getIntExtra("step", 0))
        assertEquals(9, route("""{"code_mode":{"loginCode":true}}""").second!!.getIntExtra("step", 0))
        // The universal flag sends the user to LoginActivity even with macKey set.
        assertEquals("LoginActivity", route("""{"code_mode":{"universal":true,"macKey":true}}""").first)
    }

    @Test
    fun savedConnectionRoutesByLoginType() {
        // With the launch-playlist flag set, PlaylistsActivity is chosen. The flag is turned off
        // again before the connection cases.
        PrefsManager.put(PrefKey.KEY_IS_LAUNCH_PLAYLIST, true)
        assertEquals("PlaylistsActivity", route().first)
        PrefsManager.put(PrefKey.KEY_IS_LAUNCH_PLAYLIST, false)
        connection(PSLoginType.M3U, PSPlaylistType.M3U)
        assertEquals("LiveStreamActivity", route().first)
        // An Xtream connection without a username goes to LoginActivity.
        connection(PSLoginType.XSTREAM, user = null)
        assertEquals("LoginActivity", route().first)
        connection(PSLoginType.CODELOGIN)
        // CurrentDate is set to the same value a successful reconnect stores, as the reconnect
        // test shows; with it, a code login goes to DashboardActivity.
        PrefsManager.put(PrefKey.CurrentDate, 6)
        assertEquals("DashboardActivity", route().first)
        // With open-live-directly set, a MAC key connection goes to LiveStreamActivity.
        PrefsManager.put(PrefKey.KEY_OPEN_LIVE_DIRECTLY, true)
        connection(PSLoginType.MAC_KEY)
        assertEquals("LiveStreamActivity", route().first)
    }

    @Test
    fun reconnectStoresAccountAndRoutesOnOrToastsItsError() {
        connection(PSLoginType.XSTREAM)
        routes["/player_api.php"] = 200 to userInfo.format("Active")
        assertEquals("DashboardActivity", route().first)
        assertEquals(6, PrefsManager.getInt(PrefKey.CurrentDate))
        // The API request must carry the saved username and password as query parameters.
        assertTrue(hits.any { it.startsWith("/player_api.php?username=ann&password=pw") })
        // Each case is an expired status, a 500 or an unparsable body. Each expects its own toast
        // and a fallback to PlaylistsActivity, with CurrentDate reset to 0 beforehand.
        for ((answer, message) in listOf(
            (200 to userInfo.format("Expired")) to R.string.error_account_no_longer_active,
            (500 to "") to R.string.internal_server_error,
            (200 to "not json") to R.string.something_went_wrong_toast
        )) {
            PrefsManager.put(PrefKey.CurrentDate, 0)
            routes["/player_api.php"] = answer
            val screen = route().first
            assertEquals(app.getString(message), toast())
            assertEquals("PlaylistsActivity", screen)
        }
    }

    @Test
    fun accountInfoShowsStoredXtreamInfoOrCodeLoginData() {
        connection(PSLoginType.XSTREAM)
        routes["/player_api.php"] = 200 to userInfo.format("Active")
        route()
        // Launched after route(), so the account answer has been fetched. The wait below covers
        // the fields being filled later.
        val settings = launch<SettingActivity>(Intent().putExtra("isFrom", 0))
        idleUntil { settings.findViewById<TextView>(R.id.txtUsername).text.isNotEmpty() }
        val text = { id: Int -> settings.findViewById<TextView>(id).text.toString() }
        // created_at and exp_date from userInfo are expected formatted as day-month-year, and the
        // counts are shown as the raw strings.
        assertEquals(listOf("My list", "ann", "Active", "0", "1", "2", "13-09-2020", "14-11-2023"),
            listOf(R.id.txtPlaylistName, R.id.txtUsername, R.id.txtAccountStatus, R.id.txtIsTrial,
                R.id.txtActiveConnection, R.id.txtMaxConnection, R.id.txtCreatedAt, R.id.txtExpiryDate).map(text))
        // A code login takes its account data from codeLoginData. An exp_date that is not a number
        // shows N/A, while the status still shows.
        AppState.updateConnection(PSConnection(PSLoginType.CODELOGIN, codeLoginData = """{"user_info":{"status":"Active","exp_date":"x"}}"""))
        val code = launch<SettingActivity>(Intent().putExtra("isFrom", 0))
        assertEquals("N/A", code.findViewById<TextView>(R.id.txtExpiryDate).text.toString())
        assertEquals("Active", code.findViewById<TextView>(R.id.txtAccountStatus).text.toString())
    }
}
