/*
 * Base of the Robolectric tests: a local HttpServer answers from routes and records hits, and
 * helpers start screens, drive the splash to its routing and read toasts and started screens.
 * serveConfig points the SDK at the served config, knownDevice and laterStart seed preferences,
 * and stop closes the server, clears properties and Koin after each test.
 */
package com.alletec.player

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.widget.VideoView
import com.alletec.player.activities.SettingActivity
import com.alletec.player.activities.SplashActivity
import com.alletec.player.utils.AppState
import com.alletec.player.utils.PrefsManager
import com.purple.purplesdk.sdkcore.PurpleSDK
import com.sun.net.httpserver.HttpServer
import com.zuapp.zuplay.oficial.R
import common.PrefKey
import org.robolectric.android.controller.ActivityController
import org.junit.After
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.time.Duration

/** Base of the tests: the app as its manifest starts it, and a local HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    private var server: HttpServer? = null
    /** path (or the query's `action`) -> (status, body) that the local server answers. */
    val routes = mutableMapOf<String, Pair<Int, String>>()
    /** The paths (with queries) the local server was asked for. */
    val hits = mutableListOf<String>()

    fun serve(): String {
        // Port 0 lets the system pick a free port; the real one is read back into the base URL.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            hits += exchange.requestURI.toString()
            // "?action=get_list" is routed under "get_list". Without an action, the path is the
            // key.
            val action = exchange.requestURI.query?.substringAfter("action=", "")?.takeIf { it.isNotEmpty() }
            // Unknown keys answer 404 with an empty body.
            val (status, body) = routes[action ?: exchange.requestURI.path] ?: (404 to "")
            val bytes = body.toByteArray()
            // -1 tells HttpServer there is no body; otherwise the exact length is sent.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
        server = http
        return "http://127.0.0.1:" + http.address.port
    }

    @After
    fun stop() {
        server?.stop(0)
        System.clearProperty("config.url")
        System.clearProperty("app.flavor")
        // The app's start registers Koin, which must be stopped before the next test starts it
        // again.
        stopKoin()
    }

    /** Lets the main looper (and its delayed posts) run until [done], giving background work real time. */
    fun idleUntil(seconds: Int = 5, done: () -> Boolean = { false }) {
        // The timeout is wall-clock time. Each pass sleeps 10 ms so background threads progress,
        // then advances the looper's clock by 50 ms to run due posts.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /**
     * setup drives the activity through create, start and resume.
     */
    inline fun <reified T : Activity> start(intent: Intent = Intent()): ActivityController<T> =
        Robolectric.buildActivity(T::class.java, intent.setClass(app, T::class.java)).setup()

    inline fun <reified T : Activity> launch(intent: Intent = Intent()): T = start<T>(intent).get()

    /** Serves [config] as the remote config and points the SDK at it. */
    fun serveConfig(config: String): String {
        routes["/config.json"] = 200 to config
        return serve().also { PurpleSDK.configUrl = "$it/config.json" }
    }

    /** A later start: device type and language are already chosen. */
    fun knownDevice(type: String = "TV") {
        PrefsManager.put(PrefKey.KEY_DEVICE_TYPE, type)
        PrefsManager.put(PrefKey.KEY_USER_SELECT_DEFAULT_LANGUAGE, true)
        AppState.setMobileDevice(type == "Mobile")
    }

    /** A later start whose terms are accepted. */
    fun laterStart() {
        knownDevice()
        PrefsManager.put(PrefKey.KEY_USER_FIRST_TIME, false)
    }

    /** Runs the splash with [config] to its routing; gives the screen it opened and that intent. */
    fun route(config: String = "{}"): Pair<String?, Intent?> {
        serveConfig(config)
        val splash = splashAfterVideo().get()
        // Waits until a screen is started, or until the splash is finishing with a toast shown.
        idleUntil { shadowOf(app).peekNextStartedActivity() != null || splash.isFinishing && toast() != null }
        // nextStartedActivity removes the intent from the queue, unlike peekNextStartedActivity
        // above.
        val intent = shadowOf(app).nextStartedActivity
        // The class name is cut to its last part, such as "DashboardActivity".
        return intent?.component?.shortClassName?.substringAfterLast('.') to intent
    }

    /** Starts the splash and plays its intro video to the end. */
    fun splashAfterVideo(): ActivityController<SplashActivity> {
        val splash = start<SplashActivity>()
        // Calls the completion listener the VideoView holds, as if the video had ended.
        shadowOf(splash.get().findViewById<VideoView>(R.id.videoView)).onCompletionListener?.onCompletion(null)
        return splash
    }

    lateinit var screen: SettingActivity

    /** Opens the settings on setting type [type] (-1: the first row). */
    fun open(type: Int): SettingActivity =
        launch<SettingActivity>(Intent().putExtra("isFrom", type)).also { screen = it; idleUntil(1) }

    /** Presses [code] on the settings screen. */
    fun key(code: Int) = screen.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))

    /**
     * Consumes the next started intent, so a second call moves on to the one after it.
     */
    fun nextScreen(): String? = shadowOf(app).nextStartedActivity?.component?.shortClassName?.substringAfterLast('.')

    /**
     * Text of the most recent toast, or null when none was shown.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
}
