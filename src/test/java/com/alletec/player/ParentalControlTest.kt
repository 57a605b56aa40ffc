/*
 * Exercises the parental control flow, where each step replaces the fragment in
 * layoutParentalControl. Setting a password leads to the option list. The category step locks and
 * unlocks a live category, stored as a type:id string. A password already in the preferences makes
 * the section open on a password prompt. fragment() always reads the current step, and submit
 * fills a step's EditTexts in order, then clicks a non-EditText child by index, so both helpers
 * depend on the child order of each step's layout. The second test checks that empty, mismatched
 * and wrong passwords each raise their own toast, and that only a correct change replaces the
 * stored password.
 */
package com.alletec.player

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.alletec.player.fragments.ParentalControl_CategoryFragment
import com.alletec.player.fragments.ParentalControl_ChangePasswordFragment
import com.alletec.player.fragments.ParentalControl_PasswordFragment
import com.alletec.player.fragments.ParentalControl_SelectOptionFragment
import com.alletec.player.fragments.ParentalControl_SetPasswordFragment
import com.alletec.player.utils.PrefsManager
import com.purple.purplesdk.sdkcore.PurpleSDK
import com.purple.purplesdk.sdkmodels.PSConnection
import com.purple.purplesdk.sdknums.PSStreamType
import com.zuapp.zuplay.oficial.R
import common.PrefKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ParentalControlTest : AppTest() {
    /**
     * The non-null assertion throws if nothing is attached to the container yet.
     */
    private fun fragment() = screen.supportFragmentManager.findFragmentById(R.id.layoutParentalControl)!!

    /** Types [values] into the step's fields and presses its button ([button] for the options). */
    private fun submit(vararg values: String, button: Int = 0) {
        val views = (fragment().requireView() as ViewGroup).children.toList()
        // values[i] throws if fewer values are passed than there are EditTexts. With no values, as
        // for the option step, no field is touched.
        views.filterIsInstance<EditText>().forEachIndexed { i, field -> field.setText(values[i]) }
        // The index counts only non-EditText children, so button = 1 means the second such child,
        // whatever fields sit between them.
        views.filter { it !is EditText }[button].performClick()
        idleUntil(1)
    }


    @Test
    fun setPasswordThenOptionsAndCategoryLocks() {
        // Stubs one live category and no streams, then fetches live content before the screen
        // opens, so the category list has a row to show.
        routes["get_live_categories"] = 200 to """[{"category_id":"1","category_name":"News"}]"""
        routes["get_live_streams"] = 200 to "[]"
        PurpleSDK.connection = PSConnection(domainUrl = serve())
        PurpleSDK.fetchContent(PSStreamType.LIVE)
        open(2)
        assertTrue(fragment() is ParentalControl_SetPasswordFragment)
        submit("1234", "1234")
        assertEquals("1234", PrefsManager.getString(PrefKey.KEY_PARENTAL_CONTROL_PWD))
        assertTrue(fragment() is ParentalControl_SelectOptionFragment)
        // The second non-field child of the option step leads to the category lock step.
        submit(button = 1)
        val categories = fragment() as ParentalControl_CategoryFragment
        val lists = (categories.requireView() as ViewGroup).children.map { it as RecyclerView }.toList()
        // lists[1] holds the category rows. It is filled after the fragment appears, hence the
        // wait for a child.
        idleUntil(1) { lists[1].childCount > 0 }
        val news = lists[1].getChildAt(0) as TextView
        news.performClick()
        // Locking stores the stream type and the category id joined by a colon: category_id 1 from
        // the stub gives LIVE:1.
        assertEquals("LIVE:1", PrefsManager.getString(PrefKey.KEY_PARENTAL_LOCKED_CATEGORIES))
        idleUntil(1)
        // After rebinding, a locked row shows a prefix string before its name.
        assertEquals("\uD83D\uDD12 News", (lists[1].getChildAt(0) as TextView).text.toString())
        lists[0].getChildAt(0).requestFocus()
        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT))
        assertTrue(lists[1].hasFocus())
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        // The first left press moves from the categories to the left list. Only the second leaves
        // the fragment for the side menu.
        assertTrue(categories.isAtLeftEdge())
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(screen.findViewById<View>(R.id.vgvSetting).hasFocus())
        lists[1].getChildAt(0).performClick()
        // Clicking the locked row again unlocks it, leaving an empty stored string.
        assertEquals("", PrefsManager.getString(PrefKey.KEY_PARENTAL_LOCKED_CATEGORIES))
        open(2)
        // Reopening in the same run lands on the option step, not on set-password.
        assertTrue(fragment() is ParentalControl_SelectOptionFragment)
    }

    @Test
    fun wrongOrEmptyPasswordsAreRefusedAndChangeReplacesIt() {
        open(2)
        // Empty fields are refused with their own message, separate from the mismatch check below.
        submit("", "")
        assertEquals(app.getString(R.string.enter_password), toast())
        submit("12", "13")
        assertEquals(app.getString(R.string.password_mismatch), toast())
        assertEquals("", PrefsManager.getString(PrefKey.KEY_PARENTAL_CONTROL_PWD))
        // Writing the password straight into the preferences makes the next open start at the
        // password prompt.
        PrefsManager.put(PrefKey.KEY_PARENTAL_CONTROL_PWD, "1234")
        open(2)
        assertTrue(fragment() is ParentalControl_PasswordFragment)
        submit("9999")
        assertEquals(app.getString(R.string.wrong_password), toast())
        submit("1234")
        submit(button = 0)
        assertTrue(fragment() is ParentalControl_ChangePasswordFragment)
        // Change-password takes the current password and then the new one twice. A wrong current
        // password is reported even when the new pair matches.
        submit("0000", "5678", "5678")
        assertEquals(app.getString(R.string.wrong_password), toast())
        submit("1234", "5678", "5670")
        assertEquals(app.getString(R.string.password_mismatch), toast())
        submit("1234", "5678", "5678")
        assertEquals("5678", PrefsManager.getString(PrefKey.KEY_PARENTAL_CONTROL_PWD))
        assertTrue(fragment() is ParentalControl_SelectOptionFragment)
    }
}
