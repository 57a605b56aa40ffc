// Stand-in for the OpenVPN engine (de.blinkt.openvpn.core), a device-level VPN program that no registry serves:
// no tunnel is made; the state a connection reaches comes from the profile and credentials it is given.
package de.blinkt.openvpn.core

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

/**
 * Extends plain Service, whereas ics-openvpn's OpenVPNService extends VpnService.
 */
class OpenVPNService : Service() {
    private val management = OpenVPNManagement()

    inner class LocalBinder : Binder() {
        fun getService(): OpenVPNService = this@OpenVPNService
    }

    override fun onBind(intent: Intent?): IBinder = LocalBinder()

    /** The running connection's control. */
    fun getManagement(): OpenVPNManagement = management

    companion object {
        /** Connects with an .ovpn profile: a `remote` line and both credentials give a connection. */
        fun start(config: String, username: String, password: String) {
            VpnStatus.updateStateString("CONNECTING", "Connecting", 0, ConnectionStatus.LEVEL_START)
            when {
                !Regex("(?m)^\\s*remote\\s+\\S+").containsMatchIn(config) ->
                    VpnStatus.updateStateString("NONETWORK", "No network", 0, ConnectionStatus.LEVEL_NONETWORK)
                username.isEmpty() || password.isEmpty() ->
                    VpnStatus.updateStateString("AUTH_FAILED", "Authentication failed", 0, ConnectionStatus.LEVEL_AUTH_FAILED)
                else -> VpnStatus.updateStateString("CONNECTED", "Connected", 0, ConnectionStatus.LEVEL_CONNECTED)
            }
        }
    }
}

/**
 * ics-openvpn declares OpenVPNManagement as an interface whose stopVPN returns a Boolean.
 */
class OpenVPNManagement {
    /** Stops the connection. */
    fun stopVPN(replaceConnection: Boolean) {
        VpnStatus.updateStateString("NOPROCESS", "Not connected", 0, ConnectionStatus.LEVEL_NOTCONNECTED)
    }
}
