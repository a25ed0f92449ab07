/*
 * Stand-in for the Google Play licensing library's Policy: the response codes of the licence
 * server and the decision a policy takes from them.
 */
package com.google.android.vending.licensing;

public interface Policy {

    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    void processServerResponse(int response);

    boolean allowAccess();
}
