/*
 * Shares a login token, a device id and redeem status with other installed apps through their
 * content providers whose authority contains CONTENT_PROVIDER_NAME, with every public call using
 * UnityPlayer.currentActivity as its context. Token writes go to local preferences and are then
 * pushed to each matching same-signer provider; token reads ask those providers only when the
 * stored value is empty. Redeem calls read a provider's redeem path as a status string and its
 * register path as a boolean. The two private Cursor helpers decode both: they read column 0 of
 * the first row and close the cursor. launchRedeem starts another app's redeem activity and keeps
 * this object on EventBus until one activity result event arrives.
 */
package com.renratia.life.world

import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Process

import com.renratia.Logging
import com.renratia.Logging.log
import com.renratia.TocaConfiguration
import com.renratia.events.Events
import com.unity3d.player.UnityPlayer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject

object WorldNativeBridge {
    val TAG = WorldNativeBridge::class.java.simpleName


    /**
     * Name of content provider used to communicate
     * over processes to for simple redeem.
     */
    var CONTENT_PROVIDER_NAME = "LifeContentProvider"
        /**
         * Only this object can change the name, and every authority match below depends on it,
         * including the authority built in appStatus.
         */
        private set

    /**
     * Prepare and open simple redeem activity.
     */

    fun launchRedeem(bundleId: String) {
        log(TAG, "launchRedeem($bundleId)")
        // Nothing starts if the package has no activity whose name ends in
        // StandaloneRedeemActivity.
        launchStandaloneApp(bundleId)
    }

    fun getToken(): String {
        return getTokenWithContext(UnityPlayer.currentActivity)
    }

    fun setToken(token: String) {
        log(TAG, "setToken()")
        val activity = UnityPlayer.currentActivity
        setTokenWithContext(token, activity)
    }

    fun register() {
        // Registration runs only for Google Play and Kindle builds; other platforms return without
        // doing any work.
        if (TocaConfiguration.platform == TocaConfiguration.Platform.GooglePlay || TocaConfiguration.platform == TocaConfiguration.Platform.Kindle) {
            val activity = UnityPlayer.currentActivity
            // A stored true under LIFE_SERVER_HAS_REGISTERED skips registration; this method only
            // reads that flag.
            if (getLifePrefs(activity).getBoolean(LIFE_SERVER_HAS_REGISTERED, false)) {
                log(TAG, "App has already registered on server, will not register on server again")
            } else {
                // The caller returns at once, and the Deferred is never awaited, so an exception
                // thrown inside stays in the coroutine.
                GlobalScope.async(Dispatchers.Default) {
                    // runBlocking holds this Default worker until requestToken finishes, so the
                    // empty check below always sees the final token.
                    val token = runBlocking { requestToken(activity) }

                    if (token.isEmpty()) {
                        Logging.logWarning(TAG,"register() -> Cannot register, failed to get valid token. Token was empty.")
                    } else {
                        log(TAG, "register() -> Registering Standalone ${activity.packageName} on Life api")
                        // The registration result is only logged and never returned to the Unity
                        // side.
                        val successfulRegistration = registerInCloud(activity, retryOnUnauthorized = true)
                        log(TAG, "register() -> Using science to measure the success rate on API registration -> $successfulRegistration")
                    }
                }
            }
        }
    }

    /**
     * Runs two passes. The first keeps the authorities whose redeem path answers "simple". The
     * second queries the register path of only those authorities.
     */
    fun redeemAllSimpleRedeems() {
        log(TAG, "redeemAllSimpleRedeems()")
        val activity = UnityPlayer.currentActivity

        val redeemableApps = ArrayList<String>()

        // Find installed redeemable apps
        activity.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)
                .mapNotNull { it.providers }
                .flatMap {
                    // The leading dot means the name must follow a prefix. For example
                    // com.example.app.LifeContentProvider matches, but an authority that begins
                    // with the name does not.
                    it.filter { it.authority != null && it.authority.contains(".$CONTENT_PROVIDER_NAME") }
                }
                .forEach {
                    // Any failure from the query drops that provider silently, and the loop moves
                    // on to the next one.
                    try {
                        log(TAG, "redeemAllSimpleRedeems() -> Found a content provider (${it.authority}. Will launch silent redeem flow.")
                        val redeemStatus = activity.contentResolver.query(Uri.parse("content://${it.authority}/redeem"),
                                null,
                                null,
                                null,
                                null).getStringValue("")

                        when (redeemStatus) {
                            "simple" -> redeemableApps.add(it.authority)
                            else -> log(TAG, "redeemAllSimpleRedeems() -> Cannot simple redeem ${it.authority}. Redeem status: $redeemStatus")
                        }
                    } catch(e: Exception) {
                        // Intentionally swallow exception
                    }
                }

        log(TAG, "redeemAllSimpleRedeems() -> Found installed and redeemable apps: $redeemableApps")

