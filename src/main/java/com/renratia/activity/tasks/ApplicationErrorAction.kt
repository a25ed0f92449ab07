/*
 * Function object that acts on the fragment's last policy response. RETRY runs the license check
 * again with the same callback, NOT_LICENSED opens this package's Google Play listing, and any
 * other value does nothing.
 */
package com.renratia.activity.tasks

import android.content.Intent
import android.net.Uri

import com.google.android.vending.licensing.Policy
import com.renratia.Logging

class ApplicationErrorAction(private val callback: LicenseFragmentCheckerCallback) : () -> Unit {

    override operator fun invoke(){
        // mPolicyResponse is read when invoke runs, so it must already hold the response.
        when(callback.fragment.mPolicyResponse){
            Policy.RETRY -> {
                // Reuses the fragment's lazy checker and this same callback.
                callback.fragment.mLicenseChecker.checkAccess(callback)
            }

            Policy.NOT_LICENSED -> {
                // This means the user is not licensed. Tell them they can pay for your app on Google Play.
                Logging.log(LicenseFragment.TAG, "User unlicensed, will send user to Google Play...")
                // The !! throws if the fragment is detached by the time this runs.
                val packageName : String = callback.fragment.activity!!.packageName
                val marketLaunch = Intent(Intent.ACTION_VIEW, Uri.parse(
                        "http://market.android.com/details?id=" + packageName))
                callback.fragment.startActivity(marketLaunch)
            }
        }
    }
}
