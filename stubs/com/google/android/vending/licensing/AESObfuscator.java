/*
 * Stand-in for the Google Play licensing library's obfuscator. Nothing here stores licence
 * responses, so it only keeps what it was built from.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
