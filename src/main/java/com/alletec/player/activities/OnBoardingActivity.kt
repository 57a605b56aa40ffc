/*
 * Shows a device-type choice and a language list; picking a language stores both choices, switches
 * the locale and closes with RESULT_OK, while leaving before that stores nothing.
 */
package com.alletec.player.activities

import android.os.Bundle
import android.view.View
import androidx.leanback.widget.VerticalGridView
import adapters.LanguageAdapter
import com.alletec.player.utils.LocaleHelper
import com.alletec.player.utils.PrefsManager
import com.alletec.player.utils_base.BaseActivity
import com.zuapp.zuplay.oficial.R
import common.PrefKey

/** First run: the user picks the device type, then a language; both are stored and the result is OK. */
class OnBoardingActivity : BaseActivity() {
    private var deviceType = "TV"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        val tv = findViewById<View>(R.id.layoutTv)
        val mobile = findViewById<View>(R.id.layoutMobile)
        // Keeps the field and the two marks in step; a stored type other than TV or Mobile marks
        // neither row, is kept as is and counts as not mobile.
        fun pick(type: String) {
            deviceType = type
            tv.isSelected = type == "TV"
            mobile.isSelected = type == "Mobile"
        }
        pick(PrefsManager.getString(PrefKey.KEY_DEVICE_TYPE, "TV"))
        tv.setOnClickListener { pick("TV") }
        mobile.setOnClickListener { pick("Mobile") }
        val languages = appState().getLanguageList()
        findViewById<VerticalGridView>(R.id.vgvChooseLanguage).adapter =
            LanguageAdapter(true, PrefsManager.getString(PrefKey.KEY_CURRENT_LANGUAGE_CODE, "en"), languages) { model ->
                val code = model.languageCode ?: "en"
                PrefsManager.putValue(PrefKey.KEY_DEVICE_TYPE, deviceType)
                PrefsManager.putValue(PrefKey.KEY_CURRENT_LANGUAGE_CODE, code)
                PrefsManager.putValue(PrefKey.KEY_USER_SELECT_DEFAULT_LANGUAGE, true)
                // Stored before the locale change and finish, so the next screen reads the new
                // values.
                appState().setMobileDevice(deviceType == "Mobile")
                LocaleHelper.setLocale(this, code)
                setResult(RESULT_OK)
                finish()
            }
    }
}
