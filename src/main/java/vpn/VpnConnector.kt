/*
 * Starts a VPN by passing the profile text and credentials to the OpenVPN service's start call;
 * connectOpenVpn is a top-level alias.
 */
package vpn

import android.content.Context
import de.blinkt.openvpn.core.OpenVPNService

/** Hands an .ovpn profile and its credentials to the VPN engine. */
object VpnConnector {
    fun connect(context: Context, config: String, username: String, password: String) {
        OpenVPNService.start(config, username, password)
    }
}

fun connectOpenVpn(context: Context, config: String, username: String, password: String) =
    VpnConnector.connect(context, config, username, password)
