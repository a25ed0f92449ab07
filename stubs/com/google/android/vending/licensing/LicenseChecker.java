/*
 * Stand-in for the Google Play licence server and the library's LicenseChecker. This server
 * always refuses: every check answers NOT_LICENSED, which the policy records before the callback
 * hears dontAllow.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    private final Policy policy;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.policy = policy;
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        policy.processServerResponse(Policy.NOT_LICENSED);
        if (policy.allowAccess()) {
            callback.allow(Policy.LICENSED);
        } else {
            callback.dontAllow(Policy.NOT_LICENSED);
        }
    }

    public synchronized void onDestroy() {
    }
}
