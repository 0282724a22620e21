// Stand-in for the AppLovin SDK, which can't be had here: preload settings.
package com.applovin.sdk;

public class AppLovinSdkSettings {
	private String autoPreloadSizes;
	private String autoPreloadTypes;

	public void setAutoPreloadSizes(String sizes) {
		autoPreloadSizes = sizes;
	}

	public void setAutoPreloadTypes(String types) {
		autoPreloadTypes = types;
	}
}
