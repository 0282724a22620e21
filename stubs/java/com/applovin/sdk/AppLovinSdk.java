// Stand-in for the AppLovin SDK, which can't be had here: one SDK instance per getInstance, each with its own ad service.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
	private final AppLovinAdService adService = new AppLovinAdService();

	public static void initializeSdk(Context context) {
	}

	public static AppLovinSdk getInstance(AppLovinSdkSettings settings, Context context) {
		return new AppLovinSdk();
	}

	public AppLovinAdService getAdService() {
		return adService;
	}
}
