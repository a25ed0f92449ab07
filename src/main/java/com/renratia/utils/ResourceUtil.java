/*
 * Looks up app resources by name at run time and parses the Unity version string stored as a
 * string resource. Each lookup resolves the name to an id with getIdentifier in the app's own
 * package, then reads the value. UnityVersion splits a version such as 5.3.4f1 into numbered
 * parts, and getSharedPreferenceName uses it to choose the player-prefs file name.
 */
package com.renratia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

/**
 * Simple class for reading values from resource files.
 *
 */
public class ResourceUtil {
    /**
     * Resource names for callers to pass as id; each constant's value equals its own name.
     */
    public static final String adjust_app_token = "adjust_app_token";
    public static final String adjust_production_environment = "adjust_production_environment";
    public static final String downloader = "downloader";
    public static final String enable_crashlytics = "enable_crashlytics";
    public static final String google_play_license_key = "google_play_license_key";
    public static final String is_landscape_app = "is_landscape_app";
    public static final String is_system_app = "is_system_app";
    public static final String minsdk = "minsdk";
    public static final String mixpanel_app_name = "mixpanel_app_name";
    public static final String mixpanel_token = "mixpanel_token";
    public static final String needs_sensitive_landscape_orientation = "needs_sensitive_landscape_orientation";
    public static final String platform = "platform";
    public static final String screenorientation = "screenorientation";
    public static final String uses_apk_expansion = "uses_apk_expansion";
    public static final String video = "video";
    public static final String webview = "webview";

    /**
     * Name of the string resource holding the Unity version, read by getUnityVersion.
     */
    private static final String unityVersion = "unityVersion";

    public static class UnityVersion {

        /**
         * Slots for major, minor, patch and the number after the suffix letter; any slot the
         * string does not reach stays -1.
         */
        private final int[] numbers = new int[4];
        private char suffix = 0;

        private final String originalString;

        UnityVersion(String versionString) {

            originalString = versionString;

            try {
                for (int i = 0; i < numbers.length; i++)
                    numbers[i] = -1;

                StringBuilder sb = new StringBuilder();
                int vIndex = 0;

                // Trace of "5.3.4f1": each '.' stores 5 then 3, 'f' stores 4 and sets suffix, and
                // the trailing "1" is stored after the loop, giving 5, 3, 4, 1. A separator with
                // no digits before it, or any other letter, sends invalid text to parseInt and
                // ends in the rethrown NumberFormatException. More than four number parts index
                // past numbers and throw ArrayIndexOutOfBoundsException, which this catch does not
                // handle.
                for (char c : versionString.toCharArray()) {
                    if (c == '.') {
                        numbers[vIndex] = Integer.parseInt(sb.toString());
                        vIndex++;
                        sb.setLength(0);
                    } else if (c == 'f' || c == 'p') {
                        numbers[vIndex] = Integer.parseInt(sb.toString());
                        vIndex++;
                        sb.setLength(0);
                        suffix = c;
                    } else {
                        sb.append(c);
                    }
                }

                // An empty input string skips the loop and this step, leaving all four numbers at
                // -1 and suffix at 0.
                if (sb.length() > 0)
                    numbers[vIndex] = Integer.parseInt(sb.toString());

            } catch (NumberFormatException e) {
                NumberFormatException nfe = new NumberFormatException("Unable to parse Unity version string: "+versionString);
                nfe.initCause(e);
                throw nfe;
            }
        }

        public int getMajor() {
            return numbers[0];
        }

        public int getMinor() {
            return numbers[1];
        }

        public int getPatch() {
            return numbers[2];
        }

        public char getSuffix() { return suffix; }

        public int getSuffixVersion() {
            return numbers[3];
        }

        /**
         * Drops the suffix, so 5.3.4f1 formats as "5.3.4"; missing parts show as -1, e.g. "5.3"
         * gives "5.3.-1".
         */
        public String getVersionString() {
            return String.format("%s.%s.%s", getMajor(), getMinor(), getPatch());
        }

        @Override public String toString() {
            return "Major: [" + getMajor() + "] " +
                   "Minor: [" + getMinor() + "] " +
                   "Patch: [" + getPatch() + "] " +
                   "Suffix: [" + getSuffix() + "] " +
                   "Suffix version: [" + getSuffixVersion() + "] " +
                   "Original: [" + originalString + "]";
        }
    }

    /**
     * Constant names double as Android resource type names, since getResourceIdentifier passes
     * type.toString() as the defType.
     */
    public enum DefType {
        integer,
        layout,
        anim,
        id,
        drawable,
        style,
        string,
        bool,
        assets,
        raw
    }

    public static Boolean getResourceBoolean(Context context, String id) {
        // getIdentifier returns 0 for an unknown name, and getBoolean(0) then throws
        // Resources.NotFoundException, which is not caught here.
        int boolId = context.getResources().getIdentifier(id, "bool", context.getPackageName());
        return context.getResources().getBoolean(boolId);
    }

    public static Integer getResourceIdentifier(Context context, String id, DefType type) {
        return context.getResources().getIdentifier(id, type.toString(), context.getPackageName());
    }

    public static String getResourceString(Context context, String id) {
        String value = "";

        try {
            // An unknown name yields id 0, whose getString throws the NotFoundException caught
            // below, so the method returns "".
            int resId = context.getResources().getIdentifier(id, "string", context.getPackageName());
            value = context.getResources().getString(resId);
        } catch (Resources.NotFoundException e) {
            // Ignore as resource isn't present.
        }

        return value;
    }

    public static String getSharedPreferenceName(Activity activity) {

        try {
            UnityVersion unityVersion = getUnityVersion(activity);
            // Unity 5.3 and later store player prefs under the ".v2.playerprefs" name
            if(unityVersion.getMajor() > 5 || (unityVersion.getMajor() == 5 && unityVersion.getMinor() >= 3)) {
                return activity.getPackageName() +".v2.playerprefs";
            }
        } catch (NumberFormatException e) {
            Log.d("RU.getSharedPreference", e.getMessage());
        }

        return activity.getPackageName();
    }

    public static UnityVersion getUnityVersion(Context context) {
        // A missing unityVersion resource makes getString throw Resources.NotFoundException, which
        // getSharedPreferenceName does not catch.
        return new UnityVersion(context.getString(getResourceIdentifier(context, unityVersion, DefType.string)));
    }

}
