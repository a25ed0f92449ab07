/*
 * Stand-in for the Unity engine's player, the host program that loads this app's plug-ins. It
 * holds the activity Unity runs in and records every message sent to Unity's game objects, in
 * order, so that a run or a test can read what Unity was told.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Each entry is {gameObject, method, message}. */
    public static final List<String[]> sentMessages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        sentMessages.add(new String[]{gameObject, method, message});
    }
}
