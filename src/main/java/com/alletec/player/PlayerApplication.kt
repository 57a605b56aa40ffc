/*
 * Sets up process-wide services once, before any screen is created, and registers the view models
 * that Koin hands to screens.
 */
package com.alletec.player

import android.app.Application
import com.alletec.player.utils.AppState
import com.alletec.player.utils.LocaleHelper
import com.alletec.player.utils.PrefsManager
import com.alletec.player.viewmodels.SettingViewModel
import com.alletec.player.viewmodels.SplashViewModel
import com.purple.purplesdk.sdkcore.PurpleSDK
import com.zuapp.zuplay.oficial.R
import common.PrefKey
import de.blinkt.openvpn.core.VpnStatus
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.dsl.module

/**
 * Each entry is a factory Koin calls when a screen or fragment asks for that view model;
 * ParentalControlFragment's sharedViewModel resolves SettingViewModel from here.
 */
val appModule = module {
    viewModel { SplashViewModel() }
    viewModel { SettingViewModel() }
}

/** Starts what the screens need: stored settings, app state, the IPTV SDK, the VPN status and Koin. */
class PlayerApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        PrefsManager.init(this)
        AppState.init(this)
        // A config.url system property, when set, takes the place of the config_url string.
        PurpleSDK.init(this, System.getProperty("config.url") ?: getString(R.string.config_url))
        VpnStatus.init(this, AppState.vpnStatusAction())
        // Reads the stored language only after PrefsManager.init; only a non-empty code changes
        // the locale.
        PrefsManager.getString(PrefKey.KEY_CURRENT_LANGUAGE_CODE).takeIf { it.isNotEmpty() }
            ?.let { LocaleHelper.setLocale(this, it) }
        startKoin {
            androidContext(this@PlayerApplication)
            modules(appModule)
        }
    }
}
