/*
 * Handles the client side of the life server: one private preferences file holds the token, a
 * hashed device id, the platform name and a registration flag, and all requests are JSON posts
 * made with the blocking Apache HTTP client. registerInCloud gets a token from requestToken before
 * it posts the product. On a 401 it forces requestToken to create a new account, and it may then
 * retry once. requestToken looks in preferences first, then through WorldNativeBridge, and only
 * then posts to /accounts with the id from obscureDeviceId. Every network call here is synchronous
 * and blocks the calling thread.
 */
package com.renratia.life.world

import android.content.Context
import android.net.ConnectivityManager
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Log

import com.renratia.Logging
import com.renratia.Logging.log
import com.renratia.TocaConfiguration
import com.renratia.utils.ResourceUtil

import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.security.MessageDigest

import kotlinx.coroutines.runBlocking

import org.apache.http.HttpResponse
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.BasicResponseHandler
import org.apache.http.impl.client.DefaultHttpClient
import org.json.JSONObject

/**
 * Name of the one preferences file that every helper here uses. The keys below index into it,
 * except LIFE_SERVER_URL_KEY, which names a string resource that getLifeBaseUrl reads.
 */
const val LIFE_SERVER_PREFS = "lifeserver"
const val LIFE_SERVER_ACCOUNTID_KEY = "lifeserver_accountid"
const val LIFE_SERVER_DEVICEID = "lifeserver_device"
const val LIFE_SERVER_URL_KEY = "lifeserver_url"
const val LIFE_SERVER_TOKEN_KEY = "lifeserver_token"
const val LIFE_SERVER_HAS_REGISTERED = "lifeserver_hasregistered_on_server"
const val LIFE_SERVER_WORLDVERSION_KEY = "com.renratia.world.version"
const val PREFS_PLATFORM_KEY = "life_platform"
const val TAG = "com.renratia.life.API"

fun getLifePrefs(context: Context): SharedPreferences {
    return context.getSharedPreferences(LIFE_SERVER_PREFS, Context.MODE_PRIVATE)
}

fun getCurrentPlatform(context: Context): TocaConfiguration.Platform {

    // A cached name skips the TocaConfiguration lookup. If the stored text is not a valid enum
    // name, valueOf throws, the failure is logged, and the platform is worked out again and the
    // cache overwritten.
    val platformPref = getLifePrefs(context).getString(PREFS_PLATFORM_KEY, "")
    if (platformPref.isNotEmpty()) {
        try {
            return TocaConfiguration.Platform.valueOf(platformPref)
        } catch (ex: Exception) {
            log(TAG, "Failed to parse platform")
        }

    }

    TocaConfiguration.init(context)
    val platform = TocaConfiguration.platform
    // The enum is stored in its string form so that valueOf above can parse it on later calls.
    // commit writes synchronously, before the function returns.
    getLifePrefs(context).edit().putString(PREFS_PLATFORM_KEY, "" + platform).commit()
    return platform
}

fun getLifeBaseUrl(context: Context): String {
    return ResourceUtil.getResourceString(context, LIFE_SERVER_URL_KEY)
}

/**
 * Returns true only when a network is connected or connecting and a TCP connection to the server's
 * host on port 80 opens within 1500 ms. Any exception, such as a malformed URL, a timeout or a
 * refused connection, gives false.
 */
fun isLifeServerReachable(context: Context): Boolean {
    try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo

        if (activeNetwork?.isConnectedOrConnecting == true) {
            val url = URL(getLifeBaseUrl(context))

            val host = url.host
            val port = 80

            val sock = Socket()
            sock.connect(InetSocketAddress(host, port), 1500)
            sock.close()

            return true
        } else {
            return false
        }
    } catch (e: Exception) {
        Log.i(TAG, "Super die")
    }

    return false
}

/**
 * Gives an id that stays the same for this install. The first call hashes ANDROID_ID with SHA-1
 * and caches the hex string built from the digest, and later calls return that cached string
 * unchanged.
 */
fun obscureDeviceId(context: Context): String {
    val prefs = getLifePrefs(context)
    var ret = ""

    val existingDeviceId = prefs.getString(LIFE_SERVER_DEVICEID, "")
    if (existingDeviceId.isNotEmpty()) {
        ret = existingDeviceId
    } else {
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        val digest = MessageDigest.getInstance("SHA1")
        digest.reset()
        digest.update(deviceId.toByteArray())

        for (byte in digest.digest()) {
            ret += Integer.toString((byte.toInt() and 0xff) + 0x100, 16).substring(1)
        }

        prefs.edit().putString(LIFE_SERVER_DEVICEID, ret).apply()
    }

    return ret
}

/**
 * Returns true only on HTTP 200, which also sets LIFE_SERVER_HAS_REGISTERED. A 401 forces a new
 * token. With retryOnUnauthorized, the call repeats once with retrying turned off, so the
 * recursion is at most two deep. Any other status or a caught exception returns false.
 */
