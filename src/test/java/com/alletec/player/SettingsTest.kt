/*
 * Walks the settings activity section by section: the menu reached from the dashboard and its M3U
 * variant, device type, player popups, time format and zones, cache clearing, language, privacy
 * policy, system settings, user consent and D-pad handling. Most tests call open(n) to show one
 * section and then use text and click, which always look up views on the current screen. rows
 * turns a RecyclerView into its bound TextView rows after waiting for a first child. popupRows
 * reads the latest popup window, so it must follow the click that opened it.
 */
package com.alletec.player

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.Switch
import android.widget.TextView
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import com.alletec.player.activities.DashboardActivity
import com.alletec.player.activities.SettingActivity
import com.alletec.player.utils.AppConstants
import com.alletec.player.utils.AppState
import com.alletec.player.utils.PrefsManager
import com.purple.purplesdk.sdkcore.PurpleSDK
import com.purple.purplesdk.sdkmodels.PSConnection
import com.purple.purplesdk.sdknums.PSLoginType
import com.purple.purplesdk.sdknums.PSPlaylistType
import com.zuapp.zuplay.oficial.R
import common.PrefKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.util.TimeZone

class SettingsTest : AppTest() {
    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()

    private fun click(id: Int) = screen.findViewById<View>(id).performClick()

    private fun rows(list: RecyclerView): List<TextView> {
        idleUntil(1) { list.childCount > 0 }
        // Rows without a bound holder are dropped by mapNotNull, so a list taller than the window
        // yields fewer rows than itemCount. The h3000dp qualifier on the menu test keeps every
        // menu row bound.
        return (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView as TextView? }
    }

    /**
     * Assumes the popup's content view is the RecyclerView itself.
     */
    private fun popupRows() = rows(shadowOf(app).latestPopupWindow.contentView as RecyclerView)

