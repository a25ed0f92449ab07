/*
 * Stand-in for Fabric's CommonUtils, only the helper this app calls.
 */
package io.fabric.sdk.android.services.common;

public class CommonUtils {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
