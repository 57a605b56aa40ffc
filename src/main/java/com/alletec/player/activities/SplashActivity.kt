/*
 * Runs app startup behind the splash screen. It plays an intro video or the onboarding screen,
 * then has SplashViewModel load the remote config. Next it may bring up an OpenVPN tunnel, shows a
 * first-run terms panel or runs a version/update check, and finally opens login, code login,
 * playlists, live streams or the dashboard before finishing itself. Control runs onCreate →
 * setupIntroVideo → continueToApp → configResult observer → connectVpnIfNeeded → continueStartup →
 * checkAppVersion → showLoaderThenRoute → a route method. The VPN path comes back to
 * continueStartup through the consent result or the status broadcast receiver. State is shared
 * through appState() and PrefsManager, and the launchStarted, privacyOpened and paused flags tell
 * onResume whether to start the flow.
 */
package com.alletec.player.activities

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.text.HtmlCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope

import analytics.recordEvent

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.purple.purplesdk.sdkcore.PurpleSDK
import com.purple.purplesdk.sdkmodels.ConfigModel
import com.purple.purplesdk.sdkmodels.PSError
import com.purple.purplesdk.sdknums.PSLoginType
import com.purple.purplesdk.sdknums.PSPlaylistType
import com.purple.purplesdk.sdknums.PSStreamType
import com.alletec.player.common.ApkDownloader
import com.alletec.player.common.UpdateDownloadDialog
import com.alletec.player.dialogs.AppDialog
import com.alletec.player.utils.FileUtils
import com.alletec.player.utils.Logger
import com.alletec.player.utils.PrefsManager
import com.alletec.player.utils.syncAppState
import com.alletec.player.utils_base.BaseActivity
import com.alletec.player.viewmodels.SplashViewModel
import com.zuapp.zuplay.oficial.R

import constants.FlavorConfig
import common.PrefKey

import databinding.ActivitySplashBinding

import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.VpnStatus

import extensions.isEmptyValue
import extensions.setScaledTextSize
import extensions.showToast
import extensions.showToastRes
import extensions.startCodeLoginScreen
import extensions.startDashboard
import extensions.startLoginScreen
import extensions.startPlaylistsScreen
import extensions.startStreamScreen
import extensions.toHeightPx
import extensions.toWidthPx

import io.nn.neunative.Neupop

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.androidx.viewmodel.ext.android.viewModel

import vpn.connectOpenVpn

/**
 * Splash screen entry activity.
 */
class SplashActivity : BaseActivity() {
    private var requestCode = 121
    private lateinit var binding: ActivitySplashBinding
    /**
     * Set to true by continueToApp. onResume checks it so that a later resume does not start
     * config loading a second time.
     */
    private var launchStarted = false
    /**
     * Set when the user taps the terms text to open the policy externally. Coming back from that
     * browser must not count as a resumed launch in onResume, because the agreement panel is still
     * waiting for input.
     */
    private var privacyOpened = false
    /**
     * Set in onPause and never cleared in this class. onResume uses it to tell the very first
     * resume apart from a return to this screen, for example after onboarding or after the app was
     * sent to the background.
     */
    private var paused = false
    private val viewModel: SplashViewModel by viewModel()

    /**
     * Registered in onCreate and unregistered in onDestroy. It stays null when onCreate returns
     * early, so onDestroy skips the unregister in that case.
     */
    private var vpnStatusReceiver: BroadcastReceiver? = null

