/*
 * Hosts the settings screen: a vertical list of setting entries on the left, and on the right one
 * content section for whichever entry is selected. Choosing an entry calls showOnlySection to hide
 * every section but one, then fills that section from PrefsManager and wires its listeners. Most
 * choices are written straight back to PrefsManager. The VPN section runs a chain of steps:
 * settingViewModel loads the server list, the user picks a server, startVpn asks for system VPN
 * permission, loadVpnConfigFile downloads the profile on an IO coroutine, and connectVpn hands it
 * to VpnConnector. A broadcast receiver and a bound OpenVPNService then keep the connect button
 * and status text current, and onKeyDown moves D-pad focus between the list, the header and the
 * active section.
 */
package com.alletec.player.activities

import adapters.LanguageAdapter
import adapters.SettingAdapter
import adapters.StringListAdapter
import adapters.TimeZoneAdapter
import adapters.ViewPagerAdapter
import adapters.VpnAdapter
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Bundle
import android.os.IBinder
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bindings.SettingBinding
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson
import com.purple.purplesdk.sdkcore.PurpleSDK
import com.purple.purplesdk.sdkmodels.VPN
import com.purple.purplesdk.sdkmodels.mode_code.ModelServerInfo
import com.purple.purplesdk.sdknums.PSEventName
import com.purple.purplesdk.sdknums.PSLoginType
import com.purple.purplesdk.sdknums.PSStreamType
import com.alletec.player.dialogs.ConfirmDialog
import com.alletec.player.dialogs.RestartDialog
import com.alletec.player.fragments.GeneralSetting_AutoUpdateFragment
import com.alletec.player.fragments.GeneralSetting_CatchUpSettingFragment
import com.alletec.player.fragments.GeneralSetting_OtherSettingFragment
import com.alletec.player.fragments.GeneralSetting_PlaybackSettingFragment
import com.alletec.player.fragments.ParentalControl_CategoryFragment
import com.alletec.player.fragments.ParentalControl_ChangePasswordFragment
import com.alletec.player.fragments.ParentalControl_PasswordFragment
import com.alletec.player.fragments.ParentalControl_SelectOptionFragment
import com.alletec.player.fragments.ParentalControl_SetPasswordFragment
import com.alletec.player.fragments.Setting_SpeedTestFragment
import com.alletec.player.models.FetchDataModel
import com.alletec.player.models.LanguageModel
import com.alletec.player.models.SpinnerModel
import com.alletec.player.utils.AppConstants
import com.alletec.player.utils.AppUtils
import com.alletec.player.utils.LocaleHelper
import com.alletec.player.utils.PrefsManager
import com.alletec.player.utils.reloadApp
import com.alletec.player.utils_base.BaseActivity
import com.alletec.player.viewmodels.SettingViewModel
import com.zuapp.zuplay.oficial.R
import common.PrefKey
import common.SettingCategory
import common.isUserConsentEnabled
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import extensions.formatDate
import extensions.orDefault
import extensions.scaleHeight
import extensions.scaleWidth
import extensions.setCornerRadius
import extensions.setGridColumns
import extensions.setScaledHeight
import extensions.setScaledTextSize
import extensions.setSize
import extensions.setupVerticalList
import extensions.showFetchData
import extensions.showToast
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.androidx.viewmodel.ext.android.viewModel
import vpn.VpnConnector

/**
 * Screen-level state lives in the fields below; popupWindow, currentFragment and the VPN fields
 * are shared by many methods, so each of them can be changed from more than one entry point.
 */
