/*
 * Runs a runtime-permission check for the host activity. It reads every permission the app's
 * manifest requests, asks the OS about those on the dangerous list, and, if any are ungranted,
 * shows an alert whose button opens the system permission request. Results arrive as EventBus
 * events rather than fragment callbacks, so the fragment registers on attach and unregisters on
 * detach. Permission results update the shared permissions list; an activity result carrying this
 * fragment's request code re-runs the whole check. When nothing is ungranted, the attached
 * listener receives PermissionsComplete; when only permanently denied permissions remain, the user
 * is sent to the app settings screen instead.
 */
package com.renratia.activity.tasks

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renratia.Logging
import com.renratia.R
import com.renratia.events.Events
import com.renratia.extensions.alertNeutral
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class PermissionsFragment : Fragment() {

    private var mListener: OnFragmentResultListener? = null

    /**
     * Holds one entry per manifest permission. A negative status means ungranted:
     * PERMISSION_DENIED is -1 and the permanently denied marker is -666, while PERMISSION_GRANTED
     * is 0.
     */
    private val permissions = ArrayList<PermissionInfo>()

    /**
     * The status holds a PackageManager grant value or PERMISSION_PERMANENTLY_DENIED;
     * shouldShowRationale defaults to false for non-dangerous entries.
     */
    private data class PermissionInfo(
            val name: String,
            var status: Int,
            var shouldShowRationale: Boolean = false
    )

    companion object {
        // Devices on API level 15 and below get a shorter list.
        val dangerousPermissions = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) listOf(
                android.Manifest.permission.READ_CALENDAR,
                android.Manifest.permission.WRITE_CALENDAR,
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.WRITE_CONTACTS,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.READ_CALL_LOG,
                android.Manifest.permission.WRITE_CALL_LOG,
                android.Manifest.permission.ADD_VOICEMAIL,
                android.Manifest.permission.USE_SIP,
                android.Manifest.permission.PROCESS_OUTGOING_CALLS,
                android.Manifest.permission.BODY_SENSORS,
                android.Manifest.permission.SEND_SMS,
                android.Manifest.permission.RECEIVE_SMS,
                android.Manifest.permission.READ_SMS,
                android.Manifest.permission.RECEIVE_WAP_PUSH,
                android.Manifest.permission.RECEIVE_MMS,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) else listOf(
                android.Manifest.permission.READ_CALENDAR,
                android.Manifest.permission.WRITE_CALENDAR,
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.WRITE_CONTACTS,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.ADD_VOICEMAIL,
                android.Manifest.permission.USE_SIP,
                android.Manifest.permission.PROCESS_OUTGOING_CALLS,
                android.Manifest.permission.SEND_SMS,
                android.Manifest.permission.RECEIVE_SMS,
                android.Manifest.permission.READ_SMS,
                android.Manifest.permission.RECEIVE_WAP_PUSH,
                android.Manifest.permission.RECEIVE_MMS,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        private val TAG = PermissionsFragment::class.java.simpleName
        // The same code is used for both the permission request and the app settings screen, so
        // onActivityResult matches on it.
        private var REQUEST_CODE = 123
        // This value is negative, so every status < 0 filter treats it as ungranted, yet it
        // differs from -1 so the result handler can send the user to settings instead of asking
        // again.
        private var PERMISSION_PERMANENTLY_DENIED = -666
        // Attaches an empty argument bundle; none of the shown code reads any arguments.
        fun newInstance(): PermissionsFragment {
            val fragment = PermissionsFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Rebuilds the list from scratch, so any earlier status, including the permanently denied
     * marker, is replaced by the OS's current answer. Non-dangerous entries are recorded as
     * granted, so they never count as ungranted.
     */
    private fun checkPermissions() {
        permissions.clear()
        val manifestPermissions: List<String> = try {
            activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.asList()
        } catch(e: PackageManager.NameNotFoundException) {
            // A lookup of the app's own package name is not expected to fail, so the checked
            // exception is rethrown unchecked.
            throw RuntimeException("Weird NameNotFoundException while checking permissions.", e)
        }
        manifestPermissions.forEach { permission ->
            if (dangerousPermissions.contains(permission)) {
                // its dangerous lets check with the OS permissions to see if it's granted
                val status = ContextCompat.checkSelfPermission(activity, permission)
                // This API is useful for determining if we should show a message to the user.
                // This is false the first time a permission is requested and will be true if the
                // user has denied this permission once before.
                val rationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
                permissions.add(PermissionInfo(permission, status, rationale))
            } else {
                // not dangerous, ignore as every one should have access to this one.
                // Default Status for Permission.
                permissions.add(PermissionInfo(permission, PackageManager.PERMISSION_GRANTED))
            }
        }
    }

    private fun onComplete() {
        Logging.log(TAG, "onFragmentComplete()")
        // After onDetach the listener is null, and completion is then not reported.
        mListener?.onFragmentComplete(PermissionsComplete())
    }

    private fun presentLinkToAppSettingsForUser() {
        Logging.log(TAG, "presentLinkToAppSettingsForUser")
        // Reached only when no entry is plainly denied and at least one is permanently denied; the
        // system dialog would no longer ask for those.
        activity.alertNeutral(
                activity.getString(R.string.permissions_title),
                activity.getString(R.string.permissions_info_2).replace("[App Name]", activity.getString(R.string.app_name)),
                activity.getString(R.string.permissions_app_settings),
                {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    // Opens the app details screen for this package. When an OnActivityResultEvent
                    // with REQUEST_CODE comes back, runPermissionFlow re-reads every status from
                    // the OS.
                    activity.startActivityForResult(intent.setData(Uri.fromParts("package", activity.packageName, null)), REQUEST_CODE)
                })
    }

    private fun presentPermissionRequestForUser() {
        Logging.log(TAG, "presentPermissionRequestForUser")
        activity.alertNeutral(
                activity.getString(R.string.permissions_title),
                activity.getString(R.string.permissions_info_1).replace("[App Name]", activity.getString(R.string.app_name)),
                activity.getString(R.string.permissions_next),
                {
                    // The filter runs when the button is tapped, so it uses the latest list. It
                    // requests both denied (-1) and permanently denied (-666) entries.
                    ActivityCompat.requestPermissions(activity, permissions.filter { it.status < 0 }.map{ it.name }.toTypedArray(), REQUEST_CODE)
                })
    }

    private fun runPermissionFlow() {
        // The statuses must be refreshed before the count and the branch below read them.
        checkPermissions()
        Logging.log(TAG, "After checking permissions whe have: ${permissions.count { it.status < 0 }} ungranted permissions.")
        // If everything is granted we are done.
        if (permissions.none { it.status < 0 }) {
            onComplete()
        } else {
            presentPermissionRequestForUser()
        }
    }

    @Subscribe
    fun onActivityResult(event: Events.OnActivityResultEvent) {
        // Results with any other request code are ignored.
        if (REQUEST_CODE == event.requestCode) {
            runPermissionFlow()
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A host that does not implement the listener makes attach throw, which fails fast before
        // the flow starts in onCreate.
        if (context is OnFragmentResultListener) {
            mListener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement OnFragmentInteractionListener")
        }

        // EventBus throws if an object is registered twice, so registration is skipped when the
        // fragment is already subscribed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onAttach has already run here, so the listener and the event subscriptions exist before
        // any dialog can produce a result.
        runPermissionFlow()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The fragment has no UI of its own; it only shows dialogs through the activity.
        return null
    }

    override fun onDetach() {
        Logging.log(TAG, "onDetach")
        super.onDetach()
        if (EventBus.getDefault().isRegistered(this)) {
            // Unregistering stops later events from touching a fragment that has no activity.
            EventBus.getDefault().unregister(this)
        }
        mListener = null
    }

    @Subscribe
    fun onRequestPermissionsResult(event: Events.OnRequestPermissionsResultEvent) {
        Logging.log(TAG, "onRequestPermissionsResult")

        // grantResults is read in parallel with permissionNames. For example, names [CAMERA,
        // READ_SMS] with results [0, -1] mark CAMERA as granted and READ_SMS as denied. A name not
        // in the list is skipped by the find with ?.
        event.permissionNames.forEachIndexed { i, pName ->
            if (event.grantResults[i] == PackageManager.PERMISSION_DENIED) {
                // Check if we have talked to the user about this before.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, pName)) {
                    // Denied with no rationale means the system will not show the dialog again, so
                    // the entry gets the settings-only marker.
                    permissions.find { it.name == pName }?.status = PERMISSION_PERMANENTLY_DENIED
                } else {
                    permissions.find { it.name == pName }?.status = PackageManager.PERMISSION_DENIED
                }
            } else {
                permissions.find { it.name == pName }?.status = PackageManager.PERMISSION_GRANTED
            }
        }

        // Ask again for permissions that were denied; if any were permanently denied,
        // point the user to the app settings to grant access manually.
        if (permissions.any { it.status == PackageManager.PERMISSION_DENIED }) {
            // A plain denial takes precedence. With one denied and one permanently denied entry,
            // the user is asked again, and that request includes both, since the filter is status
            // < 0.
            presentPermissionRequestForUser()
        } else if (permissions.any { it.status == PERMISSION_PERMANENTLY_DENIED }) {
            presentLinkToAppSettingsForUser()
        } else {
            // Reached only when every result was granted, or when the event named no entry still
            // ungranted.
            onComplete()
        }
    }
}
