/*
 * Builds each general-settings tab from a list of Option values. A subclass lists its options, and
 * onCreateView turns each into a Switch that reads isOn once and calls set on every toggle. Most
 * options map straight to a boolean preference; catch-up maps the switch to two stored strings.
 */
package com.alletec.player.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import androidx.fragment.app.Fragment
import com.alletec.player.utils.AppConstants
import com.alletec.player.utils.AppState
import com.alletec.player.utils.PrefsManager
import com.zuapp.zuplay.oficial.R
import common.PrefKey

/** A tab of the general settings: on/off options, each stored at once and shown again when the tab opens. */
abstract class GeneralSettingFragment : Fragment() {
    /**
     * title is a string resource; isOn and set can wrap any storage, not only a single preference.
     */
    class Option(val title: Int, val isOn: () -> Boolean, val set: (Boolean) -> Unit)

    protected fun booleanOption(title: Int, key: String) =
        Option(title, { PrefsManager.getBoolean(key) }, { PrefsManager.putValue(key, it) })

    abstract fun options(): List<Option>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        for (option in options()) {
            layout.addView(Switch(requireContext()).apply {
                setBackgroundResource(R.drawable.bg_selectable)
                // setPadding takes pixels, so the inset varies with screen density.
                setPadding(24, 24, 24, 24)
                setText(option.title)
                // Set before the listener is attached, so showing the stored state does not write
                // it back.
                isChecked = option.isOn()
                setOnCheckedChangeListener { _, checked -> option.set(checked) }
            })
        }
        return layout
    }

    /**
     * Focuses the first switch; before the view exists, or with no options, it does nothing.
     */
    fun requestFirstFocus() {
        (view as? ViewGroup)?.getChildAt(0)?.requestFocus()
    }
}

class GeneralSetting_AutoUpdateFragment : GeneralSettingFragment() {
    override fun options() = listOf(booleanOption(R.string.auto_update_on_start, PrefKey.KEY_AUTO_UPDATE))

    companion object {
        fun newInstance() = GeneralSetting_AutoUpdateFragment()
    }
}

/** Catch-up on or off: the value the player selection stores for catch-up. */
class GeneralSetting_CatchUpSettingFragment : GeneralSettingFragment() {
    override fun options() = listOf(Option(R.string.catchup_enabled, {
        // With nothing stored, mobile devices default to on and others to off, so a fresh mobile
        // install shows the switch checked.
        val default = if (AppState.isMobileDevice()) AppConstants.getCatchUpOn() else AppConstants.getCatchUpOff()
        PrefsManager.getString(PrefKey.KEY_SETTINGS_PLAYER_FOR_CATCHUP, default) == AppConstants.getCatchUpOn()
    }, {
        // Stores the string AppConstants gives for on or off, the same value the player selection
        // stores for catch-up.
        PrefsManager.putValue(PrefKey.KEY_SETTINGS_PLAYER_FOR_CATCHUP, if (it) AppConstants.getCatchUpOn() else AppConstants.getCatchUpOff())
    }))

    companion object {
        fun newInstance() = GeneralSetting_CatchUpSettingFragment()
    }
}

class GeneralSetting_PlaybackSettingFragment : GeneralSettingFragment() {
    override fun options() = listOf(booleanOption(R.string.auto_play_next, PrefKey.KEY_AUTO_PLAY_NEXT))

    companion object {
        fun newInstance() = GeneralSetting_PlaybackSettingFragment()
    }
}

/** TV only: whether the app opens Live TV at start (read by AppState.opensLiveDirectly). */
class GeneralSetting_OtherSettingFragment : GeneralSettingFragment() {
    override fun options() = listOf(booleanOption(R.string.open_live_directly, PrefKey.KEY_OPEN_LIVE_DIRECTLY))

    companion object {
        fun newInstance() = GeneralSetting_OtherSettingFragment()
    }
}
