package com.alletec.player.dialogs

import android.app.Activity
import com.zuapp.zuplay.oficial.R

/** Asks to confirm the switch to manual VPN mode. */
class ConfirmDialog {
    class Builder {
        private var onConfirm: () -> Unit = {}

        fun setOnConfirm(onConfirm: () -> Unit) = apply { this.onConfirm = onConfirm }

        fun show(activity: Activity) = AppDialog.Builder()
            .setTitle(activity.getString(R.string.vpn_mode_manual))
            .setMessage(activity.getString(R.string.confirm_manual_vpn))
            .setPositiveButton(activity.getString(R.string.yes)) { onConfirm() }
            .setNegativeButton(activity.getString(R.string.no)) {}
            .show(activity)
    }
}
