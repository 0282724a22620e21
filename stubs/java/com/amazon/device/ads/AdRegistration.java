// Stand-in for the Amazon Mobile Ads SDK, which can't be had here: the app key and version.
package com.amazon.device.ads;

public class AdRegistration {
	public static String getVersion() {
		return "amznAdSDK-android-stand-in";
	}

	public static void setAppKey(String key) {
	}
}
