/*
 * Collects dialog texts and callbacks on a Builder and turns them into a platform AlertDialog in
 * show.
 */
package com.alletec.player.dialogs

import android.app.Activity
import android.app.AlertDialog

/** The app's message dialog. A button whose text is empty is left out. */
class AppDialog {
    class Builder {
        /**
         * Texts start empty, so a builder given no buttons shows just the title and the message.
         */
        private var title = ""
        private var message = ""
        private var positive = ""
        private var negative = ""
        private var onPositive: () -> Unit = {}
        private var onNegative: () -> Unit = {}
        private var onCancel: () -> Unit = {}
        private var cancelable = true

        fun setTitle(title: String) = apply { this.title = title }

        fun setMessage(message: String) = apply { this.message = message }

        fun setPositiveButton(text: String, onClick: () -> Unit) = apply {
            positive = text
            onPositive = onClick
        }

        fun setNegativeButton(text: String, onClick: () -> Unit) = apply {
            negative = text
            onNegative = onClick
        }

        fun setOnCancelListener(onCancel: () -> Unit) = apply { this.onCancel = onCancel }

        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

        fun show(activity: Activity): AlertDialog {
            // onCancel runs when the dialog is cancelled, such as by back while cancelable; button
            // presses dismiss without calling it.
            val builder = AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setCancelable(cancelable).setOnCancelListener { onCancel() }
            // Each button is added only with non-empty text; its click runs the stored callback
            // and the dialog closes.
            if (positive.isNotEmpty()) builder.setPositiveButton(positive) { _, _ -> onPositive() }
            if (negative.isNotEmpty()) builder.setNegativeButton(negative) { _, _ -> onNegative() }
            return builder.show()
        }
    }
}
