/*
 * Logs every outgoing Unity message at debug level, then hands the game object name, method name
 * and string argument to UnityPlayer.UnitySendMessage.
 */
package com.renratia.utils;

import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

public class UnityMessenger {

	private static final String TAG = UnityMessenger.class.getSimpleName();

	public static void sendMessage(String gameObject, String method, String message) {
		Logging.log(TAG, String.format("sendMessage(%s, %s, %s)", gameObject, method, message));
		UnityPlayer.UnitySendMessage(gameObject, method, message);
	}
}
