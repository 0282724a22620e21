// Stand-in for the AppLovin SDK, which can't be had here: ad sizes.
package com.applovin.sdk;

public enum AppLovinAdSize {
	INTERSTITIAL
}
