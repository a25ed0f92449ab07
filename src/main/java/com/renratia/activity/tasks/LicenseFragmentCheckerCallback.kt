package com.renratia.activity.tasks

import com.google.android.vending.licensing.LicenseCheckerCallback
import com.renratia.TocaConfiguration

/**
 * Hands the licence checker's answer to the fragment: allow completes the task, dontAllow records
 * the policy's response and runs DontAllowAction, applicationError runs ApplicationErrorAction.
 */
class LicenseFragmentCheckerCallback(val fragment: LicenseFragment) : LicenseCheckerCallback {

    override fun allow(reason: Int) {
        fragment.toggleLoadIcon(false)
        fragment.onComplete()
    }

    override fun dontAllow(reason: Int) {
        fragment.mPolicyResponse = reason
        fragment.toggleLoadIcon(false)
        DontAllowAction(this)()
    }

    override fun applicationError(errorCode: Int) {
        fragment.toggleLoadIcon(false)
        ApplicationErrorAction(this)()
    }
}

/** The Google licence check runs only for the Google Play build. */
object LicenseFragmentShouldCheckGoogleLicense : () -> Boolean {
    override fun invoke() = TocaConfiguration.platform == TocaConfiguration.Platform.GooglePlay
}