    private var updateDownloadDialog: UpdateDownloadDialog? = null
    private var apkDownloader: ApkDownloader? = null
    /**
     * Result registrations are made at construction because they must exist before the activity
     * reaches STARTED. Only RESULT_OK starts the notification service. Startup itself resumes
     * through onResume, because launching onboarding paused this activity.
     */
    private var onboardingLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) {
            startNotificationService()
        }
    }

    /**
     * Holds the downloaded OpenVPN profile text. readVpnConfigFromUrl rebuilds it on an IO thread,
     * and connectVpnWithCredentials reads it on the main thread after the download finishes. It is
     * left empty when the server does not answer 200.
     */
    var vpnConfig: String = ""

    /**
     * Result of the system VPN consent dialog. If the user grants it, the profile for the saved
     * server is downloaded. If the user refuses, startup continues without a VPN.
     */
    private val vpnConfigLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) {
            loadVpnConfigFile(appState().vpnServer().url)
        } else {
            continueStartup()
        }
    }

    /**
     * VpnService.prepare returns null when this app already holds VPN consent, so the profile
     * download starts at once. Otherwise the consent intent is launched. If no activity can handle
     * that intent, the error is logged and startup continues without a VPN.
     */
    private fun requestVpnPermission() {
        binding.txtVpnConnectMsg.isVisible = true
        val vpnIntent = VpnService.prepare(this)
        if (vpnIntent != null) {
            VpnStatus.updateStateString(
                "USER_VPN_PERMISSION",
                "",
                R.string.state_user_vpn_permission,
                ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT
            )
            try {
                vpnConfigLauncher.launch(vpnIntent)
            } catch (e: ActivityNotFoundException) {
                VpnStatus.logError(R.string.no_vpn_support_image)
                continueStartup()
            }
        } else {
            loadVpnConfigFile(appState().vpnServer().url)
        }
    }

    /**
     * Auto-connect needs both the remote config flag is_vpn_on and the user preference
     * KEY_VPN_AUTO_CONNECT. A saved server with an empty country counts as having no server. Every
     * branch reaches continueStartup, either directly or after a VPN attempt.
     */
    private fun connectVpnIfNeeded() {
        if (appState().config().is_vpn_on && PrefsManager.getBoolean(PrefKey.KEY_VPN_AUTO_CONNECT)) {
            appState().updateVpnServer(PrefsManager.getSavedVpnServer())
            if (appState().vpnServer().country.isNotEmpty()) {
                requestVpnPermission()
            } else {
                continueStartup()
            }
        } else {
            continueStartup()
        }
    }

    /**
     * This is where startup resumes after VPN handling. Non-default flavors reload the splash
     * images, since the config is now present, and run the version check after 2000 ms. The
     * default flavor shows the agreement panel on first launch (KEY_USER_FIRST_TIME defaults to
     * true) and otherwise runs the same delayed version check.
     */
    private fun continueStartup() {
        binding.txtVpnConnectMsg.isVisible = false
        if (!FlavorConfig.isDefaultFlavor()) {
            loadSplashImages()
            checkAppVersion(2000)
        } else if (PrefsManager.getBoolean(PrefKey.KEY_USER_FIRST_TIME, true)) {
            showAgreeScreen()
        } else {
            checkAppVersion(2000)
        }
    }

    /**
     * With no stored username the login screen opens. Otherwise the CurrentDate marker is written
     * before the reload starts. For example, a stored 0 becomes 6, the connection is
     * force-reloaded through connect(), and its result arrives in the connectionResult observer.
     * On the next launch 6 is read back and the route goes directly to playlists.
     */
    private fun continueWithPlaylist() {
        if (appState().connectionInfo().username.isNullOrEmpty()) {
            binding.splashLoader.isVisible = false
            startLoginScreen(false, false)
            closeSplash()
        } else if (6 != PrefsManager.getInt(PrefKey.CurrentDate)) {
            // Reload the connection once while the stored marker is not 6
            PrefsManager.put(PrefKey.CurrentDate, 6)
            binding.splashLoader.isVisible = true
            appState().setForceReload(true)
            getSplashViewModel().connect()
        } else {
            routeToPlaylistDirect()
        }
    }

    private fun closeSplash() {
        finish()
    }

    fun getSplashViewModel(): SplashViewModel = viewModel

    /**
     * Called from onCreate and again from continueStartup, so the second call can use the freshly
     * loaded config. Images load only when app_img is true and the URL is non-empty. The back
     * image is only preloaded into Glide's cache with DiskCacheStrategy.ALL, so later screens can
     * show it without fetching it again.
     */
    private fun loadSplashImages() {
        if (!FlavorConfig.isDefaultFlavor()) {
            Logger.debug("CustomBaseView", "set flavor res from splash app_logo="+appState().config().app_img)
            if (appState().config().app_img) {
                if (!appState().config().app_logo.isEmptyValue()) {
                    Glide.with(this).load(appState().config().app_logo)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).transition(DrawableTransitionOptions.withCrossFade(500)).into(binding.imgAppLogo)
                }
                if (!appState().config().splash_image.isEmptyValue()) {
                    Glide.with(this).load(appState().config().splash_image).diskCacheStrategy(DiskCacheStrategy.ALL).transition(DrawableTransitionOptions.withCrossFade(500)).into(binding.imgSplash)
                }
                if (!appState().config().back_image.isEmptyValue()) {
                    Glide.with(this).load(appState().config().back_image).diskCacheStrategy(DiskCacheStrategy.ALL).preload()
                }
            }
        }
    }

    /**
     * The dialog's close callback decides what happens next. A forced update runs checkAppVersion
     * again, so the user cannot get past it. Otherwise routing continues.
     */
    private fun showNoticeDialog(message: String) {
        updateDownloadDialog = UpdateDownloadDialog(this, message, false, null, 0, {
            if (appState().config().version_force_update) {
                checkAppVersion()
            } else {
                showLoaderThenRoute(9)
            }
        }, false)
    }

    /**
     * This is a blocking network read and must run off the main thread. loadVpnConfigFile calls it
     * on Dispatchers.IO. Each line is appended followed by " \n". On a non-200 response vpnConfig
     * stays empty, and on an IOException it keeps whatever text was read before the failure.
     */
    private fun readVpnConfigFromUrl(vpnUrl:String) {
        vpnConfig = ""
        try {
            val url = URL(vpnUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.connect()

            // Check for HTTP response code
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = BufferedInputStream(connection.inputStream, 8192)
                val buffReader = BufferedReader(InputStreamReader(inputStream))
                var line: String? = ""
                buffReader.use {
                    // also assigns the line that was read and the same expression tests it for
                    // null, so the loop ends at end of stream.
                    while (buffReader.readLine().also { line = it } != null) {
                        vpnConfig += line + " \n"
                    }
                }
            }
            connection.disconnect()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Hides the agreement panel and loader, then plays the bundled intro video. When it completes
     * or fails, the flow goes to continueToApp if a device type and a default language were both
     * chosen, and to onboarding otherwise. Non-default flavors play the video only when
     * show_intro_video is set in the config and otherwise decide right away. The error listener
     * returns false, so it does not claim the error as handled.
     */
    private fun setupIntroVideo() {
        binding.grpIAgree.isVisible = false
        binding.splashLoader.isVisible = false
        if (!FlavorConfig.isDefaultFlavor()) {
            if (appState().config().show_intro_video) {
                binding.videoView.isVisible = true
                val video =
                    Uri.parse("android.resource://" + packageName + "/" + R.raw.intro_video)
                binding.videoView.setVideoURI(video)
                binding.videoView.start()
                binding.videoView.setOnCompletionListener {
                    binding.splashLoader.isVisible = true
                    if (PrefsManager.getString(
                            PrefKey.KEY_DEVICE_TYPE
                        ).isNotEmpty() && PrefsManager.getBoolean(
                            PrefKey.KEY_USER_SELECT_DEFAULT_LANGUAGE
                        )
                    ) {
                        continueToApp()
                    } else {
                        routeToOnboardingDelayed()
                    }
                }
                binding.videoView.setOnErrorListener { _, _, _ ->
                    binding.splashLoader.isVisible = true
                    if (PrefsManager.getString(
                            PrefKey.KEY_DEVICE_TYPE
                        ).isNotEmpty() && PrefsManager.getBoolean(
                            PrefKey.KEY_USER_SELECT_DEFAULT_LANGUAGE
                        )
                    ) {
                        continueToApp()
                    } else {
                        routeToOnboardingDelayed(1000)
                    }
                    false
                }
            } else {
                binding.videoView.isVisible = false
                if (PrefsManager.getString(
                        PrefKey.KEY_DEVICE_TYPE
                    ).isNotEmpty() && PrefsManager.getBoolean(
                        PrefKey.KEY_USER_SELECT_DEFAULT_LANGUAGE
                    )
                ) {
                    continueToApp()
                } else {
                    routeToOnboardingDelayed(1000)
                }
            }
        } else {
            binding.videoView.isVisible = true
            val video = Uri.parse("android.resource://" + packageName + "/" + R.raw.intro_video)
            binding.videoView.setVideoURI(video)
            binding.videoView.start()
            binding.videoView.setOnCompletionListener {
                binding.splashLoader.isVisible = true
                if (PrefsManager.getString(
                        PrefKey.KEY_DEVICE_TYPE
                    ).isNotEmpty() && PrefsManager.getBoolean(
                        PrefKey.KEY_USER_SELECT_DEFAULT_LANGUAGE
                    )
                ) {
                    continueToApp()
                } else {
                    routeToOnboardingDelayed()
                }
            }
            binding.videoView.setOnErrorListener { _, _, _ ->
                binding.splashLoader.isVisible = true
                if (PrefsManager.getString(
                        PrefKey.KEY_DEVICE_TYPE
                    ).isNotEmpty() && PrefsManager.getBoolean(
                        PrefKey.KEY_USER_SELECT_DEFAULT_LANGUAGE
                    )
                ) {
                    continueToApp()
                } else {
                    routeToOnboardingDelayed()
                }
                false
            }
        }
    }

    /**
     * Called only from continueToApp. The observers are tied to this activity's lifecycle. A
     * connection PSError shows a toast chosen by error code (1, 2 and 4 have their own messages,
     * any other code gets the generic one) and then opens the playlists screen. Any other
     * connection result routes directly.
     */
    private fun observeViewModel() {
        getSplashViewModel().connectionResult().observe(this) {
            if (it is PSError) {
                it.t?.printStackTrace()
                when (it.errorCode) {
                    1 -> showToastRes(R.string.something_went_wrong_toast)
                    2 -> showToastRes(R.string.internal_server_error)
                    4 -> showToastRes(R.string.error_account_no_longer_active)
                    else -> showToastRes(R.string.something_went_wrong_toast)
                }
                startPlaylistsScreen(false)
                closeSplash()
            } else {
                routeToPlaylistDirect()
            }
        }
        // A ConfigModel is stored and starts the VPN and startup chain synchronously. Any other
        // value shows an alert whose OK button closes the splash. An exception thrown anywhere in
        // that chain is printed and swallowed, which leaves the splash on screen.
        getSplashViewModel().configResult().observe(this) {
            try {
                if (it is ConfigModel) {
                    appState().updateConfig(it)
                    connectVpnIfNeeded()
                } else {
                    binding.splashLoader.isVisible = false
                    AppDialog.Builder().setTitle(resources.getString(R.string.alert)).setMessage(resources.getString(R.string.something_went_wrong)).setPositiveButton(resources.getString(R.string.ok)) { closeSplash() }.show(this)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * On TV the header, skip button and terms margins are rescaled with toHeightPx and toWidthPx,
     * and the title text is scaled. The agree button stays disabled and unfocusable until the
     * checkbox is ticked, so D-pad focus cannot land on it early. Agreeing records an analytics
     * event, clears KEY_USER_FIRST_TIME so later launches skip this panel, and runs the version
     * check with no delay.
     */
    private fun showAgreeScreen() {
        if (appState().isTv()) {
            val headerParams = binding.layoutHeader.layoutParams as ViewGroup.MarginLayoutParams
            headerParams.height = 140.toHeightPx()
            headerParams.marginStart = 30.toWidthPx()
            headerParams.topMargin = 0
            binding.layoutHeader.layoutParams = headerParams
            val skipParams = binding.btnSkip.layoutParams as ViewGroup.MarginLayoutParams
            skipParams.bottomMargin = 90.toHeightPx()
            binding.btnSkip.layoutParams = skipParams
            val termsParams = binding.txtAgreeTerms.layoutParams as ViewGroup.MarginLayoutParams
            termsParams.marginStart = 0
            binding.txtAgreeTerms.layoutParams = termsParams
            binding.txtHeaderLayoutTitle.setScaledTextSize(15)
        }
        binding.splashLoader.isVisible = false
        binding.grpIAgree.isVisible = true
        // Both anchors point at web_privacy_policy.
        val styledText = HtmlCompat.fromHtml("I agree to the <a href=" + appState().config().web_privacy_policy + "><b>Terms of Service</b></a> and <a href=" + appState().config().web_privacy_policy + "><b>Privacy Policy</b></a>", HtmlCompat.FROM_HTML_MODE_LEGACY)
        binding.txtAgreeTerms.text = styledText
        binding.txtAgreeTerms.linksClickable = true
        binding.btnAgreeRow.requestFocus()
        binding.btnAgree.isEnabled = false
        binding.btnAgree.isFocusable = false
        binding.txtAgreeTerms.setOnClickListener {
            privacyOpened = true
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(appState().config().web_privacy_policy)
            startActivity(intent)
        }
        setupLegalText(binding.txtLegalMsg)
        binding.chkAgree.setOnCheckedChangeListener { _, isChecked ->
            binding.btnAgree.isEnabled = isChecked
            binding.btnAgree.isFocusable = isChecked
        }
        binding.btnAgree.setOnClickListener {
            PurpleSDK.countly.recordEvent("User")
            PrefsManager.put(
                PrefKey.KEY_USER_FIRST_TIME,
                false
            )
            binding.splashLoader.isVisible = true
            binding.grpIAgree.isVisible = false
            checkAppVersion()
        }
        // The row forwards its clicks to the checkbox, which makes the whole row a target for a
        // remote control.
        binding.btnAgreeRow.setOnClickListener { binding.chkAgree.performClick() }
        // Skipping closes the splash without storing agreement, so the panel appears again on the
        // next launch.
        binding.btnSkip.setOnClickListener { closeSplash() }
    }

    private fun onUpdateSkipped() {
        // Nothing to do when both update links are set
    }

    /**
     * The download runs on the IO dispatcher. The connect step then switches back to Main because
     * it shows toasts and starts the VPN. lifecycleScope cancels the coroutine if the activity is
     * destroyed first.
     */
    private fun loadVpnConfigFile(vpnUrl: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            readVpnConfigFromUrl(vpnUrl)
            withContext(Dispatchers.Main) {
                connectVpnWithCredentials()
            }
        }
    }

    /**
     * Posts the routing decision to the main looper after delay ms. KEY_IS_LAUNCH_PLAYLIST always
     * sends the user to the playlists screen. With no SDK connection the route goes by code mode.
     * Otherwise the route depends on loginType: device-code logins continue through the playlist
     * path for XSTREAM or reconnect through the view model for M3U, an M3U login opens live
     * streams, and XSTREAM or code logins continue through the playlist path.
     */
    private fun showLoaderThenRoute(step: Int, delay: Long = 0) {
        binding.splashLoader.isVisible = true
        Handler(Looper.getMainLooper()).postDelayed({
            if (PrefsManager.getBoolean(PrefKey.KEY_IS_LAUNCH_PLAYLIST, false)) {
                startPlaylistsScreen(false)
                closeSplash()
            } else {
                val connection = PurpleSDK.connection
                if (connection == null) {
                    binding.splashLoader.isVisible = false
                    routeByCodeMode()
                } else {
                    appState().updateConnection(connection)
                    when (connection.loginType) {
                        PSLoginType.QR_CODE, PSLoginType.MAC_KEY, PSLoginType.ACTIVATE_DEVICE, PSLoginType.USER_ID_PIN -> {
                            binding.splashLoader.isVisible = false
                            if (appState().connectionInfo().playlistType == PSPlaylistType.XSTREAM) {
                                continueWithPlaylist()
                            } else if (appState().connectionInfo().playlistType == PSPlaylistType.M3U) {
                                getSplashViewModel().connect()
                            }
                        }

                        PSLoginType.M3U -> {
                            startStreamScreen(PSStreamType.LIVE)
                            closeSplash()
                        }

                        PSLoginType.XSTREAM, PSLoginType.CODELOGIN, PSLoginType.LOGIN_WITH_CODE -> {
                            continueWithPlaylist()
                        }

                        else -> {
                            binding.splashLoader.isVisible = false
                            routeByCodeMode()
                            closeSplash()
                        }
                    }
                }
            }
        }, delay)
    }

    /**
     * Returns without routing when the SDK holds no connection. opensLiveDirectly chooses between
     * the live stream screen and the dashboard. Exceptions are printed and the splash stays open.
     */
    private fun routeToPlaylistDirect() {
        try {
            val connection = PurpleSDK.connection ?: return
            appState().updateConnection(connection)
            binding.splashLoader.isVisible = false
            if (appState().opensLiveDirectly()) {
                startStreamScreen(PSStreamType.LIVE)
            } else {
                startDashboard(true)
            }
            closeSplash()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * The first true flag wins, in the order universal, macKey, activateDevice, loginCode, and
     * otherwise step 3. For example, with both macKey and loginCode set, code login opens with
     * step 5. The splash always finishes afterwards.
     */
    private fun routeByCodeMode() {
        val codeMode = PurpleSDK.codeModeConfigurations
        Logger.log("code mode data="+codeMode)
        when {
            codeMode.universal -> {
                startLoginScreen(false, true)
            }

            codeMode.macKey -> openCodeLogin(5)
            codeMode.activateDevice -> openCodeLogin(8)
            codeMode.loginCode -> openCodeLogin(9)
            else -> openCodeLogin(3)
        }
        closeSplash()
    }

    /**
     * The step value and the "splash" source tag are passed unchanged to the code login screen.
     */
    private fun openCodeLogin(step: Int) {
        startCodeLoginScreen(false, false, step, "splash")
    }

    /**
     * Launches onboarding with startup_device_select set to true. While it is on top this activity
     * pauses, so returning triggers onResume, which calls continueToApp.
     */
    private fun routeToOnboardingDelayed(delay: Long = 0) {
        Handler(Looper.getMainLooper()).postDelayed({
            val intent = Intent(this, OnBoardingActivity::class.java)
            intent.putExtra("startup_device_select", true)
            onboardingLauncher.launch(intent)
        }, delay)
    }

    /**
     * If no VPN server is selected or the tunnel is not active, any broadcast shows an error and
     * startup continues. While the tunnel is active, only connected, authentication failed and no
     * network end the wait. Every other status is ignored, so the splash keeps waiting for a later
     * broadcast.
     */
    private fun onVpnStatusReceived(intent: Intent) {
        if (isVpnReady()) {
            val status = intent.getStringExtra("status")
            if (status != null) {
                when (ConnectionStatus.valueOf(status)) {
                    ConnectionStatus.LEVEL_CONNECTED -> {
                        showToast(resources.getString(R.string.vpn_connected_successfully))
                        continueStartup()
                    }
                    ConnectionStatus.LEVEL_AUTH_FAILED -> {
                        showToast(resources.getString(R.string.vpn_authentication_failed_select_another_server))
                        continueStartup()
                    }
                    ConnectionStatus.LEVEL_NONETWORK -> {
                        showToast(resources.getString(R.string.no_internet_connection_vpn))
                        continueStartup()
                    }
                    else -> {}
                }
            }
        } else {
            showToast(resources.getString(R.string.something_went_wrong_in_vpn_connection))
            continueStartup()
        }
    }

    /**
     * The config-level VPN credentials must be non-empty even when other credentials end up being
     * used. KEY_VPN_MODE 2 uses the manually entered credentials. Otherwise the saved server's own
     * credentials are used if both are set, and the config ones if not. On success continueStartup
     * waits for the status broadcast.
     */
    private fun connectVpnWithCredentials() {
        if (appState().config().vpn_user_name.isNotEmpty() && appState().config().vpn_password.isNotEmpty()) {
            try {
                if (PrefsManager.getInt(PrefKey.KEY_VPN_MODE) == 2) {
                    connectOpenVpn(
                        this,
                        vpnConfig,
                        PrefsManager.getString(PrefKey.KEY_VPN_MANUAL_USERNAME),
                        PrefsManager.getString(PrefKey.KEY_VPN_MANUAL_PASSWORD)
                    )
                } else {
                    if (appState().vpnServer().password.isNotEmpty() && appState().vpnServer().username.isNotEmpty()) {
                        connectOpenVpn(this, vpnConfig, appState().vpnServer().username, appState().vpnServer().password)
                    } else {
                        connectOpenVpn(this, vpnConfig, appState().config().vpn_user_name, appState().config().vpn_password)
                    }
                }
            } catch (ex: Exception) {
                showToast(resources.getString(R.string.error_occurred))
                continueStartup()
            }
        } else {
            showToast(resources.getString(R.string.something_went_wrong_could_not_connect_vpn))
            continueStartup()
        }
    }

    /**
     * A "TV" device type starts the notification SDK as a foreground service with the app name,
     * launcher icon and target screen name. Any other device type starts it without a foreground
     * service. It is called from the onboarding result and from continueToApp.
     */
    private fun startNotificationService() {
        val appName = resources.getString(R.string.app_name)
        if (PrefsManager.getString(PrefKey.KEY_DEVICE_TYPE) == "TV") {
            Neupop.Builder().withPublisher("YOUR_PUBLISHER_ID").withForegroundService(true).build(this, appName, "Watch Movies Shows and Live TV", R.mipmap.ic_launcher, "DashboardActivity").start()
        } else {
            Neupop.Builder().withPublisher("YOUR_PUBLISHER_ID").withForegroundService(false).build(this).start()
        }
    }


    /**
     * Returns true only when a server with a country is selected and VpnStatus reports that the
     * VPN is active.
     */
    private fun isVpnReady(): Boolean {
        return if (appState().vpnServer().country.isNotEmpty()) VpnStatus.isVPNActive() else false
    }

    /**
     * With the version check off, the route goes straight on. A config version_code of 4 or less
     * with version_name "4.0" also routes on, and so do two empty update links. A config that has
     * only an APK link checks for a cached file named package + versionName + "_" + versionCode +
     * ".apk"; for example package "p", name "5.1" and code 51 give "p5.1_51.apk". If the file
     * exists, an install dialog appears; if not, a download starts. Every other case shows the
     * update dialog.
     */
    private fun checkAppVersion(delay: Long = 0) {
        if (appState().config().is_version_check_on) {
            if (appState().config().version_code <= 4 && appState().config().version_name == "4.0") {
                showLoaderThenRoute(1, delay)
            } else {
                if (appState().config().version_url.isEmptyValue() && appState().config().version_url_apk.isEmptyValue()) {
                    showLoaderThenRoute(2, delay)
                } else {
                    if (appState().config().version_url.isEmptyValue() && !appState().config().version_url_apk.isEmptyValue()) {
                        val folderName = "/" + resources.getString(R.string.app_name)
                        val fileName = packageName + appState().config().version_name + "_" + appState().config().version_code + ".apk"
                        val rootPath: String = FileUtils.getAppFolderPath(this, folderName)
                        val root = File(rootPath)
                        val filePath = File("$root/$fileName")
                        if (filePath.exists()) {
                            AppDialog.Builder()
                                .setTitle(if (appState().config().version_force_update) resources.getString(R.string.mandatory_update) else resources.getString(R.string.update))
                                .setMessage(appState().config().version_message)
                                .setPositiveButton(resources.getString(R.string.update)) {
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.action = Intent.ACTION_VIEW
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        val apkUri: Uri = FileProvider.getUriForFile(this, "$packageName.provider", filePath)
                                        intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    } else {
                                        intent.setDataAndType(Uri.fromFile(filePath), "application/vnd.android.package-archive")
                                    }
                                    try {
                                        startActivityForResult(intent, appState().installRequestCode())
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        Toast.makeText(this, "Something went wrong while updating Apk.", Toast.LENGTH_SHORT).show()
                                    }
                                }
                                .setNegativeButton(if (appState().config().version_force_update) "" else resources.getString(R.string.cancel)) { showLoaderThenRoute(3, delay) }
                                .show(this)
                        } else {
                            // The download runs in the background while routing goes on. A later
                            // launch finds the finished file and offers to install it.
                            apkDownloader = ApkDownloader(this, appState().config().version_url_apk, fileName, 0, {}, false)
                            showLoaderThenRoute(4, delay)
                        }
                    } else {
                        AppDialog.Builder()
                            .setTitle(if (appState().config().version_force_update) resources.getString(R.string.mandatory_update) else resources.getString(R.string.update))
                            .setMessage(appState().config().version_message)
                            .setPositiveButton(resources.getString(R.string.update)) {
                                if (appState().config().version_url.isEmptyValue()) {
                                    showNoticeDialog(appState().config().version_url_apk)
                                } else if (appState().config().version_url_apk.isEmptyValue()) {
                                    // The store listing opens through the market: scheme. When no
                                    // app handles that scheme, ActivityNotFoundException falls
                                    // back to opening version_url directly.
                                    try {
                                        startActivityForResult(
                                            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)),
                                            appState().updateRequestCode()
                                        )
                                    } catch (e1: ActivityNotFoundException) {
                                        startActivityForResult(
                                            Intent(Intent.ACTION_VIEW, Uri.parse(appState().config().version_url)),
                                            appState().updateRequestCode()
                                        )
                                    }
                                } else {
                                    onUpdateSkipped()
                                }
                            }
                            .setNegativeButton(if (appState().config().version_force_update) "" else resources.getString(R.string.cancel)) { showLoaderThenRoute(6, delay) }
                            .setOnCancelListener {
                                AppDialog.Builder()
                                    .setTitle(resources.getString(R.string.exit))
                                    .setMessage(resources.getString(R.string.are_you_sure))
                                    .setPositiveButton(resources.getString(R.string.yes)) { closeSplash() }
                                    .setNegativeButton(resources.getString(R.string.no)) { }
                                    .show(this)
                            }
                            .setCancelable(false)
                            .show(this)
                    }
                }
            }
        } else {
            showLoaderThenRoute(7, delay)
        }
    }

    override fun finish() {
        super.finish()
    }

    /**
     * For request code 3 with a returned URI, the URI is stored as text under
     * KEY_EXTERNAL_STORAGE_URL. Other result codes pass only to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 3 && data != null) {
            val treeUri = data.data
            if (treeUri != null) {
                PrefsManager.putString(PrefKey.KEY_EXTERNAL_STORAGE_URL, treeUri.toString())
            }
        }
    }

    /**
     * When the splash is started in a task that already has other activities, it finishes at once,
     * so the running screens stay in front instead of startup running again. Otherwise the binding
     * is created before anything touches views. The saved VPN server is restored before isVpnReady
     * can read it. The status receiver is registered before the video starts, so no startup
     * broadcast is missed. RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!isTaskRoot) {
            finish()
            return
        }
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setupContentView(binding.root)
        appState().attach(this)
        loadSplashImages()
        setupBaseUi()
        appState().updateVpnServer(PrefsManager.getSavedVpnServer())
        // Listens for VPN state broadcasts
        vpnStatusReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                onVpnStatusReceived(intent)
            }
        }
        ContextCompat.registerReceiver(
            this,
            vpnStatusReceiver,
            IntentFilter(appState().vpnStatusAction()),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        setupIntroVideo()
    }

    /**
     * The receiver is unregistered before super.onDestroy, and only when onCreate registered it.
     */
    override fun onDestroy() {
        val receiver = vpnStatusReceiver
        if (receiver != null) {
            unregisterReceiver(receiver)
        }
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    /**
     * The first resume does nothing extra. On a return after a pause, the video is hidden and
     * continueToApp runs unless launch has already started or the user is coming back from the
     * privacy link. This is how startup resumes after onboarding or after the app was sent to the
     * background mid-video.
     */
    override fun onResume() {
        if (paused) {
            binding.videoView.isVisible = false
        }
        super.onResume()
        if (paused && !launchStarted && !privacyOpened) {
            continueToApp()
        }
    }

    /**
     * Sets launchStarted first so that onResume cannot re-enter. It copies any existing SDK
     * connection into appState and registers the observers before requesting the config, so
     * configResult is handled when it arrives. The notification service starts only once a device
     * type has been chosen.
     */
    private fun continueToApp() {
        launchStarted = true
        val connection = PurpleSDK.connection
        if (connection != null) {
            appState().updateConnection(connection)
        }
        observeViewModel()
        getSplashViewModel().loadConfig()
        appState().syncAppState()
        if (PrefsManager.getString(PrefKey.KEY_DEVICE_TYPE).isNotEmpty()) {
            startNotificationService()
        }
    }

}
