/*
 * Base screen that hands out the shared AppState and sets the content view. It also switches to
 * full screen, wires the header's settings button and title, swaps fragments into a container, and
 * shows or hides the shared progress view. The view helpers look their ids up on each call and do
 * nothing when the layout lacks them.
 */
package com.alletec.player.utils_base

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.alletec.player.activities.SettingActivity
import com.alletec.player.utils.AppState
import com.zuapp.zuplay.oficial.R

/** Base of the app's screens: the shared state, the content view, the header and fragments. */
open class BaseActivity : AppCompatActivity() {

    /**
     * Returns the singleton itself, so both names reach the same state.
     */
    fun appState(): AppState = AppState

    fun appViewModel(): AppState = appState()

    fun setupContentView(view: View) {
        setContentView(view)
    }

    fun setRootView(view: View) = setupContentView(view)

    /** Full screen: the player's screens hide the system bars. */
    @Suppress("DEPRECATION")
    fun setupBaseUi() {
        // Deprecated system UI flags. With IMMERSIVE_STICKY, a swipe shows the bars briefly and
        // they hide again on their own.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    fun setupLegalText(textView: TextView) {
        // The app name fills the legal_msg format.
        textView.text = getString(R.string.legal_msg, getString(R.string.app_name))
    }

    /** The header's settings button opens the settings screen. */
    fun initHeader() {
        findViewById<View>(R.id.btnSetting)?.setOnClickListener {
            // The extra tells the settings screen it was opened from the header.
            startActivity(Intent(this, SettingActivity::class.java).putExtra("isFromDashboard", true))
        }
    }

    fun setHeaderTitle(title: String) {
        findViewById<TextView>(R.id.txtHeaderTitle)?.text = title
    }

    fun replaceFragment(fragment: Fragment, containerId: Int) {
        // replace removes whatever fragment the container held. The transaction is not added to
        // the back stack, so Back doesn't bring the old fragment back, and commit runs later, not
        // at once.
        supportFragmentManager.beginTransaction().replace(containerId, fragment).commit()
    }

    fun showProgress() {
        findViewById<View>(R.id.progressBase)?.isVisible = true
    }

    fun hideProgress() {
        findViewById<View>(R.id.progressBase)?.isVisible = false
    }
}
