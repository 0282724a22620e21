// Stand-in for the AppLovin SDK, which can't be had here: preload settings.
package com.applovin.sdk;

public class AppLovinSdkSettings {
	public void setAutoPreloadSizes(String sizes) {
	}

	public void setAutoPreloadTypes(String types) {
	}
}
