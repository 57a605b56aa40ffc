// Stand-in for the OpenVPN engine (de.blinkt.openvpn.core), a device-level VPN program that no registry serves.
package de.blinkt.openvpn.core

import android.content.Context

object ProfileManager {
    /** Marks the connected profile as disconnected: this stand-in keeps no profiles, so there is nothing to mark. */
    fun setConntectedVpnProfileDisconnected(context: Context) {}
}
