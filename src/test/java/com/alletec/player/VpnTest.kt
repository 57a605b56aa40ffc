/*
 * Tests the VPN paths of the splash and settings screens against OpenVPNService.start. That method
 * reports LEVEL_NONETWORK for a profile without a remote line, LEVEL_AUTH_FAILED when the username
 * or password is empty, and LEVEL_CONNECTED otherwise. Each test serves a profile at /de.ovpn,
 * sets preferences or config, and reads the outcome from toasts, views, preferences and the screen
 * routed to.
 */
package com.alletec.player

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.alletec.player.activities.SettingActivity
import com.alletec.player.utils.AppState
import com.alletec.player.utils.PrefsManager
import com.purple.purplesdk.sdkmodels.ConfigModel
import com.purple.purplesdk.sdkmodels.VPN
import com.zuapp.zuplay.oficial.R
import common.PrefKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVpnService

class VpnTest : AppTest() {
    /**
     * A bare list of JSON members, wrapped in braces where it is used; its credentials cfg and
     * cfgpw are both non-empty.
     */
    private val vpnConfig = """"is_vpn_on":true,"vpn_user_name":"cfg","vpn_password":"cfgpw""""

    /** The user's VPN consent is given (VpnService.prepare has nothing to ask). */
    private fun vpnServer(ovpn: String, consented: Boolean = true): VPN {
        if (consented) ShadowVpnService.setPrepareResult(null)
        routes["/de.ovpn"] = 200 to ovpn
        return VPN("DE", "Berlin", serve() + "/de.ovpn", "vu", "vp")
    }

    @Test
    fun splashAutoConnectsTheSavedServerAndContinues() {
        laterStart()
        PrefsManager.put(PrefKey.KEY_VPN_AUTO_CONNECT, true)
        // consented = false leaves the prepare result unset, so the splash asks for VPN
        // permission, which the test answers below.
        PrefsManager.saveVpn(vpnServer("client\nremote vpn.example 1194\n", consented = false))
        serveConfig("{$vpnConfig}")
        val splash = splashAfterVideo().get()
        idleUntil { shadowOf(splash).peekNextStartedActivityForResult() != null }
        val permission = shadowOf(splash).nextStartedActivityForResult
        assertTrue(splash.findViewById<View>(R.id.txtVpnConnectMsg).isVisible)
        // After RESULT_OK the test expects the profile to be fetched, the connected toast, and
        // routing on to CodeLoginActivity.
        shadowOf(splash).receiveResult(permission.intent, android.app.Activity.RESULT_OK, null)
        idleUntil { nextScreen() == "CodeLoginActivity" }
        assertTrue(hits.contains("/de.ovpn"))
        assertEquals(app.getString(R.string.vpn_connected_successfully), toast())
        val declined = splashAfterVideo().get()
        idleUntil { declined.findViewById<View>(R.id.txtVpnConnectMsg).isVisible }
        shadowOf(declined).receiveResult(permission.intent, android.app.Activity.RESULT_CANCELED, null)
        idleUntil { declined.isFinishing }
        assertTrue(declined.isFinishing)
    }

    @Test
    fun splashVpnFailuresToastAndNoNetworkContinues() {
        laterStart()
        PrefsManager.put(PrefKey.KEY_VPN_AUTO_CONNECT, true)
        PrefsManager.saveVpn(vpnServer("client\nremote vpn.example 1194\n"))
        // 2 is the value the manual-mode dialog stores, and no manual username or password is
        // saved here. The expected authentication-failed toast matches start's LEVEL_AUTH_FAILED
        // on an empty credential.
        PrefsManager.put(PrefKey.KEY_VPN_MODE, 2)
        assertEquals("CodeLoginActivity", route("{$vpnConfig}").first)
        assertEquals(app.getString(R.string.vpn_authentication_failed_select_another_server), toast())
        assertEquals("CodeLoginActivity", route("""{"is_vpn_on":true}""").first)
        assertEquals(app.getString(R.string.something_went_wrong_could_not_connect_vpn), toast())
        PrefsManager.put(PrefKey.KEY_VPN_MODE, 1)
        // A profile with no remote line makes start report LEVEL_NONETWORK. The test expects the
        // no-internet toast while the splash still routes on.
        routes["/de.ovpn"] = 200 to "client\n"
        assertEquals("CodeLoginActivity", route("{$vpnConfig}").first)
        assertEquals(app.getString(R.string.no_internet_connection_vpn), toast())
    }

