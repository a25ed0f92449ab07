/*
 * Defines the event types passed around the app: marker classes that carry no data, and data
 * classes that wrap configuration, lifecycle, activity-result, permission and cross-promo
 * callbacks.
 */
package com.renratia.events

import android.content.Intent
import android.content.res.Configuration

class Events {
    class RemoveOverlayEvent
    class PauseUnityEvent
    class ResumeUnityEvent

    class OnUIChangedEvent

    data class OnConfigurationChangedEvent(val newConfig: Configuration)

    data class OnLifecycleEvent(val event: Events.Lifecycle)
    enum class Lifecycle {
        RESUME,
        PAUSE,
        DESTROY
    }

    data class OnActivityResultEvent(val requestCode: Int, val resultCode: Int, val data: Intent?)

    /**
     * The generated equals and hashCode compare these two arrays by identity, not by content.
     */
    data class OnRequestPermissionsResultEvent(val requestCode: Int, val permissionNames: Array<String>, val grantResults: IntArray)


    /**
     * Each action maps to a Boolean flag, and url is an empty string when no value is passed.
     */
    data class CrossPromoEvent(val actions: Map<CrossPromoAction, Boolean>, val url: String = "")
    enum class CrossPromoAction {
        PROMO,
        GROWNUPS,
        SETTINGS,
        ENABLE
    }
}