    @Test
    @Config(qualifiers = "h3000dp")
    fun menuListsTypesAndEachSelectionShowsItsSectionTitleAndEvent() {
        val dashboard = launch<DashboardActivity>()
        dashboard.findViewById<View>(R.id.btnSetting).performClick()
        // The dashboard's setting button starts SettingActivity with isFromDashboard set, and that
        // same intent is then launched.
        val intent = shadowOf(app).nextStartedActivity
        assertTrue(intent.getBooleanExtra("isFromDashboard", false))
        screen = launch<SettingActivity>(intent)
        val menu = rows(screen.findViewById<VerticalGridView>(R.id.vgvSetting)).map { it.text.toString() }
        // The menu shows these SettingName indices in this order, so a change to the menu needs
        // this list changed too.
        assertEquals(listOf(0, 14, 18, 2, 3, 5, 6, 7, 8, 10, 11, 12, 13, 16).map { app.getString(AppConstants.SettingName[it]) }, menu)
        assertEquals(app.getString(R.string.account_info), text(R.id.txtHeaderTitle))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layoutAccountInfo).visibility)
        open(5)
        assertEquals(app.getString(R.string.time_format), text(R.id.txtHeaderTitle))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.layoutAccountInfo).visibility)
        // Opening a section logs a SETTING event carrying a key for it.
        assertEquals("SETTING" to "time_format", PurpleSDK.countly.events.last())
        AppState.updateConnection(PSConnection(PSLoginType.M3U, PSPlaylistType.M3U))
        // An M3U connection with consent off gives 12 menu rows starting with device type. The
        // property is cleared right after the menu is built.
        System.setProperty("app.userConsent", "false")
        val m3uMenu = rows(open(-1).findViewById<VerticalGridView>(R.id.vgvSetting))
        System.clearProperty("app.userConsent")
        assertEquals(app.getString(R.string.device_type) to 12, m3uMenu[0].text.toString() to m3uMenu.size)
    }

    @Test
    fun deviceTypeIsStored() {
        open(14)
        click(R.id.layoutMobile)
        // Each choice stores its label and sets the mobile flag together.
        assertEquals("Mobile" to true, PrefsManager.getString(PrefKey.KEY_DEVICE_TYPE) to AppState.isMobileDevice())
        click(R.id.layoutTv)
        assertEquals("TV" to false, PrefsManager.getString(PrefKey.KEY_DEVICE_TYPE) to AppState.isMobileDevice())
    }

    @Test
    fun playerPopupsStoreThePickCloseStoresNothingResetRestores() {
        open(3)
        assertEquals(AppConstants.getPlayerDefault(), text(R.id.edtPlayerMovies))
        click(R.id.edtStreamFormatLiveTv)
        assertEquals(listOf("ts", "m3u8", "Close"), popupRows().map { it.text.toString() })
        click(R.id.edtPlayerMovies)
        val options = popupRows()
        assertEquals(listOf(AppConstants.getPlayerDefault(), AppConstants.getCatchUpOn(), AppConstants.getCatchUpOff(), "Close"), options.map { it.text.toString() })
        // Row 1 is the catch-up-on entry, and picking it stores that value for movies.
        options[1].performClick()
        assertEquals(AppConstants.getCatchUpOn(), PrefsManager.getString(PrefKey.KEY_SETTINGS_PLAYER_FOR_MOVIE))
        click(R.id.edtPlayerSeries)
        // The last row is Close, and picking it stores nothing, so the series key stays empty.
        popupRows().last().performClick()
        assertEquals("", PrefsManager.getString(PrefKey.KEY_SETTINGS_PLAYER_FOR_SERIES))
        // Reset writes the default back to the preference and to the field's text.
        click(R.id.btnPlayerReset)
        assertEquals(AppConstants.getPlayerDefault(), PrefsManager.getString(PrefKey.KEY_SETTINGS_PLAYER_FOR_MOVIE))
        assertEquals(AppConstants.getPlayerDefault(), text(R.id.edtPlayerMovies))
    }

    @Test
    fun timeFormatReloadsAndTimeZonesAreSavedAndReset() {
        open(5)
        // 24-hour is the selected format when nothing is stored.
        assertTrue(screen.findViewById<View>(R.id.layout24H).isSelected)
        click(R.id.layout12H)
        assertEquals(AppConstants.getTimeFormat12H(), PrefsManager.getString(PrefKey.KEY_SETTINGS_TIME_FORMAT))
        // Changing the format stores it and restarts through SplashActivity.
        assertEquals("SplashActivity", nextScreen())
        click(R.id.selectedTimeZone)
        val zone = popupRows().last()
        // The id is the text before "- GMT", and it must be a TimeZone id followed by a signed
        // hh:mm offset.
        val id = zone.text.toString().substringBefore("- GMT")
        assertTrue(zone.text.matches(Regex(".+- GMT[+-]\\d\\d:\\d\\d")) && id in TimeZone.getAvailableIDs())
        zone.performClick()
        click(R.id.btnTimeZoneSave)
        assertEquals(id, PrefsManager.getString(PrefKey.KEY_SETTINGS_TIME_ZONE))
        // The zone popup lists every available TimeZone id.
        assertEquals(TimeZone.getAvailableIDs().size, (shadowOf(app).latestPopupWindow.contentView as RecyclerView).adapter!!.itemCount)
        click(R.id.btnTimeZoneReset)
        // Reset stores the device's default zone id.
        assertEquals(TimeZone.getDefault().id, PrefsManager.getString(PrefKey.KEY_SETTINGS_TIME_ZONE))
    }

    @Test
    fun clearCacheEmptiesTheCache() {
        // A nested file checks that clearing removes directories, not only top-level files.
        File(app.cacheDir, "a/b.txt").apply { parentFile!!.mkdirs(); writeText("x") }
        open(6)
        click(R.id.btnClearCache)
        assertFalse(File(app.cacheDir, "a").exists())
        assertEquals(app.getString(R.string.clear_cache_successfully), toast())
    }

    @Test
    fun languagePickAsksToRestartThenAppliesAndNotifies() {
        var notified = false
        // notified takes each value the subject emits, so the final assert needs true as the last
        // emission.
        AppState.getSettingChangedSubject().subscribe { notified = it }
        open(7)
        // Row 1 of the language list is stored as es once restart is confirmed through the
        // dialog's positive button.
        rows(screen.findViewById<VerticalGridView>(R.id.vgvChooseLanguage))[1].performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil(1) { screen.isFinishing }
        assertEquals("es", PrefsManager.getString(PrefKey.KEY_CURRENT_LANGUAGE_CODE))
        assertEquals("es", app.resources.configuration.locales[0].language)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(notified)
    }

    @Test
    fun privacyPolicyLoadsTheConfigUrl() {
        open(8)
        // Without a policy URL in the remote config, the section shows an error toast instead of
        // loading a page.
        assertEquals(app.getString(R.string.something_went_wrong_toast), toast())
        // The URL is set on the remote config object, and the section is reopened so the WebView
        // loads it.
        AppState.getRemoteConfig().web_privacy_policy = "http://127.0.0.1/policy"
        open(8)
        assertEquals("http://127.0.0.1/policy", shadowOf(screen.findViewById<WebView>(R.id.webViewPrivacyPolicy)).lastLoadedUrl)
    }

    @Test
    fun systemSettingsOpensTheSettingsApp() {
        open(13)
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun consentSwitchIsStored() {
        open(16)
        val switch = screen.findViewById<Switch>(R.id.switchUserConsent)
        assertTrue(switch.isChecked)
        switch.performClick()
        // The read defaults to true, so false shows that a value was actually written.
        assertFalse(PrefsManager.getBoolean(PrefKey.KEY_USER_CONSENT, true))
    }

    @Test
    fun dpadMovesBetweenMenuAndHeaderAndBackCloses() {
        open(-1)
        val menu = screen.findViewById<VerticalGridView>(R.id.vgvSetting)
        menu.requestFocus()
        // Up from the menu moves focus to the back button in the header.
        key(KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(screen.findViewById<View>(R.id.imgSettingBack).hasFocus())
        // The back key and the back button both finish the activity.
        key(KeyEvent.KEYCODE_BACK)
        assertTrue(screen.isFinishing)
        open(-1)
        click(R.id.imgSettingBack)
        assertTrue(screen.isFinishing)
    }
}