fun registerInCloud(context: Context, bundleId: String = context.packageName, retryOnUnauthorized: Boolean = false): Boolean {
    log(TAG, "registerInCloud(context, $bundleId, $retryOnUnauthorized)")

    val url = getLifeBaseUrl(context) + "/products/standalone"

    // applicationId and store are fixed. Only productId varies, and it comes from bundleId, which
    // defaults to the package name.
    val data = "{ \"applicationId\": \"com.renratia.tocalifeworld\", \"productId\": \"" + bundleId + "\", \"store\": \"toca\"}"

    var didRegister = false

    // An empty result means requestToken neither found nor created a token, so no registration
    // request is sent.
    val token: String = try { runBlocking { requestToken(context) } } catch (ex: Exception) { "" }
    if (token.isEmpty()) {
        Logging.log(TAG, "Failed to login to service. Have no token, aborting request.")

        return didRegister
    }

    val httpPost = HttpPost(url)

    httpPost.addHeader("Authorization", "Bearer " + token)

    log(TAG, "Using Authorization header with bearer token.")

    val entity = StringEntity(data, "UTF-8")
    entity.setContentType("application/json")
    httpPost.entity = entity

    var response: HttpResponse?

    val client = DefaultHttpClient()

    try {
        Logging.log(TAG, "Executing request.")

        response = client.execute(httpPost)

        Logging.log(TAG, "Request executed. Response: ${response?.statusLine}")

        val message: String

        if (response == null) {
            message = "Null HTTP response!?"
        } else if (response.statusLine.statusCode == 200) {
            log(TAG, "200 from server, all is good")

            didRegister = true

            getLifePrefs(context).edit().putBoolean(LIFE_SERVER_HAS_REGISTERED, didRegister).apply()

            return didRegister
        } else if (response.statusLine.statusCode == 401) {
            // requestToken saves the new token to preferences itself, so the return value is
            // ignored here. The retry call reads the token back through its own non-forced
            // requestToken.
            runBlocking { requestToken(context, true) }
            log(TAG, "Unauthorized at " + getLifeBaseUrl(context) + ". Will update token...")

            if (retryOnUnauthorized) {
                return registerInCloud(context, bundleId, false)
            } else {
                return didRegister
            }
        } else {
            // BasicResponseHandler throws for any status of 300 or more, so those responses reach
            // the catch block below rather than this message.
            val responseString = BasicResponseHandler().handleResponse(response)
            message = "Server returned " + response.statusLine.statusCode + ": " + responseString
        }

        log(TAG, message)
    } catch (ex: Exception) {
        Logging.log(TAG, "ex: " + ex.message)
        Logging.logErrorWithException(TAG, "Exception thrown while registering with IAP server", ex)
    } finally {
        client.connectionManager.shutdown()
    }

    return didRegister
}

/**
 * Without forceRefresh, a token already in preferences or available from WorldNativeBridge is
 * returned with no network call. Otherwise it creates an account and reads the "token" field of
 * the JSON reply. A non-200 status or a bad reply gives an empty string, and an exception from
 * execute goes up to the caller.
 */
fun requestToken(context: Context, forceRefresh: Boolean = false): String {
    log(TAG, "requestToken(context, $forceRefresh)")
    var token = ""

    if (!forceRefresh) {
        log(TAG, "requestToken() -> Looking for token in private storage")
        val preferencesToken = getLifePrefs(context).getString(LIFE_SERVER_TOKEN_KEY, "")

        if (preferencesToken.isNotEmpty()) {
            return preferencesToken
        } else {
            log(TAG, "requestToken() -> Looking for token in other life apps")
            val appToken = WorldNativeBridge.getTokenWithContext(context)

            //If app token is there, write to private storage then return
            if (appToken.isNotEmpty()) {
                // Copying the token into this app's preferences makes later calls return at the
                // first check, without asking the bridge.
                getLifePrefs(context).edit().putString(LIFE_SERVER_TOKEN_KEY, appToken).commit()
                return appToken
            }
        }
    }

    val url = getLifeBaseUrl(context) + "/accounts"
    log(TAG, "requestToken() -> No token found, creating new account at $url.")

    val data = "{ \"name\": \"Default\", \"password\": \"\", \"email\": \"\", \"deviceId\": \"" + obscureDeviceId(context) + "\" }"

    val httpPostRequest = HttpPost(url)
    val entity = StringEntity(data, "UTF-8")
    entity.setContentType("application/json")
    httpPostRequest.entity = entity

    var error = ""

    val client = DefaultHttpClient()
    val response = client.execute(httpPostRequest)
    if (response == null) {
        error = "Null response when requesting token from server."
    } else if (response.statusLine.statusCode == 200) {
        log(TAG, "Ok response from server. Will handle token.")

        try {
            val responseString = BasicResponseHandler().handleResponse(response)
            // A missing field makes JSONObject.get throw, and a non-string value makes the cast
            // throw. Either way the catch records an error and token stays empty.
            token = JSONObject(responseString).get("token") as String
        } catch (ex: Exception) {
            error = "An exception was thrown when token was fetched: " + ex.message
        }

    } else {
        error = "Unexpected response code when fetching token. Status code: " + response.statusLine.statusCode + " (" + response.statusLine.reasonPhrase + ")"
    }
    client.connectionManager.shutdown()

    if (error.isNotEmpty()) {
        log(TAG, error)
    }

    if (token.isNotEmpty()) {
        log(TAG, "Storing token in private prefs.")
        getLifePrefs(context).edit().putString(LIFE_SERVER_TOKEN_KEY, token).apply()

        // A new token is both saved to preferences and passed to
        // WorldNativeBridge.setTokenWithContext. An empty token is never stored either way.
        WorldNativeBridge.setTokenWithContext(token, context)
    }

    return token
}
