/*
 * Follows the splash start-up. The launcher intent opens SplashActivity with the raw intro video
 * and a receiver for the VPN status action. On a first run the splash starts onboarding for a
 * result; the onboarding choices are stored, and the result leads to a Neupop start without
 * foreground service. A known device skips onboarding and starts with foreground service. The
 * terms group needs its row ticked before Agree is enabled: Agree logs an event and clears the
 * first-time flag, while Skip finishes the splash. A result for request code 3 stores the returned
 * tree URI.
 */
package com.alletec.player

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.VideoView
import androidx.core.view.isVisible
import androidx.leanback.widget.VerticalGridView
import com.alletec.player.activities.OnBoardingActivity
import com.alletec.player.activities.SplashActivity
import com.alletec.player.utils.AppState
import com.alletec.player.utils.PrefsManager
import com.purple.purplesdk.sdkcore.PurpleSDK
import com.zuapp.zuplay.oficial.R
import common.PrefKey
import extensions.toHeightPx
import io.nn.neunative.Neupop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SplashStartTest : AppTest() {
    @Test
    fun launcherStartsSplashWithIntroVideoListeningForVpnStatus() {
        // The launcher intent must resolve to SplashActivity, so the app's entry point is covered
        // here.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launcher.component!!.className)
        val splash = launch<SplashActivity>(launcher)
        val video = splash.findViewById<VideoView>(R.id.videoView)
        assertTrue(video.isVisible)
        assertEquals("android.resource://${app.packageName}/${R.raw.intro_video}", shadowOf(video).videoURIString)
        // Only checks that some registered receiver's filter has the VPN status action.
        assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(AppState.vpnStatusAction()) })
    }

    @Test
    fun firstRunOnboardingStoresChoicesThenStartsNotificationsAndContinues() {
        serveConfig("{}")
        val splash = splashAfterVideo()
        idleUntil(1)
        val started = shadowOf(splash.get()).nextStartedActivityForResult
        assertEquals(OnBoardingActivity::class.java.name, started.intent.component!!.className)
        // The extra marks onboarding as the start-up device selection.
        assertTrue(started.intent.getBooleanExtra("startup_device_select", false))
        val onboarding = Robolectric.buildActivity(OnBoardingActivity::class.java, started.intent).setup().get()
        onboarding.findViewById<View>(R.id.layoutMobile).performClick()
        idleUntil(1)
        // Row 1 of the language list stores es, and picking it ends onboarding with RESULT_OK.
        onboarding.findViewById<VerticalGridView>(R.id.vgvChooseLanguage).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(onboarding).resultCode)
        assertEquals("Mobile", PrefsManager.getString(PrefKey.KEY_DEVICE_TYPE))
        assertEquals("es", PrefsManager.getString(PrefKey.KEY_CURRENT_LANGUAGE_CODE))
        assertTrue(PrefsManager.getBoolean(PrefKey.KEY_USER_SELECT_DEFAULT_LANGUAGE))
        // Cleared before the result is delivered, so the check sees only the start made in
        // response to it.
        Neupop.started = null
        shadowOf(splash.get()).receiveResult(started.intent, Activity.RESULT_OK, null)
        // After onboarding the start is made without foreground service, while the known-device
        // test below expects one.
        assertFalse(Neupop.started!!.foregroundService)
        // The terms group is awaited only after a pause and resume of the splash.
        splash.pause().resume()
        idleUntil { splash.get().findViewById<View>(R.id.grpIAgree).isVisible }
        assertTrue(splash.get().findViewById<View>(R.id.grpIAgree).isVisible)
    }

    @Test
    fun laterStartSkipsOnboarding() {
        knownDevice("TV")
        serveConfig("{}")
        Neupop.started = null
        val splash = splashAfterVideo()
        idleUntil(1)
        // No activity started for a result means onboarding was skipped.
        assertEquals(null, shadowOf(splash.get()).nextStartedActivityForResult)
        assertTrue(Neupop.started!!.foregroundService)
    }

    @Test
    fun termsAgreeRecordsAcceptanceAndGoesOn() {
        knownDevice("TV")
        serveConfig("""{"web_privacy_policy":"http://127.0.0.1/policy"}""")
        val splash = splashAfterVideo().get()
        idleUntil { splash.findViewById<View>(R.id.grpIAgree).isVisible }
        // The header height is compared with 140 converted by toHeightPx.
        assertEquals(140.toHeightPx(), splash.findViewById<View>(R.id.layoutHeader).layoutParams.height)
        val agree = splash.findViewById<View>(R.id.btnAgree)
        // Agree stays disabled until the agree row is clicked.
        assertFalse(agree.isEnabled)
        splash.findViewById<View>(R.id.txtAgreeTerms).performClick()
        // Tapping the terms text starts an activity whose data is the config's privacy policy URL.
        assertEquals(Uri.parse("http://127.0.0.1/policy"), shadowOf(app).nextStartedActivity.data)
        splash.findViewById<View>(R.id.btnAgreeRow).performClick()
        assertTrue(agree.isEnabled)
        agree.performClick()
        assertTrue(PurpleSDK.countly.events.contains("User" to ""))
        // The read defaults to true, so false shows that the first-time flag was written.
        assertFalse(PrefsManager.getBoolean(PrefKey.KEY_USER_FIRST_TIME, true))
        idleUntil { nextScreen() == "CodeLoginActivity" }
    }

    @Test
    fun termsSkipCloses() {
        knownDevice()
        serveConfig("{}")
        val splash = splashAfterVideo().get()
        idleUntil { splash.findViewById<View>(R.id.grpIAgree).isVisible }
        splash.findViewById<View>(R.id.btnSkip).performClick()
        assertTrue(splash.isFinishing)
    }

    @Test
    fun storageResultStoresTreeUri() {
        val splash = launch<SplashActivity>()
        // Request code 3 with RESULT_OK stores the result's data URI string as the external
        // storage location.
        shadowOf(splash).callOnActivityResult(3, Activity.RESULT_OK, Intent().setData(Uri.parse("content://tree/1")))
        assertEquals("content://tree/1", PrefsManager.getString(PrefKey.KEY_EXTERNAL_STORAGE_URL))
    }
}
