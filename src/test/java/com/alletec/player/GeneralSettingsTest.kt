/*
 * Drives the general settings section through its tab strip. It checks the four tab titles, flips
 * the switch in two tabs' fragments, reads the stored preferences back, walks D-pad focus between
 * the side menu, the tabs and the switch, and reopens the section to see the stored state shown
 * again. The speed test is pointed first at a served body and then at an address expected to fail,
 * and the result label is watched. switchOf reads the fragment manager, so a tab's fragment must
 * be attached before its switch is looked up.
 */
package com.alletec.player

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.core.view.children
import com.alletec.player.fragments.GeneralSetting_AutoUpdateFragment
import com.alletec.player.fragments.GeneralSetting_OtherSettingFragment
import com.alletec.player.utils.AppState
import com.alletec.player.utils.PrefsManager
import com.google.android.material.tabs.TabLayout
import com.zuapp.zuplay.oficial.R
import common.PrefKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GeneralSettingsTest : AppTest() {
    /**
     * Takes the first attached fragment of type T and casts its root's first child to Switch. It
     * throws if no such fragment is attached yet, which is why each tab select is followed by
     * idleUntil(1) before it is called.
     */
    private inline fun <reified T> switchOf() = screen.supportFragmentManager.fragments.filterIsInstance<T>()
        .map { ((it as androidx.fragment.app.Fragment).requireView() as ViewGroup).getChildAt(0) as Switch }.first()


    @Test
    fun tabsShowOptionsThatAreStoredAndShownAgain() {
        open(11)
        val tabs = screen.findViewById<TabLayout>(R.id.tabLayoutGeneralSetting)
        assertEquals(listOf(R.string.auto_updates, R.string.catchup_setting, R.string.playback_setting, R.string.other_setting)
            .map { app.getString(it) }, (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        switchOf<GeneralSetting_AutoUpdateFragment>().performClick()
        assertTrue(PrefsManager.getBoolean(PrefKey.KEY_AUTO_UPDATE))
        tabs.getTabAt(3)!!.select()
        idleUntil(1)
        switchOf<GeneralSetting_OtherSettingFragment>().performClick()
        assertTrue(AppState.opensLiveDirectly())
        // Focus starts on the side menu, so the right, down and left presses trace menu, then
        // tabs, then switch, then back to the menu.
        screen.findViewById<View>(R.id.vgvSetting).requestFocus()
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(tabs.hasFocus())
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(switchOf<GeneralSetting_OtherSettingFragment>().hasFocus())
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(screen.findViewById<View>(R.id.vgvSetting).hasFocus())
        // Reopening rebuilds the fragments, so the checked switch here has to come from the stored
        // value.
        open(11)
        screen.findViewById<TabLayout>(R.id.tabLayoutGeneralSetting).getTabAt(3)!!.select()
        idleUntil(1)
        assertTrue(switchOf<GeneralSetting_OtherSettingFragment>().isChecked)
        // With the device marked as mobile, the section shows three tabs instead of four.
        AppState.setMobileDevice(true)
        assertEquals(3, open(11).findViewById<TabLayout>(R.id.tabLayoutGeneralSetting).tabCount)
    }

    @Test
    fun speedTestShowsTheSpeedOrThatItFailed() {
        routes["/speed.bin"] = 200 to "x".repeat(300000)
        // The speed test URL is set through this system property before the button is pressed. It
        // is cleared at the end so that later tests do not inherit it.
        System.setProperty("speedtest.url", serve() + "/speed.bin")
        open(10)
        // The button and the result label are found only by their position among the fragment
        // root's children.
        val views = (screen.findViewById<ViewGroup>(R.id.layoutFragmentContainer).getChildAt(0) as ViewGroup).children.toList()
        val result = views[1] as TextView
        views[0].performClick()
        idleUntil { result.text.endsWith("Mbit/s") }
        // The result must end in Mbit/s and parse to a positive number once the suffix is
        // stripped.
        assertTrue(result.text.toString().removeSuffix(" Mbit/s").toDouble() > 0)
        System.setProperty("speedtest.url", "http://127.0.0.1:9/none")
        views[0].performClick()
        idleUntil { result.text == app.getString(R.string.speed_failed) }
        System.clearProperty("speedtest.url")
        assertEquals(app.getString(R.string.speed_failed), result.text.toString())
    }
}
