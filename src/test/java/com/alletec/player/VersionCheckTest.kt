/*
 * Drives the splash's version check through served configs. Each case builds a config JSON, runs
 * the splash past its video, and reads either the update dialog it raises or the screen it routes
 * to. Dialogs are told apart by identity, because the latest-dialog record still holds an earlier
 * start's dialog within the same test.
 */
package com.alletec.player

import android.content.DialogInterface
import android.net.Uri
import com.alletec.player.utils.FileUtils
import com.zuapp.zuplay.oficial.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

class VersionCheckTest : AppTest() {
    @Before
    fun later() = laterStart()

    /**
     * [links] is spliced in after a comma, so it must be one or more JSON members.
     * noUpdateRoutesOn passes "x":0 to keep the object valid when no link is wanted.
     */
    private fun update(links: String, force: Boolean = false) =
        """{"is_version_check_on":true,"version_code":5,"version_name":"5.0","version_message":"New",
           "version_force_update":$force,$links}"""

    private fun dialogOf(config: String): android.app.AlertDialog {
        val old = ShadowAlertDialog.getLatestAlertDialog()
        serveConfig(config)
        splashAfterVideo()
        // Waiting for a dialog other than [old] keeps a dialog from an earlier start in the same
        // test from being returned.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it != old } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun apkLinkDownloadsInBackgroundThenNextStartOffersInstall() {
        val base = serve()
        routes["/app.apk"] = 200 to "APK"
        assertEquals("CodeLoginActivity", route(update(""""version_url_apk":"$base/app.apk"""")).first)
        // The file name is the package name followed by version_name, "_" and version_code, which
        // here gives "5.0_5.apk".
        val apk = File(FileUtils.getAppFolderPath(app, "/" + app.getString(R.string.app_name)), app.packageName + "5.0_5.apk")
        idleUntil { apk.exists() }
        assertEquals("APK", apk.readText())
        // This second start finds the file already on disk and raises the dialog. The first start
        // routed on without a dialog while the download ran.
        val dialog = dialogOf(update(""""version_url_apk":"$base/app.apk""""))
        assertEquals("New", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil(1)
        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        // The install intent carries a content URI under the "<package>.provider" authority, not a
        // file path.
        assertEquals("${app.packageName}.provider", install.data!!.authority)
        dialogOf(update(""""version_url_apk":"$base/app.apk"""")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil { nextScreen() == "CodeLoginActivity" }
    }

    @Test
    fun storeLinkOpensStoreAndCancelRoutesOnUnlessForced() {
        val dialog = dialogOf(update(""""version_url":"http://127.0.0.1/page""""))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil(1)
        assertEquals(Uri.parse("market://details?id=" + app.packageName), shadowOf(app).nextStartedActivity.data)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil { nextScreen() == "CodeLoginActivity" }
        val forced = dialogOf(update(""""version_url":"http://127.0.0.1/page"""", force = true))
        assertEquals(app.getString(R.string.mandatory_update), shadowOf(forced).title)
        assertFalse(forced.getButton(DialogInterface.BUTTON_NEGATIVE).isShown)
    }

    @Test
    fun noUpdateRoutesOn() {
        for (config in listOf("""{"is_version_check_on":false,"version_url":"x"}""",
            """{"is_version_check_on":true,"version_code":4,"version_name":"4.0","version_url":"x"}""", update(""""x":0"""))) {
            assertEquals("CodeLoginActivity", route(config).first)
            assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null)
        }
    }
}