    @Test
    fun settingsVpnSectionSelectsModesConnectsAndDisconnects() {
        val server = vpnServer("remote vpn.example 1194\n")
        // Two servers share one profile URL. NL has no credentials and is the one shown at first;
        // DE carries vu and vp.
        routes["/vpn.json"] = 200 to """[{"country":"NL","city":"Amsterdam","url":"${server.url}"},
            {"country":"DE","city":"Berlin","url":"${server.url}","username":"vu","password":"vp"}]"""
        AppState.updateConfig(ConfigModel().apply { is_vpn_on = true; vpn_url = serve() + "/vpn.json"; vpn_user_name = "c"; vpn_password = "p" })
        val settings = start<SettingActivity>(Intent().putExtra("isFrom", 18)).get()
        val view = { id: Int -> settings.findViewById<TextView>(id) }
        val layoutVpn = settings.findViewById<View>(R.id.layoutVpn)
        idleUntil { layoutVpn.isVisible }
        assertEquals("NL (Amsterdam)", view(R.id.txtSelectedVpn).text.toString())
        view(R.id.txtSelectedVpn).performClick()
        val list = shadowOf(app).latestPopupWindow.contentView as RecyclerView
        idleUntil { list.findViewHolderForAdapterPosition(1) != null }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("DE (Berlin)", view(R.id.txtSelectedVpn).text.toString())
        view(R.id.btnVpnConnect).performClick()
        // Connecting before a mode is chosen only gives the mode toast, and no connection is made.
        assertEquals(app.getString(R.string.please_make_sure_you_have_selected_any_vpn_mode), toast())
        view(R.id.layoutVpnModeManual).performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        // The manual dialog's view holds two EditTexts. The asserts below show the first is saved
        // as the username and the second as the password.
        val fields = shadowOf(confirm).view as ViewGroup
        (fields.getChildAt(0) as EditText).setText("mu")
        (fields.getChildAt(1) as EditText).setText("mp")
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil(1)
        assertEquals(2, PrefsManager.getInt(PrefKey.KEY_VPN_MODE))
        assertEquals("mu" to "mp", PrefsManager.getString(PrefKey.KEY_VPN_MANUAL_USERNAME) to PrefsManager.getString(PrefKey.KEY_VPN_MANUAL_PASSWORD))
        view(R.id.layoutVpnModeDefault).performClick()
        assertEquals(1, PrefsManager.getInt(PrefKey.KEY_VPN_MODE))
        view(R.id.btnVpnAutoConnect).performClick()
        assertTrue(PrefsManager.getBoolean(PrefKey.KEY_VPN_AUTO_CONNECT))
        view(R.id.btnVpnConnect).performClick()
        // The status text "Connected" is the msg that start passes along with LEVEL_CONNECTED.
        idleUntil { view(R.id.btnVpnConnect).text == app.getString(R.string.disconnect) }
        assertEquals("Connected", view(R.id.txtVpnStatus).text.toString())
        assertEquals("DE", PrefsManager.getSavedVpnServer().country)
        view(R.id.btnVpnConnect).performClick()
        idleUntil { view(R.id.btnVpnConnect).text == app.getString(R.string.connect) }
        assertEquals(app.getString(R.string.server_not_connected), view(R.id.txtVpnStatus).text.toString())
    }

    @Test
    fun settingsVpnWithoutPermissionSaysSo() {
        // Unlike the other settings test, no prepare result is set through vpnServer, and the
        // screen answers with the no-permission toast.
        launch<SettingActivity>(Intent().putExtra("isFrom", 18))
        assertEquals(app.getString(R.string.no_permission), toast())
    }
}
