/*
 * Declares the screens that routing can start; all but DashboardActivity add nothing to
 * BaseActivity.
 */
package com.alletec.player.activities

import android.os.Bundle
import com.alletec.player.utils_base.BaseActivity
import com.zuapp.zuplay.oficial.R
import io.reactivex.rxjava3.disposables.Disposable

// Screens that routing opens and whose own features are not part of this code.

class LoginActivity : BaseActivity()

class CodeLoginActivity : BaseActivity()

class PlaylistsActivity : BaseActivity()

class LiveStreamActivity : BaseActivity()

/** Shows the shared header, whose settings button opens the settings; a settings change redraws it. */
class DashboardActivity : BaseActivity() {
    private var settingChanged: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_header)
        initHeader()
        // Every settings change rebuilds the activity; the new instance subscribes again in its
        // own onCreate.
        settingChanged = appState().getSettingChangedSubject().subscribe { recreate() }
    }

    override fun onDestroy() {
        // Disposed here so the subject stops calling recreate on a destroyed instance.
        settingChanged?.dispose()
        super.onDestroy()
    }
}
