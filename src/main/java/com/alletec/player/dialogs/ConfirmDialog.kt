/*
 * Builds an AlertDialog with username and password fields prefilled from stored values; Yes writes
 * both back and then runs onConfirm, while No and cancel change nothing.
 */
package com.alletec.player.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import com.alletec.player.utils.PrefsManager
import com.zuapp.zuplay.oficial.R
import common.PrefKey

/** Asks to confirm the switch to manual VPN mode, with the user's own VPN username and password, stored on Yes. */
class ConfirmDialog {
    class Builder {
        private var onConfirm: () -> Unit = {}

        fun setOnConfirm(onConfirm: () -> Unit) = apply { this.onConfirm = onConfirm }

        fun show(activity: Activity): AlertDialog {
            // Each field starts with the stored value for its key, so later visits show the last
            // entries.
            fun field(hint: Int, key: String) = EditText(activity).apply {
                setHint(hint)
                setText(PrefsManager.readString(key))
            }
            val username = field(R.string.vpn_username, PrefKey.KEY_VPN_MANUAL_USERNAME)
            val password = field(R.string.password, PrefKey.KEY_VPN_MANUAL_PASSWORD)
            // Masks the password; the username field keeps the default text input.
            password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            val fields = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(username)
                addView(password)
            }
            return AlertDialog.Builder(activity).setTitle(R.string.vpn_mode_manual).setMessage(R.string.confirm_manual_vpn)
                .setView(fields)
                .setPositiveButton(R.string.yes) { _, _ ->
                    PrefsManager.putValue(PrefKey.KEY_VPN_MANUAL_USERNAME, username.text.toString())
                    // Both values are stored, even when empty, before onConfirm runs, so the
                    // callback reads the new ones.
                    PrefsManager.putValue(PrefKey.KEY_VPN_MANUAL_PASSWORD, password.text.toString())
                    onConfirm()
                }
                .setNegativeButton(R.string.no, null)
                .show()
        }
    }
}