class SettingActivity : BaseActivity(), View.OnClickListener {
    private lateinit var binding: SettingBinding
    /**
     * One popup slot is shared by the stream-format, time-zone and VPN pickers; each builder
     * dismisses whatever popup is already here before it replaces it.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * Fragment that the key handlers treat as active. It is set by the parental-control entry, by
     * the parental state observer and by tab selection in the general settings.
     */
    private var currentFragment: Fragment? = null
    /**
     * Set when the view model reports a language change; finish() then pushes true to the
     * settings-changed subject so other screens can react.
     */
    private var notifyOnFinish = false
    private var isFromDashboard = false
    private var canApplyLanguageDirectly = false
    private var isVpnConnected = false
    private var vpnService: OpenVPNService? = null
    private var isServiceBound: Boolean = false
    private lateinit var vpnStatusReceiver: BroadcastReceiver
    private val settingViewModel: SettingViewModel by viewModel()
    /**
     * Time zone picked in the popup but not yet stored; only onTimeZoneSaveClick writes it to
     * PrefsManager.
     */
    private var selectedTimeZone: String = AppConstants.getDefaultTimeZone()
    /**
     * Built once, when the activity is constructed, from every zone ID the JVM knows, so each
     * entry's GMT offset reflects the moment of construction.
     */
    var timeZoneList: ArrayList<SpinnerModel> = buildTimeZoneList(TimeZone.getAvailableIDs())
    /**
     * Adapter position of the focused setting row, updated by the selection listener; DPAD_UP uses
     * it to tell whether focus is on the first row.
     */
    private var settingPosition = -1
    /**
     * Setting type requested through the "isFrom" extra; -1 means none was given and the first row
     * is selected.
     */
    private var entryPoint = -1
    /**
     * Starts as an empty VPN(), so code that compares country or city sees empty strings until a
     * server is chosen or restored.
     */
    private var selectedVpn: VPN = VPN()
    /**
     * Written by fetchVpnConfig on an IO thread and read by connectVpn on the main thread
     * afterwards; it is reset to empty at the start of each fetch.
     */
    private var vpnConfigContent: String = ""
    /**
     * Binding keeps vpnService set while bound, so disconnectVpn can reach the service's
     * management interface. The cast to OpenVPNService.LocalBinder works only when the service
     * runs in this process.
     */
    private val vpnServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as OpenVPNService.LocalBinder
            vpnService = binder.getService()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            vpnService = null
        }
    }

    /**
     * The Activity Result API requires the launcher to be registered before the activity starts,
     * so it is set up here as a field initializer and not at the moment a connection is attempted.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> onVpnPermissionResult(result) }


    /**
     * Resumes the flow that startVpn began. If permission was granted, the profile download and
     * connection go ahead; if it was refused, the button returns to its "connect" label, which
     * also hides the spinner.
     */
    private fun onVpnPermissionResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            loadVpnConfigFile(selectedVpn.url)
        } else {
            setVpnStatusText(resources.getString(R.string.connect))
        }
    }

    /**
     * Each number is a setting type code; it indexes AppConstants.SettingName for the header title
     * and SettingCategory.entries for analytics, and it selects a branch of the when below. The
     * list's order is the order of the rows.
     */
    private fun setSettingAdapter() {
        val settingArray = arrayListOf(0, 14, 18, 2, 3, 5, 6, 7, 8, 10, 11, 12, 13, 16)
        // M3U logins have no account info (first entry)
        if (appViewModel().isM3uLogin()) settingArray.removeAt(0)
        // the user consent entry is the last one
        if (!isUserConsentEnabled()) settingArray.removeAt(settingArray.lastIndex)
        // The last lambda receives the setting type of the chosen row, not its position, so later
        // removals from settingArray do not shift which section opens.
        val settingAdapter = SettingAdapter(
            this,
            appViewModel().isMobileDevice(),
            settingArray,
            {}
        ) { settingType ->
            setHeaderTitle(resources.getString(AppConstants.SettingName[settingType]))
            // The bounds check keeps a type code beyond the enum's size from throwing an index
            // exception; such codes still open their section but record no analytics event.
            if (SettingCategory.entries.size > settingType) {
                PurpleSDK.countly.recordEvent(
                    PSEventName.SETTING.name,
                    SettingCategory.entries[settingType].nm
                )
            }
            when (settingType) {
                0 -> {
                    showOnlySection(binding.layoutAccountInfo)
                    setAccountInfoLayout()
                }

                1 -> {
                    showOnlySection(binding.layoutStreamFormat)
                    setupStreamFormat()
                }

                2 -> {
                    showOnlySection(binding.layoutParentalControl)
                    // Picks the first parental-control screen. With no password stored, the user
                    // sets one; if a password exists and the view model requires it, the user
                    // enters it; otherwise the option list opens directly.
                    val fragment =
                        if (PrefsManager.readString(PrefKey.KEY_PARENTAL_CONTROL_PWD).isEmpty()) {
                            ParentalControl_SetPasswordFragment.newInstance()
                        } else if (appViewModel().isParentalPasswordRequired()) {
                            ParentalControl_PasswordFragment.newInstance()
                        } else {
                            ParentalControl_SelectOptionFragment.newInstance()
                        }
                    currentFragment = fragment
                    replaceFragment(fragment, R.id.layoutParentalControl)
                }

                3 -> {
                    showOnlySection(binding.layoutPlayerSelection)
                    setupPlayerSettingsViews()
                }

                4 -> {
                    showOnlySection(binding.layoutExternalPlayer)
                }

                5 -> {
                    showOnlySection(binding.layoutTimeFormat)
                    setupTimeFormat()
                }

                6 -> {
                    showOnlySection(binding.layoutClearCache)
                    // setOnClickListener replaces any earlier listener, so opening this section
                    // again does not stack clear-cache handlers.
                    binding.btnClearCache.setOnClickListener {
                        clearCache()
                    }
                }

                7 -> {
                    showOnlySection(binding.layoutChangeLanguage)
                    setupLanguageList()
                }

                8 -> {
                    showOnlySection(binding.layoutPrivacyPolicy)
                    // JavaScript is turned on for the remote policy page. Setting a WebViewClient
                    // keeps link navigation inside this WebView rather than handing it to an
                    // external browser.
                    binding.webViewPrivacyPolicy.settings.javaScriptEnabled = true
                    binding.webViewPrivacyPolicy.webViewClient = object : WebViewClient() {}
                    if (appViewModel().getRemoteConfig().web_privacy_policy.isEmpty()) {
                        Toast.makeText(
                            this,
                            resources.getString(R.string.something_went_wrong_toast),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        binding.webViewPrivacyPolicy.loadUrl(appViewModel().getRemoteConfig().web_privacy_policy)
                    }
                }

                9 -> {
                    showOnlySection(binding.layoutCheckUpdate)
                }

                10 -> {
                    showOnlySection(binding.layoutFragmentContainer)
                    replaceFragment(Setting_SpeedTestFragment.newInstance(), R.id.layoutFragmentContainer)
                }

                11 -> {
                    showOnlySection(binding.layoutGeneralSetting)
                    setupGeneralSettingTabs()
                }

                12 -> {
                    showOnlySection(binding.layoutRefreshData)
                    if (appViewModel().isM3uLogin()) {
                        binding.txtRefreshLiveTv.text = resources.getString(R.string.refresh_m3u_playlist)
                        binding.imgRefreshLiveTv.setBackgroundResource(R.drawable.ic_m3u_refresh)
                        binding.layoutRefreshMovie.visibility = View.GONE
                        binding.layoutRefreshSeries.visibility = View.GONE
                        binding.layoutRefreshAll.visibility = View.GONE
                    } else {
                        binding.layoutRefreshMovie.visibility = View.VISIBLE
                        binding.layoutRefreshSeries.visibility = View.VISIBLE
                        binding.layoutRefreshAll.visibility = View.VISIBLE
                    }
                }

                // This entry shows no section of its own; it launches system settings and leaves
                // the current section as it is.
                13 -> {
                    try {
                        val intent = Intent()
                        // When the TV settings package is installed, its main settings activity is
                        // targeted explicitly; otherwise the generic ACTION_SETTINGS intent is
                        // used. Any launch failure is caught and only printed.
                        if (AppUtils.isPackageInstalled(this, "com.android.tv.settings")) {
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            intent.component = ComponentName(
                                "com.android.tv.settings", "com.android.tv.settings.MainSettings"
                            )
                        } else {
                            intent.action = android.provider.Settings.ACTION_SETTINGS
                        }
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                14 -> {
                    showOnlySection(binding.layoutDeviceType)
                    setupDeviceType()
                }

                16 -> {
                    showOnlySection(binding.layoutUserConsent)
                    // The stored consent defaults to true when no value has been saved yet.
                    binding.switchUserConsent.isChecked = PrefsManager.getBoolean(PrefKey.KEY_USER_CONSENT, true)
                    binding.switchUserConsent.setOnCheckedChangeListener { _, isChecked ->
                        binding.switchUserConsent.isChecked = isChecked
                        PrefsManager.putValue(PrefKey.KEY_USER_CONSENT, isChecked)
                    }
                }

                18 -> {
                    showOnlySection(binding.layoutVpn)
                    // The section is hidden again right away, and onVpnListLoaded makes it visible
                    // only when a non-empty server list comes back. The progress shown here is
                    // hidden in onVpnListResult.
                    binding.layoutVpn.visibility = View.GONE
                    if (appViewModel().getRemoteConfig().is_vpn_on) {
                        showProgress()
                        settingViewModel.loadVpnList(appViewModel().getRemoteConfig().vpn_url)
                    } else {
                        showToast(resources.getString(R.string.no_permission))
                    }
                }
            }
        }
        // setupVerticalList is applied after the adapter is attached.
        binding.vgvSetting.adapter = settingAdapter
        binding.vgvSetting.setupVerticalList()
        // Selection is posted so it runs after the list is attached. indexOf returns -1 when the
        // requested type is not in settingArray, for example 0 after an M3U login, and that -1 is
        // passed on as it is.
        binding.vgvSetting.post {
            if (entryPoint != -1) {
                settingAdapter.setSelectedPosition(settingArray.indexOf(entryPoint))
            } else {
                settingAdapter.setSelectedPosition(0)
            }
        }
        binding.vgvSetting.setOnChildViewHolderSelectedListener(object :
            OnChildViewHolderSelectedListener() {
            override fun onChildViewHolderSelected(
                parent: RecyclerView,
                child: RecyclerView.ViewHolder?,
                position: Int,
                subposition: Int
            ) {
                super.onChildViewHolderSelected(parent, child, position, subposition)
                // Records the focused row so onKeyDown can send focus up to the back button from
                // row 0.
                settingPosition = position
            }
        })
    }

    /**
     * Highlights the stored stream format, defaulting to "default". A stored value outside the
     * three known strings leaves every option unhighlighted.
     */
    private fun setupStreamFormat() {
        when (PrefsManager.getString(PrefKey.KEY_SETTING_USER_SELECTED_STREAM_FORMAT, "default")) {
            "default" -> highlightStreamFormat(binding.layoutDefault)
            "m3u8" -> highlightStreamFormat(binding.layoutM3u8)
            "ts" -> highlightStreamFormat(binding.layoutTs)
        }
        binding.layoutTs.setOnClickListener { onTsLayoutClick(it) }
        binding.layoutM3u8.setOnClickListener { onM3u8LayoutClick(it) }
        binding.layoutDefault.setOnClickListener { onDefaultLayoutClick(it) }
        binding.btnStreamFormatReset.setOnClickListener { onDefaultFormatClick(it) }
    }

    /**
     * Each option click highlights only its own layout and stores the matching string, which
     * setupStreamFormat later reads back.
     */
    private val onTsLayoutClick: (View) -> Unit = {
        highlightStreamFormat(binding.layoutTs)
        PrefsManager.putValue(PrefKey.KEY_SETTING_USER_SELECTED_STREAM_FORMAT, "ts")
    }

    private val onM3u8LayoutClick: (View) -> Unit = {
        highlightStreamFormat(binding.layoutM3u8)
        PrefsManager.putValue(PrefKey.KEY_SETTING_USER_SELECTED_STREAM_FORMAT, "m3u8")
    }

    private val onDefaultLayoutClick: (View) -> Unit = {
        highlightStreamFormat(binding.layoutDefault)
        PrefsManager.putValue(PrefKey.KEY_SETTING_USER_SELECTED_STREAM_FORMAT, "default")
    }

    /**
     * The reset button behaves the same as choosing "default".
     */
    private fun onDefaultFormatClick(view: View) {
        highlightStreamFormat(binding.layoutDefault)
        PrefsManager.putValue(PrefKey.KEY_SETTING_USER_SELECTED_STREAM_FORMAT, "default")
    }

    /**
     * Both the 12-hour option and the time-format reset button route here; the id check makes sure
     * only those two views apply 12H. The app is then reloaded so the new format takes effect.
     */
    private fun onTimeFormat12HClick(view: View?) {
        if (view?.id == R.id.layout12H || view?.id == R.id.btnTimeFormatReset) {
            binding.layout12H.isSelected = true
            binding.layout24H.isSelected = false
            PrefsManager.putValue(PrefKey.KEY_SETTINGS_TIME_FORMAT, AppConstants.getTimeFormat12H())
            appViewModel().reloadApp()
        }
    }

    /**
     * Stores the 24-hour format and reloads the app, the same way as the 12-hour handler.
     */
    private fun onTimeFormat24HClick(view: View) {
        binding.layout12H.isSelected = false
        binding.layout24H.isSelected = true
        PrefsManager.putValue(PrefKey.KEY_SETTINGS_TIME_FORMAT, AppConstants.getTimeFormat24H())
        appViewModel().reloadApp()
    }

    /**
     * Opens the zone picker anchored to the zone text; the pick is held in selectedTimeZone until
     * Save is pressed.
     */
    private fun onTimeZoneClick(view: View) {
        showTimeZonePopup(timeZoneList, binding.selectedTimeZone)
    }

    /**
     * Resetting stores the device's current default zone ID right away, without needing Save, then
     * refreshes the displayed text and flags the change in the app view model.
     */
    private fun onTimeZoneResetClick(view: View) {
        val todayTimezone = TimeZone.getDefault()
        PrefsManager.putValue(PrefKey.KEY_SETTINGS_TIME_ZONE, todayTimezone.id)
        Toast.makeText(this, "Timezone Reset Successfully", Toast.LENGTH_SHORT).show()
        updateTimeZoneText()
        appViewModel().setTimeZoneChanged(true)
    }

    /**
     * Persists the zone from the popup. If nothing was picked, the value still holds
     * AppConstants.getDefaultTimeZone() from construction.
     */
    private fun onTimeZoneSaveClick(view: View) {
        PrefsManager.putValue(PrefKey.KEY_SETTINGS_TIME_ZONE, selectedTimeZone)
        appViewModel().setTimeZoneChanged(true)
    }

    /**
     * An empty list shows an error toast instead of an empty popup.
     */
    private fun onVpnLocationClick(vpnList: ArrayList<VPN>, view: View) {
        if (vpnList.isNotEmpty()) {
            showVpnListPopup(vpnList)
        } else {
            showToast(resources.getString(R.string.something_went_wrong_could_not_find_vpn))
        }
    }

    /**
     * VPN mode 1 is the default mode. The two mode layouts are kept mutually exclusive through
     * isSelected, which onVpnConnectClick checks.
     */
    private fun onVpnModeDefaultClick(view: View) {
        PrefsManager.putValue(PrefKey.KEY_VPN_MODE, 1)
        binding.layoutVpnModeDefault.isSelected = true
        binding.layoutVpnModeManual.isSelected = false
    }

    /**
     * Switching to manual mode (2) takes a confirmation; the stored mode and the highlight change
     * only inside the confirm callback.
     */
    private fun showVpnDialog(view: View) {
        ConfirmDialog.Builder()
            .setOnConfirm {
                PrefsManager.putValue(PrefKey.KEY_VPN_MODE, 2)
                binding.layoutVpnModeDefault.isSelected = false
                binding.layoutVpnModeManual.isSelected = true
            }
            .show(this)
    }

    /**
     * Toggles the button's selected state and stores the new value, so the view and the preference
     * stay in step.
     */
    private fun onVpnAutoConnectClick(view: View) {
        binding.btnVpnAutoConnect.isSelected = !binding.btnVpnAutoConnect.isSelected
        PrefsManager.putValue(PrefKey.KEY_VPN_AUTO_CONNECT, binding.btnVpnAutoConnect.isSelected)
    }

    /**
     * At least one mode must be selected before connecting. An empty status text shows the spinner
     * during the attempt.
     */
    private fun onVpnConnectClick(view: View) {
        if (!binding.layoutVpnModeDefault.isSelected && !binding.layoutVpnModeManual.isSelected) {
            showToast(resources.getString(R.string.please_make_sure_you_have_selected_any_vpn_mode))
        } else {
            setVpnStatusText("")
            // The button's current label decides the action: the "connect" label starts a
            // connection, and any other label, such as "disconnect", tears it down. The server is
            // saved as the connected one before the connection is made.
            if (binding.btnVpnConnect.text == resources.getString(R.string.connect)) {
                PrefsManager.saveVpn(selectedVpn)
                appViewModel().setConnectedVpn(selectedVpn)
                startVpn()
            } else {
                disconnectVpn()
            }
        }
    }

    /**
     * Marks the app as running in mobile mode and stores "Mobile", which setupDeviceType reads
     * back.
     */
    private fun onMobileTypeClick(view: View) {
        appViewModel().setMobileDevice(true)
        highlightDeviceType(binding.layoutMobile)
        PrefsManager.putValue(PrefKey.KEY_DEVICE_TYPE, "Mobile")
    }

    /**
     * Maps VPN states to the button. Connected shows "disconnect"; not connected shows "connect"
     * but leaves isVpnConnected unchanged; every other state shows the spinner and clears
     * isVpnConnected.
     */
    private fun handleVpnState(state: ConnectionStatus) {
        when (state) {
            ConnectionStatus.LEVEL_CONNECTED -> {
                isVpnConnected = true
                setVpnStatusText(resources.getString(R.string.disconnect))
            }

            ConnectionStatus.LEVEL_NOTCONNECTED -> {
                setVpnStatusText(resources.getString(R.string.connect))
            }

            else -> {
                setVpnStatusText("")
                isVpnConnected = false
            }
        }
    }

    /**
     * True only when a connected server is recorded, its country and city both match the selected
     * server, and the VPN library reports an active tunnel.
     */
    private fun isSelectedVpnConnected(): Boolean {
        return appViewModel().getConnectedVpn().country.isNotEmpty() &&
            appViewModel().getConnectedVpn().country == selectedVpn.country &&
            appViewModel().getConnectedVpn().city == selectedVpn.city &&
            VpnStatus.isVPNActive()
    }


    /**
     * VpnService.prepare returns an intent when the user still has to approve VPN use, and null
     * when approval was already given, in which case the profile is fetched at once. While
     * waiting, the VPN status is set to a waiting-for-user-input state.
     */
    private fun startVpn() {
        val intent = VpnService.prepare(this)
        if (intent != null) {
            VpnStatus.updateStateString(
                "USER_VPN_PERMISSION",
                "",
                R.string.state_user_vpn_permission,
                ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT
            )
            try {
                vpnPermissionLauncher.launch(intent)
            } catch (ane: ActivityNotFoundException) {
                VpnStatus.logError(R.string.no_vpn_support_image)
                setVpnStatusText(resources.getString(R.string.connect))
            }
        } else {
            loadVpnConfigFile(selectedVpn.url)
        }
    }

    /**
     * Clears the whole cache directory. A partial failure shows the generic error toast, and any
     * exception is only printed.
     */
    private fun clearCache() {
        try {
            if (deleteRecursively(cacheDir)) {
                showToast(resources.getString(R.string.clear_cache_successfully))
            } else {
                showToast(resources.getString(R.string.something_went_wrong_toast))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Requires non-empty username and password in the remote config before any attempt, including
     * manual mode. Credentials are chosen in this order: manual prefs when manual mode is
     * selected, then the server's own pair if both parts are set, then the remote config pair.
     */
    private fun connectVpn() {
        appViewModel().setConnectedVpn(selectedVpn)
        if (appViewModel().getRemoteConfig().vpn_user_name.isNotEmpty() &&
            appViewModel().getRemoteConfig().vpn_password.isNotEmpty()
        ) {
            try {
                // An exception thrown by VpnConnector.connect shows an error toast and restores
                // the connect button; the spinner set by onVpnConnectClick is hidden through
                // setVpnStatusText.
                if (binding.layoutVpnModeManual.isSelected) {
                    VpnConnector.connect(
                        this,
                        vpnConfigContent,
                        PrefsManager.readString(PrefKey.KEY_VPN_MANUAL_USERNAME),
                        PrefsManager.readString(PrefKey.KEY_VPN_MANUAL_PASSWORD)
                    )
                } else {
                    if (selectedVpn.password.isNotEmpty() && selectedVpn.username.isNotEmpty()) {
                        VpnConnector.connect(
                            this,
                            vpnConfigContent,
                            selectedVpn.username,
                            selectedVpn.password
                        )
                    } else {
                        VpnConnector.connect(
                            this,
                            vpnConfigContent,
                            appViewModel().getRemoteConfig().vpn_user_name,
                            appViewModel().getRemoteConfig().vpn_password
                        )
                    }
                }
            } catch (e: Exception) {
                showToast(resources.getString(R.string.error_occurred))
                setVpnStatusText(resources.getString(R.string.connect))
            }
        } else {
            showToast(resources.getString(R.string.something_went_wrong_could_not_connect_vpn))
            setVpnStatusText(resources.getString(R.string.connect))
        }
    }

    /**
     * Depth-first delete that stops at the first failure and returns false. A null or nonexistent
     * path counts as success. For example, a cache dir holding a.tmp and sub/b.tmp deletes a.tmp,
     * then b.tmp, then sub, and finally the cache dir itself.
     */
    private fun deleteRecursively(file: File?): Boolean {
        return if (file != null) {
            if (file.isDirectory) {
                val children = file.list()
                // File.list() returns null on an I/O error; that case is treated like an empty
                // directory, and the directory delete that follows reports the result.
                if (!children.isNullOrEmpty()) {
                    for (child in children) {
                        val success = deleteRecursively(File(file, child))
                        if (!success) {
                            return false
                        }
                    }
                }
                file.delete()
            } else if (file.isFile) {
                file.delete()
            } else {
                true
            }
        } else {
            true
        }
    }

    /**
     * The profile is marked disconnected first. The stop request is sent only when the service is
     * bound, because vpnService is null otherwise.
     */
    private fun disconnectVpn() {
        ProfileManager.setConntectedVpnProfileDisconnected(this)
        vpnService?.getManagement()?.stopVPN(false)
    }

    /**
     * An empty string means "in progress": the button is made INVISIBLE, which keeps its layout
     * space, and the spinner is shown. Any other text hides both progress indicators and becomes
     * the button label.
     */
    private fun setVpnStatusText(text: String) {
        if (text.isEmpty()) {
            binding.btnVpnConnect.visibility = View.INVISIBLE
            binding.progressVpn.visibility = View.VISIBLE
        } else {
            hideProgress()
            binding.btnVpnConnect.visibility = View.VISIBLE
            binding.progressVpn.visibility = View.GONE
            binding.btnVpnConnect.text = text
        }
    }

    /**
     * Clears both device-type options and then selects the given one, so exactly one appears
     * selected.
     */
    private fun highlightDeviceType(layout: LinearLayout) {
        binding.layoutTv.isSelected = false
        binding.layoutMobile.isSelected = false
        layout.isSelected = true
    }

    /**
     * Turns each zone ID into a model with a " GMT±hh:mm" label. For example, an offset of
     * -12600000 ms gives hour = abs(-3) = 3, since integer division truncates toward zero, and min
     * = abs(-210 % 60) = 30, so the label is " GMT-03:30".
     */
    private fun buildTimeZoneList(idArray: Array<String>): ArrayList<SpinnerModel> {
        val list = ArrayList<SpinnerModel>()
        for (id in idArray) {
            val timeZone = TimeZone.getTimeZone(id)
            // The offset is taken at the current instant, so zones with daylight saving show their
            // offset as of now.
            val offset = timeZone.getOffset(Calendar.getInstance(timeZone).timeInMillis)
            val hour = abs(offset / (1000 * 60 * 60))
            val min = abs((offset / (1000 * 60)) % 60)
            val gmtTime = String.format("%02d:%02d", hour, min)
            // The sign comes from the raw offset because hour and min are both made absolute; an
            // offset of 0 gets "+".
            val prefix = if (offset >= 0) "+" else "-"
            list.add(
                SpinnerModel().apply {
                    this.gmtName = timeZone.id
                    gmttime = " GMT$prefix${gmtTime}"
                }
            )
        }
        return list
    }

    /**
     * Clears all three format options and then selects the given one, the same pattern as
     * highlightDeviceType.
     */
    private fun highlightStreamFormat(layout: LinearLayout) {
        binding.layoutTs.isSelected = false
        binding.layoutM3u8.isSelected = false
        binding.layoutDefault.isSelected = false
        layout.isSelected = true
    }

    /**
     * The download runs on Dispatchers.IO, and connectVpn then runs on Main, only after
     * fetchVpnConfig has returned. Because lifecycleScope is used, the job is cancelled if the
     * activity is destroyed.
     */
    private fun loadVpnConfigFile(url: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            fetchVpnConfig(url)
            withContext(Dispatchers.Main) {
                connectVpn()
            }
        }
    }

    private fun fetchVpnConfig(vpnUrl: String) {
        // Cleared first, so a non-200 response or an IOException leaves empty content, or partial
        // content if reading stopped midway. connectVpn is still called in both cases.
        vpnConfigContent = ""
        try {
            val url = URL(vpnUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.connect()
            // Only HTTP 200 is read; any other status skips the body and goes straight to
            // disconnect.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = BufferedInputStream(connection.inputStream, 8192)
                val bufferedReader = BufferedReader(InputStreamReader(inputStream))
                var line: String?
                bufferedReader.use {
                    while (bufferedReader.readLine().also { line = it } != null) {
                        // Each line is appended with a trailing space and a newline, so the text
                        // is rebuilt line by line rather than byte for byte.
                        vpnConfigContent += "$line \n"
                    }
                }
            }
            connection.disconnect()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the choice list for the player fields. The live-TV stream-format field gets ts and
     * m3u8; every other field gets player default and catch-up on, plus catch-up off on non-mobile
     * devices. "Close" is always the last item.
     */
    private fun showStreamFormatPopup(view: View) {
        if (popupWindow != null) {
            popupWindow?.dismiss()
        }
        val inflater =
            applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.layout_popup, null)
        val recyclerView = popupView.findViewById<RecyclerView>(R.id.layoutPopupRecycler)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The popup matches the anchor's width, and the true flag makes it focusable so D-pad and
        // back keys go to it.
        popupWindow = PopupWindow(popupView, view.width, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        val options = ArrayList<String>()
        if (view == binding.edtStreamFormatLiveTv) {
            options.apply {
                add("ts")
                add("m3u8")
            }
        } else {
            options.apply {
                add(AppConstants.getLiveTvDefault())
                add(AppConstants.getCatchUpOn())
                if (!appViewModel().isMobileDevice()) add(AppConstants.getCatchUpOff())
            }
        }
        options.add(getString(R.string.close))
        // onStreamFormatPicked compares the pick with options.last() to detect the close entry, so
        // close must stay the final item.
        recyclerView.adapter = StringListAdapter(options) { item -> onStreamFormatPicked(options, view, item) }
        popupWindow?.showAsDropDown(view, 0, 0)
    }

    /**
     * Shares the popup slot with the other pickers. A pick updates the label and selectedTimeZone
     * but does not store anything.
     */
    private fun showTimeZonePopup(list: ArrayList<SpinnerModel>, view: View) {
        if (popupWindow != null) {
            popupWindow?.dismiss()
        }
        val inflater =
            applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.layout_popup, null)
        val recyclerView = popupView.findViewById<RecyclerView>(R.id.layoutPopupRecycler)
        recyclerView.layoutManager = LinearLayoutManager(this)
        popupWindow = PopupWindow(popupView, view.width, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        recyclerView.adapter = TimeZoneAdapter(list) {
            popupWindow?.dismiss()
            binding.selectedTimeZone.text = it.gmtName + "-" + it.gmttime
            selectedTimeZone = it.gmtName
        }
        // Scans the whole list and scrolls to each match in turn, so the last entry whose ID
        // equals the stored zone is the one shown.
        for (i in 0..list.size - 1) {
            if (list[i].gmtName == PrefsManager.getString(
                    PrefKey.KEY_SETTINGS_TIME_ZONE,
                    AppConstants.getDefaultTimeZone()
                )
            ) {
                recyclerView.scrollToPosition(i)
            }
        }
        popupWindow?.showAsDropDown(view, 0, 0)
    }

    /**
     * The popup is anchored to and sized from the server text. Picking a server changes only
     * selectedVpn and its label; nothing connects until the connect button is pressed.
     */
    private fun showVpnListPopup(list: ArrayList<VPN>) {
        if (popupWindow != null) {
            popupWindow?.dismiss()
        }
        val inflater =
            applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.layout_popup, null)
        val recyclerView = popupView.findViewById<RecyclerView>(R.id.layoutPopupRecycler)
        recyclerView.layoutManager = LinearLayoutManager(this)
        popupWindow =
            PopupWindow(popupView, binding.txtSelectedVpn.width, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        recyclerView.adapter = VpnAdapter(list) {
            popupWindow?.dismiss()
            selectedVpn = it
            binding.txtSelectedVpn.text = it.country + " (" + it.city + ")"
        }
        popupWindow?.showAsDropDown(binding.txtSelectedVpn, 0, 0)
    }

    /**
     * Clears the stored and in-memory connected server, so isSelectedVpnConnected returns false
     * afterwards.
     */
    private fun resetVpnState() {
        isVpnConnected = false
        setVpnStatusText(resources.getString(R.string.connect))
        binding.txtVpnStatus.text = resources.getString(R.string.server_not_connected)
        PrefsManager.saveVpn(VPN())
        appViewModel().setConnectedVpn(VPN())
    }

    /**
     * Status updates are applied only while the selected server is the connected one, so
     * broadcasts about another server do not change this screen.
     */
    private fun handleVpnBroadcast(intent: Intent) {
        if (isSelectedVpnConnected()) {
            intent.getStringExtra("status")?.let {
                // The "status" extra must carry a constant name of ConnectionStatus, because
                // valueOf throws for any other string.
                val state = ConnectionStatus.valueOf(it)
                handleVpnState(state)
                binding.txtVpnStatus.text = VpnStatus.getLastCleanLogMessage(this)
            }
        }
        // A "NOPROCESS" detail status triggers a one-second wait on the calling thread; if no
        // tunnel is active after that, the stored VPN state is cleared.
        if (intent.getStringExtra("detailstatus") == "NOPROCESS") {
            try {
                TimeUnit.SECONDS.sleep(1)
                if (!VpnStatus.isVPNActive()) {
                    resetVpnState()
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Starts a data refresh from settings. When type is null and the login is not M3U, refreshAll
     * is set; for M3U the playlist's domain URL is passed as the source. mediaType is
     * type.toString(), so a null type becomes "null".
     */
    private fun fetchData(type: PSStreamType?, isM3U: Boolean = false) {
        showFetchData(
            FetchDataModel().apply {
                isFromMain = true
                isFromSetting = true
                mediaType = type.toString()
                if (!isM3U) refreshAll = (type == null)
                if (isM3U) {
                    this.isM3u = true
                    mediaType = type.toString()
                    m3uUrl = appViewModel().getCurrentPlaylist().domainUrl
                }
            }, false
        )
    }

    /**
     * Notifies listeners of a language change before the normal finish, so the event goes out
     * whichever path closes the screen.
     */
    override fun finish() {
        if (notifyOnFinish) {
            appViewModel().getSettingChangedSubject().onNext(true)
        }
        super.finish()
    }

    /**
     * Code logins read account data from the JSON stored on the playlist; other logins ask the SDK
     * database asynchronously.
     */
    private fun setAccountInfoLayout() {
        if (appViewModel().isCodeLogin(appViewModel().getCurrentPlaylist())) {
            val serverInfo = Gson().fromJson(
                appViewModel().getCurrentPlaylist().codeLoginData, ModelServerInfo::class.java
            )
            binding.txtAccountStatus.text = orDefault(serverInfo.userInfo.status)
            binding.txtCreatedAt.text = "N/A"
            // Expiry is stored in seconds and multiplied by 1000 for formatDate; for example
            // "1700000000" becomes 1700000000000 ms. A value that is not numeric shows "N/A".
            binding.txtExpiryDate.text = serverInfo.userInfo.expDate.toLongOrNull()?.let { formatDate(it * 1000) }
                ?: "N/A"
        } else {
            // The callback fills the fields only when a record exists; with null, the labels keep
            // whatever text they had.
            PurpleSDK.db.xstreamUserInfo().getXstreamUserInfo {
                if (it != null) {
                    binding.txtPlaylistName.text = orDefault(appViewModel().getCurrentPlaylist().playlistName)
                    binding.txtUsername.text = orDefault(it.username)
                    binding.txtAccountStatus.text = orDefault(it.account_status)
                    binding.txtIsTrial.text = orDefault(it.set_is_trial)
                    binding.txtActiveConnection.text = orDefault(it.active_connection)
                    binding.txtCreatedAt.text =
                        it.created_at?.toLongOrNull()?.let { time -> formatDate(time * 1000) } ?: "N/A"
                    binding.txtExpiryDate.text =
                        it.expiry_date?.toLongOrNull()?.let { time -> formatDate(time * 1000) } ?: "N/A"
                    binding.txtMaxConnection.text = orDefault(it.max_connection)
                }
            }
        }
    }

    /**
     * Defaults to "TV" when nothing is stored. Tapping TV clears mobile mode, and tapping Mobile
     * sets it, through onMobileTypeClick.
     */
    private fun setupDeviceType() {
        when (PrefsManager.getString(PrefKey.KEY_DEVICE_TYPE, "TV")) {
            "TV" -> highlightDeviceType(binding.layoutTv)
            "Mobile" -> highlightDeviceType(binding.layoutMobile)
        }
        binding.layoutTv.setOnClickListener {
            appViewModel().setMobileDevice(false)
            highlightDeviceType(binding.layoutTv)
            PrefsManager.putValue(PrefKey.KEY_DEVICE_TYPE, "TV")
        }
        binding.layoutMobile.setOnClickListener {
            onMobileTypeClick(it)
        }
    }

    /**
     * Builds the tabs each time the section is opened. The "other" tab is added only on non-mobile
     * devices, so there are three or four tabs.
     */
    private fun setupGeneralSettingTabs() {
        val viewPagerAdapter = ViewPagerAdapter(this)
        viewPagerAdapter.addFragment(
            GeneralSetting_AutoUpdateFragment.newInstance(),
            resources.getString(R.string.auto_updates)
        )
        viewPagerAdapter.addFragment(
            GeneralSetting_CatchUpSettingFragment.newInstance(),
            resources.getString(R.string.catchup_setting)
        )
        viewPagerAdapter.addFragment(
            GeneralSetting_PlaybackSettingFragment.newInstance(),
            resources.getString(R.string.playback_setting)
        )
        if (!appViewModel().isMobileDevice()) viewPagerAdapter.addFragment(
            GeneralSetting_OtherSettingFragment.newInstance(),
            resources.getString(R.string.other_setting)
        )
        binding.tabLayoutGeneralSetting.setSelectedTabIndicator(R.drawable.selector_bg_custom_tab)
        // Earlier listeners are removed first, so reopening the section does not attach several
        // tab listeners.
        binding.tabLayoutGeneralSetting.clearOnTabSelectedListeners()
        binding.tabLayoutGeneralSetting.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    // Maps the tab's title back to its fragment, so titles must stay unique for
                    // the key handlers to reach the right fragment.
                    currentFragment = viewPagerAdapter.getFragment(tab.text.toString())
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })
        binding.viewPagerGeneralSetting.adapter = viewPagerAdapter
        // The mediator copies each adapter title onto its tab by position; attach() links the
        // TabLayout and ViewPager2.
        TabLayoutMediator(binding.tabLayoutGeneralSetting, binding.viewPagerGeneralSetting) { tab, position ->
            setTabTitle(viewPagerAdapter, tab, position)
        }.attach()
    }

    /**
     * Selecting a language stores its code, applies the locale, returns RESULT_OK and closes the
     * screen. It does this at once when canApplyLanguageDirectly is true, and otherwise only after
     * the restart dialog is confirmed. A null code is stored as "" but applied as "en".
     */
    private fun setupLanguageList() {
        val list = appViewModel().getLanguageList()
        val languageAdapter = LanguageAdapter(
            false,
            PrefsManager.getString(PrefKey.KEY_CURRENT_LANGUAGE_CODE, "en"), list
        ) { model ->
            if (canApplyLanguageDirectly) {
                PrefsManager.putValue(PrefKey.KEY_CURRENT_LANGUAGE_CODE, model.languageCode ?: "")
                LocaleHelper.setLocale(this, model.languageCode ?: "en")
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                RestartDialog.Builder()
                    .setTitle(resources.getString(R.string.restart))
                    .setMessage(resources.getString(R.string.restart_app_msg))
                    .setPositiveButton(resources.getString(R.string.restart)) {
                        PrefsManager.putValue(PrefKey.KEY_CURRENT_LANGUAGE_CODE, model.languageCode ?: "")
                        LocaleHelper.setLocale(this, model.languageCode ?: "en")
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                    .setNegativeButton(resources.getString(R.string.cancel)) {}
                    .show(this)
            }
        }
        binding.vgvChooseLanguage.setGridColumns(2)
        binding.vgvChooseLanguage.adapter = languageAdapter
        // The scroll waits 500 ms after the adapter is attached, giving the grid time to lay out
        // before it moves to the current language.
        binding.vgvChooseLanguage.postDelayed({
            scrollToSelectedLanguage(languageAdapter, list)
        }, 500)
    }

    /**
     * Shared handler for the refresh rows and the back button; each refresh records an analytics
     * event and then calls fetchData. For M3U logins, live TV and EPG both refresh as M3U.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.layoutRefreshLiveTv -> {
                if (appViewModel().isM3uLogin()) {
                    PurpleSDK.countly.recordEvent(PSEventName.REFRESH_DATA.name, PSLoginType.M3U.name)
                    fetchData(PSStreamType.M3U, isM3U = true)
                } else {
                    PurpleSDK.countly.recordEvent(
                        PSEventName.REFRESH_DATA.name, PSStreamType.LIVE.nm
                    )
                    fetchData(PSStreamType.LIVE)
                }
            }

            R.id.layoutRefreshEpg -> {
                if (appViewModel().isM3uLogin()) {
                    PurpleSDK.countly.recordEvent(PSEventName.REFRESH_DATA.name, PSLoginType.M3U.name)
                    fetchData(PSStreamType.EPG, isM3U = true)
                } else {
                    PurpleSDK.countly.recordEvent(
                        PSEventName.REFRESH_DATA.name, PSStreamType.EPG.nm
                    )
                    fetchData(PSStreamType.EPG)
                }
            }

            R.id.layoutRefreshMovie -> {
                PurpleSDK.countly.recordEvent(PSEventName.REFRESH_DATA.name, PSStreamType.VOD.nm)
                fetchData(PSStreamType.VOD)
            }

            R.id.layoutRefreshSeries -> {
                PurpleSDK.countly.recordEvent(
                    PSEventName.REFRESH_DATA.name, PSStreamType.SERIES.nm
                )
                fetchData(PSStreamType.SERIES)
            }

            R.id.layoutRefreshAll -> {
                PurpleSDK.countly.recordEvent(PSEventName.REFRESH_DATA.name, "ALL")
                fetchData(null)
            }

            R.id.imgSettingBack -> finish()
        }
    }

    /**
     * Order matters: the binding must exist before setRootView and any view access. Observers are
     * attached before setSettingAdapter so the VPN list result can be received, and the receiver
     * is created before it is registered.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SettingBinding.inflate(layoutInflater)
        setRootView(binding.root)
        // "isFrom" selects the setting type to open on start; without it, entryPoint stays -1 and
        // the first row is selected.
        intent?.also {
            if (it.hasExtra("isFrom")) {
                entryPoint = it.getIntExtra("isFrom", -1)
            }
            if (it.hasExtra("isFromDashboard")) {
                isFromDashboard = it.getBooleanExtra("isFromDashboard", false)
            }
        }
        // Scaled margins and sizes are applied only in mobile mode; other devices use the layout
        // as inflated.
        if (appViewModel().isMobileDevice()) {
            applyLayoutScaling()
        }
        initHeader()
        // The shared header is trimmed for this screen: only the back button stays visible, and
        // the settings button is hidden and made unfocusable so D-pad focus cannot land on it.
        binding.includeHeaderLayout.headerLeftContent.visibility = View.INVISIBLE
        binding.includeHeaderLayout.headerRightContent.visibility = View.INVISIBLE
        binding.includeHeaderLayout.imgSettingBack.visibility = View.VISIBLE
        binding.includeHeaderLayout.btnSetting.visibility = View.GONE
        binding.includeHeaderLayout.btnSetting.isFocusable = false
        setClickListeners()
        observeViewModel()
        setSettingAdapter()
        vpnStatusReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                handleVpnBroadcast(intent)
            }
        }
        // The receiver listens only for the app view model's VPN status action.
        // RECEIVER_NOT_EXPORTED means broadcasts from other apps are not delivered.
        ContextCompat.registerReceiver(
            this,
            vpnStatusReceiver,
            IntentFilter(appViewModel().getVpnStatusAction()),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Unregisters the receiver that onCreate registered, so the two calls stay paired one to one.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(vpnStatusReceiver)
    }

    /**
     * Custom D-pad routing. Each branch that handles a key returns the result of requestFocus, or
     * true; anything not handled falls through to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (event != null && event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                // Moving right walks the header from back to start, middle and end, then from the
                // setting list into the visible section's first control.
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (binding.includeHeaderLayout.imgSettingBack.hasFocus()) {
                        return binding.includeHeaderLayout.btnHeaderStart.requestFocus()
                    }
                    if (binding.includeHeaderLayout.btnHeaderStart.hasFocus()) {
                        return binding.includeHeaderLayout.btnHeaderMiddle.requestFocus()
                    }
                    if (binding.includeHeaderLayout.btnHeaderMiddle.hasFocus()) {
                        return binding.includeHeaderLayout.btnHeaderEnd.requestFocus()
                    }
                    if (binding.layoutRemoveAds.visibility == View.VISIBLE) {
                        if (binding.vgvSetting.hasFocus()) {
                            return binding.btnRemoveAds.requestFocus()
                        }
                    }
                    if (binding.layoutGeneralSetting.visibility == View.VISIBLE) {
                        if (binding.vgvSetting.hasFocus()) {
                            return binding.tabLayoutGeneralSetting.requestFocus()
                        }
                    }
                    // The parental category screen moves focus between its own columns itself.
                    if (binding.layoutParentalControl.visibility == View.VISIBLE) {
                        if (binding.layoutParentalControl.hasFocus()) {
                            val fg = getCurrentFragment()
                            if (fg is ParentalControl_CategoryFragment) {
                                return fg.moveFocusHorizontally(true)
                            }
                        }
                    }
                }

                // Moving left from the reset buttons, from the parental category's left edge, or
                // from any general-settings tab fragment returns focus to the setting list.
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (binding.btnStreamFormatReset.hasFocus()) {
                        return binding.vgvSetting.requestFocus()
                    }
                    if (binding.btnPlayerReset.hasFocus()) {
                        return binding.vgvSetting.requestFocus()
                    }
                    if (binding.layoutParentalControl.visibility == View.VISIBLE &&
                        binding.layoutParentalControl.hasFocus()
                    ) {
                        val fg = getCurrentFragment()
                        if (fg is ParentalControl_CategoryFragment) {
                            if (fg.isAtLeftEdge()) {
                                return binding.vgvSetting.requestFocus()
                            } else {
                                fg.moveFocusHorizontally(false)
                                return true
                            }
                        }
                    } else if (binding.layoutGeneralSetting.visibility == View.VISIBLE) {
                        if (binding.layoutGeneralSetting.hasFocus()) {
                            val fg = getCurrentFragment()
                            if (fg is GeneralSetting_AutoUpdateFragment ||
                                fg is GeneralSetting_CatchUpSettingFragment ||
                                fg is GeneralSetting_PlaybackSettingFragment ||
                                fg is GeneralSetting_OtherSettingFragment
                            ) {
                                return binding.vgvSetting.requestFocus()
                            }
                        }
                    }
                }

                // Moving down from the tab row gives focus to the current tab's first control. The
                // key is consumed even if currentFragment is not one of the four tab types.
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (binding.layoutGeneralSetting.visibility == View.VISIBLE) {
                        binding.includeHeaderLayout.btnSetting.isFocusable = false
                        if (binding.tabLayoutGeneralSetting.hasFocus()) {
                            val fg = getCurrentFragment()
                            when (fg) {
                                is GeneralSetting_AutoUpdateFragment -> {
                                    fg.requestFirstFocus()
                                }

                                is GeneralSetting_CatchUpSettingFragment -> {
                                    fg.requestFirstFocus()
                                }

                                is GeneralSetting_PlaybackSettingFragment -> {
                                    fg.requestFirstFocus()
                                }

                                is GeneralSetting_OtherSettingFragment -> {
                                    fg.requestFirstFocus()
                                }
                            }
                            return true
                        }
                    }
                }

                // From the first setting row (settingPosition 0, or -1 before any selection),
                // moving up goes to the back button, and from the back button to the header's
                // start button.
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (binding.vgvSetting.hasFocus() && settingPosition < 1) {
                        return binding.includeHeaderLayout.imgSettingBack.requestFocus()
                    } else if (binding.includeHeaderLayout.imgSettingBack.hasFocus()) {
                        return binding.includeHeaderLayout.btnHeaderStart.requestFocus()
                    }
                }

                // Back always finishes through the overridden finish(), so the language-change
                // notice is still sent.
                KeyEvent.KEYCODE_BACK -> {
                    finish()
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Unbinds only if onResume's bind succeeded, keeping each bind matched by exactly one unbind.
     */
    override fun onPause() {
        super.onPause()
        if (isServiceBound) {
            isServiceBound = false
            unbindService(vpnServiceConnection)
        }
    }

    /**
     * Restores the connected server as the selection, then binds to the VPN service; the bind
     * result decides whether onPause must unbind.
     */
    override fun onResume() {
        super.onResume()
        if (appViewModel().getConnectedVpn().country.isNotEmpty()) {
            selectedVpn = appViewModel().getConnectedVpn()
            PrefsManager.saveVpn(selectedVpn)
            binding.txtSelectedVpn.text = selectedVpn.country + " (" + selectedVpn.city + ")"
        }
        val intent = Intent(this, OpenVPNService::class.java)
        intent.action = "de.blinkt.openvpn.START_SERVICE"
        isServiceBound = bindService(intent, vpnServiceConnection, Context.BIND_AUTO_CREATE)
        // When the selected server looks connected, the check waits one second on the main thread
        // and runs again. If the tunnel has dropped by then, the stored server is cleared and the
        // button shows "connect".
        if (isSelectedVpnConnected()) {
            try {
                TimeUnit.SECONDS.sleep(1)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            if (!isSelectedVpnConnected()) {
                appViewModel().setConnectedVpn(VPN())
                PrefsManager.saveVpn(VPN())
                setVpnStatusText(resources.getString(R.string.connect))
                binding.txtVpnStatus.text = resources.getString(R.string.server_not_connected)
                return
            }
            setVpnStatusText(resources.getString(R.string.disconnect))
            binding.txtVpnStatus.text = resources.getString(R.string.state_connected)
            return
        }
        setVpnStatusText(resources.getString(R.string.connect))
        binding.txtVpnStatus.text = resources.getString(R.string.server_not_connected)
    }

    /**
     * Hides every section and then shows the requested one; a null argument leaves all sections
     * hidden. A new section must be added to this list, or it stays visible when the user switches
     * entries.
     */
    private fun showOnlySection(section: View?) {
        binding.layoutAccountInfo.visibility = View.GONE
        binding.layoutStreamFormat.visibility = View.GONE
        binding.layoutParentalControl.visibility = View.GONE
        binding.layoutDeviceType.visibility = View.GONE
        binding.layoutPlayerSelection.visibility = View.GONE
        binding.layoutExternalPlayer.visibility = View.GONE
        binding.layoutTimeFormat.visibility = View.GONE
        binding.layoutClearCache.visibility = View.GONE
        binding.layoutChangeLanguage.visibility = View.GONE
        binding.layoutPrivacyPolicy.visibility = View.GONE
        binding.layoutCheckUpdate.visibility = View.GONE
        binding.layoutFragmentContainer.visibility = View.GONE
        binding.layoutGeneralSetting.visibility = View.GONE
        binding.layoutRefreshData.visibility = View.GONE
        binding.layoutRemoveAds.visibility = View.GONE
        binding.layoutUserConsent.visibility = View.GONE
        binding.layoutVpn.visibility = View.GONE
        section?.visibility = View.VISIBLE
    }

    /**
     * These views route to onClick; the other sections set their own lambdas when they are opened.
     */
    private fun setClickListeners() {
        binding.layoutRefreshLiveTv.setOnClickListener(this)
        binding.layoutRefreshEpg.setOnClickListener(this)
        binding.layoutRefreshMovie.setOnClickListener(this)
        binding.layoutRefreshSeries.setOnClickListener(this)
        binding.layoutRefreshAll.setOnClickListener(this)
        binding.includeHeaderLayout.imgSettingBack.setOnClickListener(this)
    }

    /**
     * Sizes are passed through the scale helpers from the extensions package, so mobile layouts
     * follow the screen size.
     */
    private fun applyLayoutScaling() {
        val sectionLayoutParams =
            binding.vgvSetting.layoutParams as ViewGroup.MarginLayoutParams
        sectionLayoutParams.marginStart = scaleWidth(30)
        sectionLayoutParams.marginEnd = scaleWidth(25)
        sectionLayoutParams.bottomMargin = scaleHeight(25)
        binding.vgvSetting.setPadding(0, scaleHeight(120), 0, 0)

        binding.txtSettingTitle.setScaledHeight(100)
        binding.txtSettingTitle.setScaledTextSize(17)
        binding.layoutRight.setCornerRadius(30)
        binding.radio24H.setSize(54)
        binding.radio12H.setSize(54)
        binding.txt24H.setScaledTextSize(12)
        binding.txt12H.setScaledTextSize(12)
        binding.radioTv.setSize(54)
        binding.radioMobile.setSize(54)
        binding.txtTv.setScaledTextSize(12)
        binding.txtMobile.setScaledTextSize(12)
        binding.txtDeviceTypeTitle.setScaledTextSize(15)
    }

    /**
     * All observers are tied to this activity's lifecycle, so they stop delivering once it is
     * destroyed.
     */
    private fun observeViewModel() {
        settingViewModel.getFinishActivity().observe(this)
        {
            if (it != null) {
                if (it) {
                    finish()
                }
            }
        }

        // State codes pick the parental screen: 0 set password, 1 enter password, 2 change
        // password, 3 categories, 4 options. An unknown code keeps the previous fragment and shows
        // it again.
        settingViewModel.getParentalControlState().observe(this) { state ->
            when (state) {
                3 -> {
                    currentFragment = ParentalControl_CategoryFragment.newInstance()
                }

                2 -> {
                    currentFragment = ParentalControl_ChangePasswordFragment.newInstance()
                }

                1 -> {
                    currentFragment = ParentalControl_PasswordFragment.newInstance()
                }

                4 -> {
                    currentFragment = ParentalControl_SelectOptionFragment.newInstance()
                }

                0 -> {
                    currentFragment = ParentalControl_SetPasswordFragment.newInstance()
                }

                else -> {}
            }
            currentFragment?.let { fragment ->
                replaceFragment(fragment, R.id.layoutParentalControl)
            }
        }

        // Only records that a change happened; the notification is sent when the screen finishes.
        settingViewModel.getLanguageChanged().observe(this) {
            notifyOnFinish = true
        }

        settingViewModel.getVpnList().observe(this) {
            onVpnListResult(it)
        }
    }

    /**
     * Hides the progress that the VPN entry started, then handles the result.
     */
    private fun onVpnListResult(result: Any?) {
        hideProgress()
        onVpnListLoaded(result)
    }

    /**
     * Only an ArrayList counts as success; anything else, including null, shows the not-found
     * toast. Items that are not VPN are dropped.
     */
    private fun onVpnListLoaded(result: Any?) {
        when (result) {
            is ArrayList<*> -> {
                if (result.isEmpty()) {
                    showToast(resources.getString(R.string.something_went_wrong_could_not_find_vpn))
                    return
                }
                binding.layoutVpn.visibility = View.VISIBLE
                val vpnList = arrayListOf<VPN>()
                result.forEach { item ->
                    if (item is VPN)
                        vpnList.add(item)
                }
                // An already connected server takes priority over the first list entry, so
                // reopening the section shows the live connection.
                if (appViewModel().getConnectedVpn().country.isNotEmpty()) {
                    selectedVpn = appViewModel().getConnectedVpn()
                    PrefsManager.saveVpn(selectedVpn)
                    binding.txtSelectedVpn.text = selectedVpn.country + " (" + selectedVpn.city + ")"
                } else {
                    if (vpnList.isNotEmpty()) {
                        selectedVpn = vpnList[0]
                        binding.txtSelectedVpn.text = selectedVpn.country + " (" + selectedVpn.city + ")"
                    }
                }
                // Restores the stored mode: 1 default, 2 manual, anything else neither. With
                // neither selected, onVpnConnectClick refuses to connect.
                when (PrefsManager.readInt(PrefKey.KEY_VPN_MODE)) {
                    1 -> {
                        binding.layoutVpnModeDefault.isSelected = true
                        binding.layoutVpnModeManual.isSelected = false
                    }

                    2 -> {
                        binding.layoutVpnModeDefault.isSelected = false
                        binding.layoutVpnModeManual.isSelected = true
                    }

                    else -> {
                        binding.layoutVpnModeDefault.isSelected = false
                        binding.layoutVpnModeManual.isSelected = false
                    }
                }
                binding.btnVpnAutoConnect.isSelected = PrefsManager.readBoolean(PrefKey.KEY_VPN_AUTO_CONNECT)
                // The click listener captures this load's filtered vpnList, so the popup always
                // offers the latest list.
                binding.txtSelectedVpn.setOnClickListener {
                    onVpnLocationClick(vpnList, it)
                }
                binding.layoutVpnModeDefault.setOnClickListener {
                    onVpnModeDefaultClick(it)
                }

                binding.layoutVpnModeManual.setOnClickListener {
                    showVpnDialog(it)
                }
                binding.btnVpnAutoConnect.setOnClickListener {
                    onVpnAutoConnectClick(it)
                }
                binding.btnVpnConnect.setOnClickListener {
                    onVpnConnectClick(it)
                }
            }

            else -> {
                showToast(resources.getString(R.string.something_went_wrong_could_not_find_vpn))
            }
        }
    }


    /**
     * Each field shows its stored value or a default. Live-TV stream format defaults to "ts", and
     * catch-up defaults to "on" on mobile and "off" elsewhere. All the fields and the reset button
     * share onStreamFormatClick.
     */
    private fun setupPlayerSettingsViews() {
        binding.edtStreamFormatLiveTv.text = PrefsManager.getString(
            PrefKey.KEY_SETTINGS_STREAM_FORMAT_FOR_LIVE_TV, "ts"
        )
        binding.edtPlayerLiveTv.text = PrefsManager.getString(
            PrefKey.KEY_SETTINGS_PLAYER_FOR_LIVE_TV, AppConstants.getPlayerDefault()
        )
        binding.edtPlayerMovies.text = PrefsManager.getString(
            PrefKey.KEY_SETTINGS_PLAYER_FOR_MOVIE, AppConstants.getPlayerDefault()
        )
        binding.edtPlayerSeries.text = PrefsManager.getString(
            PrefKey.KEY_SETTINGS_PLAYER_FOR_SERIES, AppConstants.getPlayerDefault()
        )
        binding.edtPlayerTVGuide.text = PrefsManager.getString(
            PrefKey.KEY_SETTINGS_PLAYER_FOR_EPG, AppConstants.getPlayerDefault()
        )
        binding.edtPlayerCatchUp.text = PrefsManager.getString(
            PrefKey.KEY_SETTINGS_PLAYER_FOR_CATCHUP, if (appViewModel().isMobileDevice()) {
                AppConstants.getCatchUpOn()
            } else {
                AppConstants.getCatchUpOff()
            }
        )
        binding.edtPlayerCloud.text = PrefsManager.getString(
            PrefKey.KEY_SETTINGS_PLAYER_FOR_CLOUDSHIFT, AppConstants.getPlayerDefault()
        )
        binding.edtStreamFormatLiveTv.setOnClickListener { onStreamFormatClick(it) }
        binding.edtPlayerLiveTv.setOnClickListener { onStreamFormatClick(it) }
        binding.edtPlayerMovies.setOnClickListener { onStreamFormatClick(it) }
        binding.edtPlayerSeries.setOnClickListener { onStreamFormatClick(it) }
        binding.edtPlayerTVGuide.setOnClickListener { onStreamFormatClick(it) }
        binding.edtPlayerCloud.setOnClickListener { onStreamFormatClick(it) }
        binding.edtPlayerCatchUp.setOnClickListener { onStreamFormatClick(it) }
        binding.btnPlayerReset.setOnClickListener { onStreamFormatClick(it) }
    }

    /**
     * Field taps open the picker, and reset writes the same defaults that setupPlayerSettingsViews
     * uses, then mirrors them on screen without reopening the section.
     */
    private val onStreamFormatClick: (View) -> Unit = { view ->
        when (view.id) {
            R.id.edtStreamFormatLiveTv,
            R.id.edtPlayerLiveTv,
            R.id.edtPlayerMovies,
            R.id.edtPlayerSeries,
            R.id.edtPlayerTVGuide,
            R.id.edtPlayerCloud,
            R.id.edtPlayerCatchUp -> {
                showStreamFormatPopup(view)
            }

            R.id.btnPlayerReset -> {
                PrefsManager.putValue(PrefKey.KEY_SETTINGS_STREAM_FORMAT_FOR_LIVE_TV, "ts")
                PrefsManager.putValue(PrefKey.KEY_SETTINGS_PLAYER_FOR_LIVE_TV, AppConstants.getPlayerDefault())
                PrefsManager.putValue(PrefKey.KEY_SETTINGS_PLAYER_FOR_MOVIE, AppConstants.getPlayerDefault())
                PrefsManager.putValue(PrefKey.KEY_SETTINGS_PLAYER_FOR_SERIES, AppConstants.getPlayerDefault())
                PrefsManager.putValue(PrefKey.KEY_SETTINGS_PLAYER_FOR_EPG, AppConstants.getPlayerDefault())
                PrefsManager.putValue(
                    PrefKey.KEY_SETTINGS_PLAYER_FOR_CATCHUP, if (appViewModel().isMobileDevice()) {
                        AppConstants.getCatchUpOn()
                    } else {
                        AppConstants.getCatchUpOff()
                    }
                )
                PrefsManager.putValue(
                    PrefKey.KEY_SETTINGS_PLAYER_FOR_CLOUDSHIFT, AppConstants.getPlayerDefault()
                )
                binding.edtStreamFormatLiveTv.text = "ts"
                binding.edtPlayerLiveTv.text = AppConstants.getPlayerDefault()
                binding.edtPlayerMovies.text = AppConstants.getPlayerDefault()
                binding.edtPlayerSeries.text = AppConstants.getPlayerDefault()
                binding.edtPlayerTVGuide.text = AppConstants.getPlayerDefault()
                binding.edtPlayerCloud.text = AppConstants.getPlayerDefault()
                binding.edtPlayerCatchUp.text = if (appViewModel().isMobileDevice()) {
                    AppConstants.getCatchUpOn()
                } else {
                    AppConstants.getCatchUpOff()
                }
            }
        }
    }

    /**
     * A stored format counts as 24-hour if it contains the 24H pattern, and 24H is also the
     * default when nothing is stored; any other value highlights 12H.
     */
    private fun setupTimeFormat() {
        updateTimeZoneText()
        if (PrefsManager.getString(PrefKey.KEY_SETTINGS_TIME_FORMAT, AppConstants.getTimeFormat24H()).contains(
                AppConstants.getTimeFormat24H()
            )
        ) {
            binding.layout24H.isSelected = true
            binding.layout12H.isSelected = false
        } else {
            binding.layout24H.isSelected = false
            binding.layout12H.isSelected = true
        }
        binding.btnTimeFormatReset.setOnClickListener { onTimeFormat12HClick(it) }
        binding.layout12H.setOnClickListener { onTimeFormat12HClick(it) }
        binding.layout24H.setOnClickListener { onTimeFormat24HClick(it) }
        binding.selectedTimeZone.setOnClickListener { onTimeZoneClick(it) }
        binding.btnTimeZoneReset.setOnClickListener { onTimeZoneResetClick(it) }
        binding.btnTimeZoneSave.setOnClickListener { onTimeZoneSaveClick(it) }
    }

    /**
     * Shows the entry whose ID equals the stored zone. If no entry matches, the text is left as it
     * was.
     */
    private fun updateTimeZoneText() {
        if (timeZoneList.isNotEmpty()) {
            for (i in 0..timeZoneList.size - 1) {
                if (timeZoneList[i].gmtName == PrefsManager.getString(
                        PrefKey.KEY_SETTINGS_TIME_ZONE,
                        AppConstants.getDefaultTimeZone()
                    )
                ) {
                    binding.selectedTimeZone.text = timeZoneList[i].gmtName + "-" + timeZoneList[i].gmttime
                }
            }
        }
    }


    /**
     * Titles come from the adapter by position, so they follow the order in which fragments were
     * added.
     */
    private fun setTabTitle(
        viewPagerAdapter: ViewPagerAdapter, tab: TabLayout.Tab, position: Int
    ) {
        tab.text = viewPagerAdapter.getTitle(position)
    }

    /**
     * Scrolls only when the adapter reports a selection (not -1) within the list's bounds.
     */
    private fun scrollToSelectedLanguage(
        languageAdapter: LanguageAdapter, languageList: ArrayList<LanguageModel>
    ) {
        if (languageAdapter.getSelectedPosition() != -1 &&
            languageList.size > languageAdapter.getSelectedPosition()
        ) {
            binding.vgvChooseLanguage.smoothScrollToPosition(languageAdapter.getSelectedPosition())
        }
    }

    /**
     * The popup is dismissed before anything else, so the close entry only closes it. Any other
     * pick is shown on the tapped field and stored under the key that belongs to that field.
     */
    private fun onStreamFormatPicked(options: ArrayList<String>, view: View, item: String) {
        popupWindow?.dismiss()
        // the last option only closes the popup
        if (item == options.last()) return
        (view as TextView).text = item
        when (view.id) {
            R.id.edtStreamFormatLiveTv ->
                PrefsManager.putValue(PrefKey.KEY_SETTINGS_STREAM_FORMAT_FOR_LIVE_TV, item)

            R.id.edtPlayerLiveTv ->
                PrefsManager.putValue(PrefKey.KEY_SETTINGS_PLAYER_FOR_LIVE_TV, item)

            R.id.edtPlayerMovies ->
                PrefsManager.putValue(PrefKey.KEY_SETTINGS_PLAYER_FOR_MOVIE, item)

            R.id.edtPlayerSeries ->
                PrefsManager.putValue(PrefKey.KEY_SETTINGS_PLAYER_FOR_SERIES, item)

            R.id.edtPlayerTVGuide ->
                PrefsManager.putValue(PrefKey.KEY_SETTINGS_PLAYER_FOR_EPG, item)

            R.id.edtPlayerCloud ->
                PrefsManager.putValue(PrefKey.KEY_SETTINGS_PLAYER_FOR_CLOUDSHIFT, item)

            R.id.edtPlayerCatchUp ->
                PrefsManager.putValue(PrefKey.KEY_SETTINGS_PLAYER_FOR_CATCHUP, item)
        }
    }

    /**
     * Returns whatever fragment was last recorded; it may differ from the fragment on screen if a
     * transaction has not finished yet.
     */
    private fun getCurrentFragment(): Fragment? {
        return currentFragment
    }
}
