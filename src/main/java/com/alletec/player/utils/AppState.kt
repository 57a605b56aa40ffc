/*
 * One process-wide object holds the attached screen, remote config, VPN server, playlist
 * connection and a few run-time flags. init resets it at process start, and syncAppState later
 * copies the stored choices in from PrefsManager and the SDK. SplashViewModel reads the connection
 * and consumes the force-reload flag, and settingChanged lets screens push change events to each
 * other.
 */
package com.alletec.player.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.alletec.player.models.LanguageModel
import com.purple.purplesdk.sdkcore.PurpleSDK
import com.purple.purplesdk.sdkmodels.ConfigModel
import com.purple.purplesdk.sdkmodels.PSConnection
import com.purple.purplesdk.sdkmodels.VPN
import com.purple.purplesdk.sdknums.PSLoginType
import com.purple.purplesdk.sdknums.PSPlaylistType
import common.PrefKey
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import java.lang.ref.WeakReference

/**
 * The app-wide state: what the screens share while the app runs. BaseActivity hands it out as both
 * `appState()` and `appViewModel()`; each pair of names below reads and writes one field.
 */
object AppState {
    /**
     * Set only by init. Reading it earlier throws UninitializedPropertyAccessException, which
     * vpnStatusAction and reloadApp would hit.
     */
    lateinit var appContext: Context
        private set
    /**
     * Held weakly so the state doesn't keep a finished screen alive. attachedActivity then returns
     * null.
     */
    private var activity: WeakReference<Activity>? = null
    private var config = ConfigModel()
    private var vpnServer = VPN()
    private var connection: PSConnection? = null
    private var forceReload = false
    private var mobileDevice = false
    private var parentalUnlocked = false
    private var timeZoneChanged = false
    /**
     * A PublishSubject gives subscribers only the events sent after they subscribe. init does not
     * replace it, so existing subscriptions survive a reset.
     */
    private val settingChanged: Subject<Boolean> = PublishSubject.create()

    /** A new process starts with the stored device type and nothing else. */
    fun init(context: Context) {
        appContext = context.applicationContext
        activity = null
        config = ConfigModel()
        vpnServer = VPN()
        connection = null
        forceReload = false
        // Needs PrefsManager.init first. Only the exact text "Mobile" means mobile; an empty or
        // other stored value means TV.
        mobileDevice = PrefsManager.getString(PrefKey.KEY_DEVICE_TYPE) == "Mobile"
        parentalUnlocked = false
        timeZoneChanged = false
    }

    fun attach(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    fun attachedActivity(): Activity? = activity?.get()

    fun config(): ConfigModel = config

    /**
     * The get/set names in this object are aliases of the shorter ones and reach the same fields.
     */
    fun getRemoteConfig(): ConfigModel = config()

    fun updateConfig(config: ConfigModel) {
        this.config = config
    }

    fun vpnServer(): VPN = vpnServer

    fun getConnectedVpn(): VPN = vpnServer()

    fun updateVpnServer(vpn: VPN) {
        vpnServer = vpn
    }

    fun setConnectedVpn(vpn: VPN) = updateVpnServer(vpn)

    /**
     * With no connection stored, each call returns a new empty PSConnection that is not kept, so
     * changes made to it are lost.
     */
    fun connectionInfo(): PSConnection = connection ?: PSConnection()

    fun getCurrentPlaylist(): PSConnection = connectionInfo()

    fun updateConnection(connection: PSConnection) {
        this.connection = connection
    }

    /**
     * Either of the two code-login types counts.
     */
    fun isCodeLogin(playlist: PSConnection): Boolean =
        playlist.loginType == PSLoginType.CODELOGIN || playlist.loginType == PSLoginType.LOGIN_WITH_CODE

    /**
     * True when either the login type or the playlist type says M3U.
     */
    fun isM3uLogin(): Boolean =
        connectionInfo().loginType == PSLoginType.M3U || connectionInfo().playlistType == PSPlaylistType.M3U

    fun setForceReload(force: Boolean) {
        forceReload = force
    }

    fun isForceReload(): Boolean = forceReload

    fun isMobileDevice(): Boolean = mobileDevice

    fun isTv(): Boolean = !isMobileDevice()

    fun setMobileDevice(mobile: Boolean) {
        mobileDevice = mobile
    }

    fun opensLiveDirectly(): Boolean = PrefsManager.getBoolean(PrefKey.KEY_OPEN_LIVE_DIRECTLY)

    /**
     * Fixed request codes, kept distinct so the install and update results can be told apart.
     */
    fun installRequestCode(): Int = 1001

    fun updateRequestCode(): Int = 1002

    /**
     * For a package p this is "p.VPN_STATUS".
     */
    fun vpnStatusAction(): String = appContext.packageName + ".VPN_STATUS"

    fun getVpnStatusAction(): String = vpnStatusAction()

    /** The parental password is asked once per run of the app. */
    fun isParentalPasswordRequired(): Boolean = !parentalUnlocked

    fun setParentalPasswordRequired(required: Boolean) {
        // Stored inverted: passing false marks the password as given. init clears it, so a new
        // process asks again.
        parentalUnlocked = !required
    }

    fun setTimeZoneChanged(changed: Boolean) {
        timeZoneChanged = changed
    }

    fun getSettingChangedSubject(): Subject<Boolean> = settingChanged

    fun getLanguageList(): ArrayList<LanguageModel> = arrayListOf(
        LanguageModel("en", "English"),
        LanguageModel("es", "Español"),
        LanguageModel("pt", "Português"),
        LanguageModel("fr", "Français"),
        LanguageModel("de", "Deutsch")
    )
}

/** Takes the stored choices (device type, VPN server, connection) into the app state. */
fun AppState.syncAppState() {
    // The same "Mobile" rule as init.
    setMobileDevice(PrefsManager.getString(PrefKey.KEY_DEVICE_TYPE) == "Mobile")
    updateVpnServer(PrefsManager.getSavedVpnServer())
    // The stored connection is replaced only when the SDK has one; otherwise the previous one
    // stays.
    PurpleSDK.connection?.let { updateConnection(it) }
}

/** Starts the app again at its launcher screen, so that a changed setting takes effect everywhere. */
fun AppState.reloadApp() {
    // Prefers the live screen and otherwise uses the application context.
    val context = attachedActivity() ?: appContext
    // Returns without doing anything when the package has no launcher intent.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
    // NEW_TASK is needed to start from a non-activity context, and CLEAR_TASK removes the old
    // screens so the launcher screen is the only one left.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    context.startActivity(intent)
}
