package com.renratia;

import android.content.Context;

import com.renratia.utils.ResourceUtil;

/**
 * The build's configuration: the store platform it ships for, read from the "platform" string
 * resource unless already set, and the Google Play licence key from google_play_license_key.
 */
public class TocaConfiguration {

	public enum Platform {
		GooglePlay,
		Kindle,
		Nextbook
	}

	public static Platform platform;

	public static String GOOGLE_PLAY_LICENSE_KEY = "";

	public static void init(Context context) {
		if (platform == null) {
			platform = Platform.valueOf(ResourceUtil.getResourceString(context, ResourceUtil.platform));
		}
		GOOGLE_PLAY_LICENSE_KEY = ResourceUtil.getResourceString(context, ResourceUtil.google_play_license_key);
	}
}
