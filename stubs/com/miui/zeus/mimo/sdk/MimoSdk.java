/*
 * Stand-in for the Mimo ad SDK's entry point. Like an ad service with no paid campaign, it starts
 * up and then has no ad to serve: every load in this package fails with NO_FILL.
 */
package com.miui.zeus.mimo.sdk;

import android.content.Context;

public class MimoSdk {

    public static final int NO_FILL = 204;
    static final int NOT_INITIALIZED = -1;

    static boolean initialized = false;

    public static void init(Context context) {
        initialized = true;
    }

    public static void setDebugOn(boolean debugOn) {
    }

    public static void setStagingOn(boolean stagingOn) {
    }

    static int loadError() {
        return initialized ? NO_FILL : NOT_INITIALIZED;
    }

    static String loadMessage() {
        return initialized ? "no ad to show" : "MimoSdk.init was not called";
    }
}
