/*
 * Start-up runs as a chain of fragment tasks. onCreate adds the licence fragment, its
 * LicenseComplete result swaps in the permissions fragment, and PermissionsComplete makes this
 * activity Unity's current activity. The instance stays registered on the default EventBus from
 * onCreate to onDestroy. It uses the bus both to publish lifecycle and result events and to
 * receive cross-promo events.
 */
package com.renratia.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import com.renratia.Logging
import com.renratia.TocaConfiguration
import com.renratia.activity.tasks.LicenseComplete
import com.renratia.activity.tasks.LicenseFragment
import com.renratia.activity.tasks.OnFragmentResultListener
import com.renratia.activity.tasks.PermissionsComplete
import com.renratia.activity.tasks.PermissionsFragment
import com.renratia.crosspromo.GrownupsTile
import com.renratia.crosspromo.SettingsTile
import com.renratia.events.Events
import com.unity3d.player.UnityPlayer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The game's activity. It runs the licence task, then the permissions task, and then hands itself
 * to Unity. Activity results, permission results and lifecycle changes go out on EventBus; Back
 * goes to the back button listener first; cross-promo events show and hide the tiles.
 */
open class RenraTiaGameActivity : FragmentActivity(), OnFragmentResultListener {

    interface BackButtonListener {
        fun onBackButtonPressed(): Boolean
    }

    var backButtonListener: BackButtonListener? = null

    private val grownupsTile = GrownupsTile()
    private val settingsTile = SettingsTile()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets the platform and licence key before the first fragment is added.
        TocaConfiguration.init(this)
        EventBus.getDefault().register(this)
        // A recreated activity gets its fragments back from the fragment manager, so adding the
        // licence fragment again would run a second copy of the task.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, LicenseFragment.newInstance(), LicenseFragment.TAG)
                    .commit()
        }
    }

    override fun onFragmentComplete(result: Any) {
        Logging.log(TAG, "onFragmentComplete($result)")
        // The remove step uses !!, so a LicenseComplete with no fragment under LicenseFragment.TAG
        // throws. The permissions fragment is added with no container, so it has no view. Any
        // other result type is ignored.
        when (result) {
            is LicenseComplete -> supportFragmentManager.beginTransaction()
                    .remove(supportFragmentManager.findFragmentByTag(LicenseFragment.TAG)!!)
                    .add(PermissionsFragment.newInstance(), PERMISSIONS_TAG)
                    .commit()
            is PermissionsComplete -> UnityPlayer.currentActivity = this
        }
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().post(Events.OnLifecycleEvent(Events.Lifecycle.RESUME))
    }

    override fun onPause() {
        EventBus.getDefault().post(Events.OnLifecycleEvent(Events.Lifecycle.PAUSE))
        super.onPause()
    }

    override fun onDestroy() {
        EventBus.getDefault().post(Events.OnLifecycleEvent(Events.Lifecycle.DESTROY))
        // Posts DESTROY first and then unregisters, matching the register in onCreate; after this
        // the activity receives no cross-promo events.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        EventBus.getDefault().post(Events.OnActivityResultEvent(requestCode, resultCode, data))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // arrayOf(*permissions) copies the Array<out String> into an Array<String> for the event.
        EventBus.getDefault().post(Events.OnRequestPermissionsResultEvent(requestCode, arrayOf(*permissions), grantResults))
    }

    override fun onBackPressed() {
        // Only a listener returning true consumes Back; a null listener or a false answer falls
        // through to the default handling.
        if (backButtonListener?.onBackButtonPressed() != true) {
            super.onBackPressed()
        }
    }

    @Subscribe
    fun onCrossPromoEvent(event: Events.CrossPromoEvent) {
        // A missing key leaves that tile as it is; true shows it and false hides it.
        event.actions[Events.CrossPromoAction.GROWNUPS]?.let { if (it) grownupsTile.show(this) else grownupsTile.hide(this) }
        event.actions[Events.CrossPromoAction.SETTINGS]?.let { if (it) settingsTile.show(this) else settingsTile.hide(this) }
    }

    companion object {
        private val TAG = RenraTiaGameActivity::class.java.simpleName
        private const val PERMISSIONS_TAG = "PermissionsFragment"
    }
}
