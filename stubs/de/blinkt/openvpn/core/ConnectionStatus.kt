// Stand-in for the OpenVPN engine (de.blinkt.openvpn.core), a device-level VPN program that no registry serves.
package de.blinkt.openvpn.core

/**
 * The ics-openvpn enum also has LEVEL_VPNPAUSED, connecting levels and UNKNOWN_LEVEL, which this
 * one lacks.
 */
enum class ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_START,
    LEVEL_NONETWORK,
    LEVEL_NOTCONNECTED,
    LEVEL_AUTH_FAILED,
    LEVEL_WAITING_FOR_USER_INPUT
}
