// Stand-in for the Amazon Mobile Ads SDK, which can't be had here: a listener that ignores
// every event until a subclass overrides it.
package com.amazon.device.ads;

public class DefaultAdListener {
	public void onAdLoaded(Ad ad, AdProperties adProperties) {
	}

	public void onAdFailedToLoad(Ad ad, AdError error) {
	}

	public void onAdDismissed(Ad ad) {
	}
}
