// Stand-in for the OpenVPN engine (de.blinkt.openvpn.core), a device-level VPN program that no registry serves:
// it keeps the connection state and reports each change by the app's status broadcast.
package de.blinkt.openvpn.core

import android.content.Context
import android.content.Intent
import android.util.Log

object VpnStatus {
    private var context: Context? = null
    private var statusAction = ""
    private var level = ConnectionStatus.LEVEL_NOTCONNECTED
    private var message = ""

    fun init(context: Context, statusAction: String) {
        this.context = context.applicationContext
        this.statusAction = statusAction
        level = ConnectionStatus.LEVEL_NOTCONNECTED
        message = ""
    }

    /** Takes the new state and broadcasts it to this app (extras `status` and `detailstatus`). */
    fun updateStateString(state: String, msg: String, resId: Int, level: ConnectionStatus) {
        this.level = level
        val context = context ?: return
        message = if (resId != 0) context.getString(resId) else msg.ifEmpty { state }
        context.sendBroadcast(
            Intent(statusAction).setPackage(context.packageName)
                .putExtra("status", level.name)
                .putExtra("detailstatus", state)
        )
    }

    fun logError(resId: Int) {
        Log.e("VpnStatus", context?.getString(resId) ?: resId.toString())
    }

    /** True in every state but not connected (waiting for the user's permission included). */
    fun isVPNActive(): Boolean = level != ConnectionStatus.LEVEL_NOTCONNECTED

    /** The current status text. */
    fun getLastCleanLogMessage(context: Context): String = message
}
