/*
 * Runs a one-time license gate when the hosting activity is created and signals completion to that
 * activity through OnFragmentResultListener. onActivityCreated picks one path: the Google Play
 * LicenseChecker, then a partner manager whose class name comes from the application's manifest
 * meta-data, then an immediate onComplete. The checker and both flags are lazy, so they are built
 * on first use, which needs the fragment attached to an activity. onAttach stores the listener and
 * onDetach clears it, and onDestroyView tears down whichever path the flags select.
 */
package com.renratia.activity.tasks

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.google.android.vending.licensing.AESObfuscator
import com.google.android.vending.licensing.LicenseChecker
import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.licensing.PartnerLicenseManager
import com.renratia.licensing.RenraTiaPolicy
import com.renratia.utils.loadInstance

import io.fabric.sdk.android.services.common.CommonUtils

import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope

/**
 * A simple [Fragment] subclass.
 * Use the [LicenseFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class LicenseFragment : Fragment() {

    /**
     * Non-null only between onAttach and onDetach, so onComplete does nothing once the fragment is
     * detached.
     */
    private var mListener: OnFragmentResultListener? = null

    internal fun onComplete() {
        // Activates listener from other activity
        mListener?.onFragmentComplete(LicenseComplete())
    }

    internal fun toggleLoadIcon(show: Boolean) {
        // activity is null once detached, and the nullable cast then gives null, so nothing is
        // launched.
        val loadingLayout = activity?.findViewById(R.id.loading_layout) as LinearLayout?

        loadingLayout?.let {
            // GlobalScope.launch(Dispatchers.Main) runs the change on the main thread, as Android views require, after this
            // call has returned.
            GlobalScope.launch(Dispatchers.Main) {
                // The loading layout is hidden whatever the value of show is
                it.visibility = View.GONE
            }
        }
    }

    // Google License
    internal val mLicenseChecker: LicenseChecker by lazy {
        // Logged once per fragment, because lazy runs this block only on the first access to
        // mLicenseChecker.
        Logging.log(TAG, "LicenseChecker lazy called")

        // Try to use more data here. ANDROID_ID is a single point of attack.
        val deviceId: String = Settings.Secure.getString(activity!!.contentResolver, Settings.Secure.ANDROID_ID)

        // Construct the LicenseChecker with a Policy.
        LicenseChecker(activity!!.applicationContext,
                RenraTiaPolicy( activity,
                                AESObfuscator(SALT, activity!!.packageName, deviceId))
                , TocaConfiguration.GOOGLE_PLAY_LICENSE_KEY)
    }

    // Google License check only if GPlay build
    private val shouldCheckGoogleLicense: Boolean by lazy(LicenseFragmentShouldCheckGoogleLicense)

    // Partner License check only if partner license manager has been defined
    private val shouldCheckPartnerLicense: Boolean by lazy {
        // Starts false so that any failure in the try leaves the partner path off.
        var checkPartner = false
        try {
            val ai = activity!!.packageManager.getApplicationInfo(
                    activity!!.packageName, PackageManager.GET_META_DATA)
            // metaData is null when the manifest declares none; the getString call then throws,
            // and the catch keeps false.
            val bundle = ai.metaData

            val partnerLicensingClassname =
                    bundle.getString(PARTNER_LICENSING_METADATA)
            // A missing key yields null, which counts as no partner.
            checkPartner = !CommonUtils.isNullOrEmpty(partnerLicensingClassname)
        } catch (e: Exception) {
            // Any exception lands here, including the null meta-data case, not only a missing
            // package name.
            Logging.logErrorWithException(TAG, "Failed to load meta-data, NameNotFound: " + e.message, e)
        }

        checkPartner

    }

    // Partner License
    private var mPartnerLicenseManager: PartnerLicenseManager? = null

    /**
     * Manifest meta-data key read by both shouldCheckPartnerLicense and onActivityCreated; its
     * value must name a class loadable as PartnerLicenseManager.
     */
    private val PARTNER_LICENSING_METADATA = "com.renratia.licensing.classname"

    /**
     * Built when the fragment is constructed; the action classes reach this fragment through its
     * fragment property.
     */
    val mLicenseCheckerCallback = LicenseFragmentCheckerCallback(this@LicenseFragment)


    /**
     * Read by ApplicationErrorAction and DontAllowAction to choose between a retry and Google
     * Play; nothing in this class writes it beyond the initial 0.
     */
    var mPolicyResponse: Int = 0

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Order matters: when both flags are true only the Google check runs. For example, a false
        // Google flag plus a meta-data class name takes the partner branch.
        when {
            shouldCheckGoogleLicense -> {
                Logging.log(TAG, "Will check google license")
                toggleLoadIcon(true)
                // checkAccess reports its result through mLicenseCheckerCallback rather than
                // returning it here.
                mLicenseChecker.checkAccess(mLicenseCheckerCallback)
            }
            shouldCheckPartnerLicense -> {
                // Reads the same meta-data again; shouldCheckPartnerLicense has just found a value
                // there, so this lookup is outside any try.
                val partnerLicensingClass =
                        activity!!.packageManager.getApplicationInfo(
                                activity!!.packageName, PackageManager.GET_META_DATA)
                        .metaData
                        .getString(PARTNER_LICENSING_METADATA)
                        Logging.log(TAG, "Trying to load Partner License Manager for class: " + partnerLicensingClass )
                // The loaded manager is kept so that onDestroyView can call its onDestroy.
                mPartnerLicenseManager =
                        loadInstance(partnerLicensingClass, PartnerLicenseManager::class.java)
            }
            else -> {
                // Google license is disabled, partner license manager is not defined or partner license check is ok, just continue
                Logging.log(TAG, "Should not check google or partner licenses, calling oncomplete")
                onComplete()
            }
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement OnFragmentResultListener makes attaching fail with a
        // RuntimeException.
        if (context is OnFragmentResultListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_license, container, false)
    }

    override fun onDestroyView() {
        // Checks the same lazy flags in the same order as onActivityCreated, so the path torn down
        // matches the one started.
        if (shouldCheckGoogleLicense) {
            Logging.log(TAG, "onDestroyView. Killing LicenseChecker")
            mLicenseChecker.onDestroy()
        } else if (shouldCheckPartnerLicense) {
            mPartnerLicenseManager?.onDestroy(activity)
        }
        // super is called last, so the teardown above still has the fragment's activity.
        super.onDestroyView()
    }


    override fun onDetach() {
        super.onDetach()
        // Dropping the reference stops onComplete from calling into a detached activity.
        mListener = null
    }

    companion object {
        /**
         * Shared log tag, also used by the action classes.
         */
        val TAG = LicenseFragment::class.java.simpleName

        // Placeholder salt for the license obfuscator.
        private val SALT = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         * @return A new instance of fragment LicenseFragment.
         */
        fun newInstance(): LicenseFragment {
            // Arguments are set to an empty Bundle; nothing in this class reads them.
            val fragment = LicenseFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
