// Stand-in for the AppLovin SDK, which can't be had here: every load fills and the ad stays ready until it is shown.
// Callbacks are posted to the main looper.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {
	private AppLovinAd loadedAd;

	public void loadNextAd(AppLovinAdSize size, final AppLovinAdLoadListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				loadedAd = new AppLovinAd();
				listener.adReceived(loadedAd);
			}
		});
	}

	/**
	 * @return the loaded ad, which is then no longer ready, or null
	 */
	public AppLovinAd takeLoadedAd() {
		AppLovinAd ad = loadedAd;
		loadedAd = null;
		return ad;
	}

	public boolean hasLoadedAd() {
		return loadedAd != null;
	}
}
