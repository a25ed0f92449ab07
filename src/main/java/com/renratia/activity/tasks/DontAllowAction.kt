/*
 * Function object that reads the fragment's mPolicyResponse when invoked. RETRY starts another
 * checkAccess with the same callback, NOT_LICENSED sends the user to this package's Google Play
 * page, and other responses are ignored.
 */
package com.renratia.activity.tasks

import android.content.Intent
import android.net.Uri

import com.google.android.vending.licensing.Policy
import com.renratia.Logging

class DontAllowAction(private val callback: LicenseFragmentCheckerCallback) : () -> Unit {

    override operator fun invoke(){
        // This when has no else branch, so responses other than these two constants do nothing.
        when(callback.fragment.mPolicyResponse){
            Policy.RETRY -> {
                // If the policy's response is RETRY, this means it's most likely an error with determining
                // the users license status.
                callback.fragment.mLicenseChecker.checkAccess(callback)
            }

            Policy.NOT_LICENSED -> {
                // If the response is not licensed, this means the user is not licensed. Tell them they
                // can pay for your app on Google Play.
                Logging.log(LicenseFragment.TAG, "User unlicensed, will send user to Google Play...")
                // The package name comes from the hosting activity, which must still be attached,
                // or the !! throws.
                val packageName = callback.fragment.activity!!.packageName
                val goToGooglePlay = Intent(Intent.ACTION_VIEW, Uri.parse(
                        "http://market.android.com/details?id=" + packageName))
                // Started through the fragment, so this also needs the fragment attached.
                callback.fragment.startActivity(goToGooglePlay)
            }
        }
    }
}
