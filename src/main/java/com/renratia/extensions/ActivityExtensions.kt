package com.renratia.extensions

import android.app.Activity
import android.app.AlertDialog
import android.view.ViewGroup
import com.renratia.utils.ViewUtil

/** A dialog that only its one button closes; the button runs onClick. */
fun Activity.alertNeutral(title: String, message: String, button: String, onClick: () -> Unit) {
    AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setNeutralButton(button) { _, _ -> onClick() }
            .show()
}

fun Activity.getRootContainer(): ViewGroup = ViewUtil.getRootContainer(this)
