/*
 * Exposes this app's life-server state to other callers through URI paths under the
 * package-derived authority, stored in the preferences returned by getLifePrefs. The query method
 * turns each matched path into a one-column, one-row cursor holding a stored value, a package or
 * manifest version, a platform-based redeem status, or the result of a side effect (cloud
 * registration, device-id creation, reset). The update method writes the account id, token or
 * device id back into the same preferences. The path codes must be registered in onCreate before
 * query or update can match anything.
 */
package com.renratia.life.world

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.util.Log

import com.renratia.Logging
import com.renratia.TocaConfiguration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class LifeContentProvider : ContentProvider() {

    /**
     * Lazy because a provider's context is only attached after construction; for package "a.b"
     * this yields "a.b.LifeContentProvider".
     */
    private val AUTHORITY : String by lazy { context!!.packageName + ".LifeContentProvider" }
    /**
     * Starts with no routes; onCreate adds every path, so match returns UriMatcher.NO_MATCH for
     * anything else.
     */
    private val matcher: UriMatcher by lazy { createMatcher() }

    /**
     * Each path pairs with the code that matcher.match returns for it, and query and update switch
     * on those codes.
     */
    companion object {
        private val TAG = LifeContentProvider::class.java.simpleName
        private val ACCOUNTID_PATH  = "apps"
        private val ACCOUNTID_STATUS = 1
        private val VERSION_PATH  = "version"
        private val VERSION_STATUS = 2
        private val TOKEN_PATH  = "token"
        private val TOKEN_STATUS = 3
        private val REDEEM_PATH  = "redeem"
        private val REDEEM_STATUS = 4
        private val REGISTER_PATH  = "register"
        private val REGISTER_STATUS = 5
        private val DEVICE_PATH  = "device"
        private val DEVICE_STATUS = 6
        private val RESET_PATH  = "reset"
        private val RESET_STATUS = 7
        private val WORLDVERSION_PATH  = "worldversion"
        private val WORLDVERSION_STATUS = 8
    }

    /**
     * Returns "" when no account id has been stored, including after a reset removes the key.
     */
    private fun accountId() : String? {
        return getLifePrefs(context!!).getString(LIFE_SERVER_ACCOUNTID_KEY, "")
    }
    /**
     * Used by query only when the registered flag is false; GooglePlay gives "launch", Kindle
     * "simple", any other platform "false".
     */
    private fun redeemStatus() : String {
        val platform = getCurrentPlatform(context!!)
        return when (platform) {
            TocaConfiguration.Platform.GooglePlay -> "launch"
            TocaConfiguration.Platform.Kindle -> "simple"
            else -> "false"
        }
    }
    private fun token() : String? {
        return getLifePrefs(context!!).getString(LIFE_SERVER_TOKEN_KEY, "")
    }

    /**
     * Returns the package versionName, or "" if the lookup throws.
     */
    private fun version() : String {
        var returnValue = ""
        try {
            val packageInfo = context!!.packageManager.getPackageInfo(context!!.packageName, 0)
            returnValue = packageInfo.versionName
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get version")
        }
        return returnValue
    }

    /**
     * Reads the integer meta-data "com.renratia.world.version" and turns it into a string. A
     * missing key gives "0" through getInt's default, and a manifest without any meta-data bundle
     * throws, which is caught and leaves "".
     */
    private fun worldversion() : String {
        var returnValue : String = ""
        try {
            val applicationInfo = context!!.packageManager.getApplicationInfo(context!!.packageName, PackageManager.GET_META_DATA)
            returnValue = "" + applicationInfo.metaData.getInt("com.renratia.world.version")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get version from AndroidManifest: " + e.message)
        }
        return returnValue
    }

    // Required class methods

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        // Deleting is not supported, so zero rows are always reported.
        return 0
    }

    override fun getType(uri: Uri): String {
        // Every URI, matched or not, gets the same single-item MIME type built from the authority.
        return "vnd.android.cursor.item/vnd.$AUTHORITY.item"
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // Inserting is not supported; null tells the caller no row was created.
        return null
    }

    /**
     * Registering here also forces the lazy matcher and AUTHORITY, which is safe because the
     * context is attached by now; returning true marks the provider as loaded.
     */
    override fun onCreate(): Boolean {
        matcher.addURI(AUTHORITY, ACCOUNTID_PATH, ACCOUNTID_STATUS)
        matcher.addURI(AUTHORITY, VERSION_PATH, VERSION_STATUS)
        matcher.addURI(AUTHORITY, TOKEN_PATH, TOKEN_STATUS)
        matcher.addURI(AUTHORITY, REDEEM_PATH, REDEEM_STATUS)
        matcher.addURI(AUTHORITY, REGISTER_PATH, REGISTER_STATUS)
        matcher.addURI(AUTHORITY, DEVICE_PATH, DEVICE_STATUS)
        matcher.addURI(AUTHORITY, RESET_PATH, RESET_STATUS)
        matcher.addURI(AUTHORITY, WORLDVERSION_PATH, WORLDVERSION_STATUS)
        return true
    }

    /**
     * Projection, selection and sort arguments are ignored. An unmatched URI throws
     * IllegalArgumentException instead of returning an empty cursor.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val cursor : MatrixCursor
        when (matcher.match(uri)) {
            ACCOUNTID_STATUS -> {
                cursor = MatrixCursor(arrayOf("accountid"))
                Logging.log(TAG, "ContentProvider URI match for accountid")
                cursor.newRow().add(accountId())
            }

            VERSION_STATUS -> {
                cursor = MatrixCursor(arrayOf("version"))
                Logging.log(TAG, "ContentProvider URI match for version")
                cursor.newRow().add(version())
            }

            WORLDVERSION_STATUS -> {
                cursor = MatrixCursor(arrayOf("worldversion"))
                cursor.newRow().add(worldversion())
            }

            TOKEN_STATUS -> {
                cursor = MatrixCursor(arrayOf("token"))
                Logging.log(TAG, "ContentProvider URI match for token")
                cursor.newRow().add(token())
            }

            REDEEM_STATUS -> {
                cursor = MatrixCursor(arrayOf("redeem"))
                Logging.log(TAG, "ContentProvider URI match for redeem")
                val prefs = getLifePrefs(context!!)
                // A completed registration takes priority, so "registered" is returned regardless
                // of platform.
                if (prefs.getBoolean(LIFE_SERVER_HAS_REGISTERED, false)) {
                    cursor.newRow().add("registered")
                }
                else {
                    cursor.newRow().add(redeemStatus())
                }

            }

            REGISTER_STATUS -> {
                // Blocks the calling thread until the cloud registration coroutine has finished
                cursor = MatrixCursor(arrayOf("register"))
                // The query thread waits for registerInCloud on the default dispatcher; a true
                // result is reported as 1 and false as 0.
                val success = runBlocking(Dispatchers.Default) { registerInCloud(context!!) }
                cursor.newRow().add(when (success) {
                    true -> 1
                    false -> 0
                })
            }

            DEVICE_STATUS -> {
                cursor = MatrixCursor(arrayOf("device"))
                Logging.log(TAG, "ContentProvider URI match for device")
                // The device id is created once with obscureDeviceId and cached, so later queries
                // return the stored value until a reset or update replaces it.
                var device = getLifePrefs(context!!).getString(LIFE_SERVER_DEVICEID, "")
                if (device!!.isEmpty()) {
                    device = obscureDeviceId(context!!)
                    getLifePrefs(context!!).edit().putString(LIFE_SERVER_DEVICEID, device).apply()
                }
                cursor.newRow().add(device)
            }

            RESET_STATUS -> {
                cursor = MatrixCursor(arrayOf("reset"))
                Logging.log(TAG, "ContentProvider URI match for reset")
                // Putting null for a string key removes it, so after apply the getters fall back
                // to their "" defaults and the registered flag reads false. The world version key
                // is cleared here as well.
                val edit = getLifePrefs(context!!).edit()
                edit.putBoolean(LIFE_SERVER_HAS_REGISTERED, false)
                edit.putString(LIFE_SERVER_TOKEN_KEY, null)
                edit.putString(LIFE_SERVER_DEVICEID, null)
                edit.putString(LIFE_SERVER_ACCOUNTID_KEY, null)
                edit.putString(LIFE_SERVER_WORLDVERSION_KEY, null)
                edit.apply()
                cursor.newRow().add("Ok")
            }

            else -> throw IllegalArgumentException("Unsupported uri " + uri)
        }

        return cursor
    }

    /**
     * Only the account id, token and device paths are writable. The method returns 1 after a write
     * and 0 for a null URI or an empty value; any other path throws.
     */
    override fun update(uri: Uri?, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        if (uri == null) return 0
        when (matcher.match(uri)) {
            ACCOUNTID_STATUS -> {
                // A missing or non-string "accountid" value becomes "" and is rejected, so a
                // stored id is never overwritten with an empty one.
                val accountId = values?.get("accountid") as? String ?: ""
                if (accountId.isEmpty()) return 0
               getLifePrefs(context!!).edit().putString(LIFE_SERVER_ACCOUNTID_KEY, accountId).apply()
            }

            TOKEN_STATUS -> {
                val token = values?.get("token") as? String ?: ""
                if (token.isEmpty()) return 0
                getLifePrefs(context!!).edit().putString(LIFE_SERVER_TOKEN_KEY, token).apply()
            }

            DEVICE_STATUS -> {
                val device = values?.get("device") as? String ?: ""
                if (device.isEmpty()) return 0
                getLifePrefs(context!!).edit().putString(LIFE_SERVER_DEVICEID, device).apply()
            }

            else -> throw IllegalArgumentException("Unsupported uri " + uri)
        }
        return 1
    }

    /**
     * Builds an empty matcher whose root matches nothing; the routes are added in onCreate.
     */
    private fun createMatcher()=
            UriMatcher(UriMatcher.NO_MATCH)

}
