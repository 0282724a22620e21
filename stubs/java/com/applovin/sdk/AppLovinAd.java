// Stand-in for the AppLovin SDK, which can't be had here: a loaded ad.
package com.applovin.sdk;

public class AppLovinAd {
	private static long nextId = 1;
	private final long id = nextId++;

	public long getAdIdNumber() {
		return id;
	}

	public boolean isVideoAd() {
		return false;
	}
}