        // Redeem part
        activity.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)
                .mapNotNull { it.providers }
                .flatMap {
                    // The installed packages are listed again, and only providers whose authority
                    // was collected in the first pass are kept; the safe call tolerates null
                    // entries in a providers array.
                    it.filter { redeemableApps.contains(it?.authority) }
                }
                .forEach {
                    try {
                        log(TAG, "redeemAllSimpleRedeems() -> Will silently redeem: ${it.authority}.")
                        // Integer 1 in column 0 gives true; any other value, a null cursor or no
                        // rows gives false. The value is only logged.
                        val isRedeemable = activity.contentResolver.query(Uri.parse("content://${it.authority}/register"),
                                null,
                                null,
                                null,
                                null).getBooleanValue(false)
                        log(TAG, "redeemAllSimpleRedeems() -> Is good? $isRedeemable")
                    } catch (e: Exception) {
                        // intentionally swallow
                    }
                }

    }

    fun getDeviceId(): String {
        return obscureDeviceId(UnityPlayer.currentActivity)
    }

    /**
     * Check if a list of packages are installed on the machine
     * and their redeem status
     *
     * @param bundleIds a valid json array in string format of bundleids (could be an empty array)
     * @return a json string of key value pairs of bundleids and their redeem status. If an app is not installed on the device its key is not present.
     */
    fun appStatus(bundleIds: String): String {
        log(TAG, "appStatus($bundleIds)")
        // "{}" is returned for empty input, when none of the ids are installed, and when parsing
        // or any lookup throws.
        var result = "{}"

        try {
            if (bundleIds.isNotEmpty()) {

                val arr = JSONArray(bundleIds)
                // A non-string element, such as the 1 in [1], throws on the cast, and the outer
                // catch turns that into "{}".
                val searchIds = (0 until arr.length()).map { arr[it] as String }

                // Get a matching set of ids
                val activity = UnityPlayer.currentActivity
                // Only packages that are both requested and installed survive. With ["a","b"]
                // requested and only b installed, the result has a key for b alone.
                val installedIds = activity.packageManager.getInstalledApplications(PackageManager.GET_META_DATA).filter { searchIds.contains(it.packageName) }.map { it.packageName }

                log(TAG, "appStatus() -> found ${installedIds.size} installed apps")

                if (installedIds.isNotEmpty()) {

                    val redeemMap = installedIds.map {
                        try {
                            // The authority is built as package name, dot, CONTENT_PROVIDER_NAME.
                            // A missing provider, null cursor or failed query leaves an empty
                            // status for that package instead of dropping it.
                            Pair(it, activity.contentResolver.query(Uri.parse("content://$it.$CONTENT_PROVIDER_NAME/redeem"),
                                    null,
                                    null,
                                    null,
                                    null).getStringValue(""))

                        } catch (ex: Exception) {
                            // intentionally swallow
                            Pair(it, "")
                        }
                    }.toMap()

                    // The caller receives a flat object such as {"b":"simple"}.
                    result = JSONObject(redeemMap).toString()
                }
            }
        } catch (e: Exception) {
            Logging.logErrorWithException(TAG,"Exception thrown when getting app status for $bundleIds. Ex: ${e.message}", e)
        }

        return result
    }

    fun simpleRedeem(bundleId: String): Boolean {
        log(TAG, "simpleRedeem($bundleId)")
        return contentProviderRedeem(bundleId)
    }

    @Subscribe
    fun onActivityResult(event: Events.OnActivityResultEvent) {
        log(TAG, "Received result from activity: Requestcode: " + event.requestCode + ", Resultcode: " + event.resultCode)
        // The request code is not checked, so any OnActivityResultEvent posted while subscribed
        // ends the subscription after one delivery.
        EventBus.getDefault().unregister(this)
    }

    private fun launchStandaloneApp(bundleid: String) {
        log(TAG, "launchStandaloneApp($bundleid)")
        val activity = UnityPlayer.currentActivity
        // getPackageInfo throws NameNotFoundException when bundleid is not installed, and that
        // exception reaches the caller.
        val standaloneActivity = activity.packageManager.getPackageInfo(bundleid, PackageManager.GET_ACTIVITIES).activities?.firstOrNull { it.name.endsWith("StandaloneRedeemActivity") }

        standaloneActivity?.let {
            log(TAG, "launchStandaloneApp() -> Found activity, will launch start intent.")
            val cn = ComponentName(it.applicationInfo.packageName, it.name)
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.component = cn

            // EventBus throws on double registration, so this check lets launchRedeem be called
            // again before a result arrives.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }

            log(TAG, "launchStandaloneApp -> Will start activity from pid: " + Process.myPid())
            // The result comes back as an OnActivityResultEvent, which onActivityResult receives.
            activity.startActivityForResult(intent, 100)
        }
    }

    /**
     * Silently redeem bundleId through its content provider
     */
    private fun contentProviderRedeem(bundleId: String): Boolean {
        log(TAG, "contentProviderRedeem($bundleId)")
        val activity = UnityPlayer.currentActivity
        val infos = activity.packageManager.getInstalledPackages(
                PackageManager.GET_PROVIDERS
        ).mapNotNull { it.providers }

        infos.flatMap {
            // The bundle id is part of the match here. For bundleId a.b, the authority must
            // contain a.b.LifeContentProvider.
            it.filter { it.authority != null && it.authority.contains("$bundleId." + CONTENT_PROVIDER_NAME) }
        }.forEach {
            try {
                log(TAG, "Found a content provider (${it.authority}. Will launch silent redeem flow.")
                // The first provider whose query does not throw decides the result. One that
                // throws is skipped, and false follows only if none answers.
                return activity.contentResolver.query(Uri.parse("content://${it.authority}/register"),
                        null,
                        null,
                        null,
                        null).getBooleanValue(false)
            } catch (e: Exception) {
                // try the next provider
            }
        }
        return false
    }

    private fun Cursor?.getBooleanValue(def: Boolean): Boolean {
        var result = def
        this?.let {
            if (it.moveToFirst()) {
                // Only the integer 1 counts as true; 0, 2 and -1 all give false.
                result = it.getInt(0) == 1
            }
            // The cursor is closed whether or not it had a row, so callers never close it
            // themselves.
            it.close()
        }
        return result
    }

    private fun Context.isSameSigner(otherPackage: String?): Boolean {
        if (otherPackage == null) return false
        // A package that is not installed yields a non-match code, so the result is false rather
        // than an exception.
        return packageManager.checkSignatures(packageName, otherPackage) == PackageManager.SIGNATURE_MATCH
    }

    private fun Cursor?.getStringValue(def: String): String {
        var result = def
        this?.let {
            if (it.moveToFirst()) {
                result = it.getString(0)
            }
            it.close()
        }
        return result
    }

    fun setTokenWithContext(token: String, context: Context) {
        log(TAG, "setToken()")

        // Obscured device id, empty when the token is empty
        val deviceid = if (token != "") {
            obscureDeviceId(context)
        } else ""


        // apply writes to disk in the background, but the in-memory value is visible to
        // getTokenWithContext at once.
        getLifePrefs(context).edit().putString(LIFE_SERVER_TOKEN_KEY, token).apply()

        // Find all listening content providers and send token to them
        context.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)
                .mapNotNull { it.providers }
                .flatMap {
                    // The name may appear anywhere in the authority, and the provider's package
                    // must pass the signature match with this app.
                    it.filter { (it.authority?.contains(CONTENT_PROVIDER_NAME) ?: false) && context.isSameSigner(it.packageName) }
                }
                .forEach {
                    try {
                        log(TAG, "Propagating token and deviceid to provider Auth: ${it.authority}, Name: ${it.name}, Package: ${it.packageName}")
                        // Two separate updates go to the token and device paths. If the first
                        // throws, the device update is not attempted for that provider, and the
                        // error is logged.
                        var cv = ContentValues(1)
                        cv.put("token", token)
                        context.contentResolver.update(Uri.parse("content://${it.authority}/token"), cv, "", arrayOf<String>())

                        cv = ContentValues(1)
                        cv.put("device", deviceid)
                        context.contentResolver.update(Uri.parse("content://${it.authority}/device"), cv, "", arrayOf<String>())

                    } catch (e: Exception) {
                        Logging.logError(TAG,"Failed to update token or deviceid for provider with authority: ${it.authority}, name: ${it.name}, package: ${it.packageName}: ${e.message}")
                    }
                }
    }

    fun getTokenWithContext(context: Context = UnityPlayer.currentActivity): String {
        log(TAG, "getToken()")
        // The local preference wins; only an empty stored token triggers the provider scan.
        var result = getLifePrefs(context).getString(LIFE_SERVER_TOKEN_KEY, "")
        if (result.isEmpty()) {

            // After mapping each package, the outer first picks the first non-empty token in
            // installed-package order. It throws if every package gave an empty string, and this
            // catch turns that into "".
            result = try {
                context.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS).
                  mapNotNull { it.providers }.
                  map {
                      log(TAG, "Will check providerinfos for legit contentprovider..")
                      try {
                          // First provider of this package that matches
                          val info = it.first { it != null && (it.authority?.contains(CONTENT_PROVIDER_NAME) ?: false) && context.isSameSigner(it.packageName) }
                          if (info == null) return ""
                          // Extract token
                          log(TAG, "Fetching token from ${info.authority}")
                          context.contentResolver.query(Uri.parse("content://${info.authority}/token"),
                            null,
                            null,
                            null,
                            null).getStringValue("")
                      } catch (e: Exception) {
                          ""
                      }
                  }.first { it.isNotEmpty() }
            } catch (e: Exception) {
                log(TAG, "getToken() -> Failed to get propagated token.")
                ""
            }
        }

        return result
    }
}
