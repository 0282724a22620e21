// Stand-in for the AppLovin SDK, which can't be had here: shows the ad its SDK loaded.
// Callbacks are posted to the main looper.
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAdDialog {
	private final AppLovinSdk sdk;
	private AppLovinAdDisplayListener displayListener;

	AppLovinInterstitialAdDialog(AppLovinSdk sdk) {
		this.sdk = sdk;
	}

	public boolean isAdReadyToDisplay() {
		return sdk.getAdService().hasLoadedAd();
	}

	public void setAdClickListener(AppLovinAdClickListener l) {
	}

	public void setAdDisplayListener(AppLovinAdDisplayListener l) {
		displayListener = l;
	}

	public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener l) {
	}

	public void showAndRender(final AppLovinAd ad) {
		sdk.getAdService().takeLoadedAd();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				displayListener.adDisplayed(ad);
				displayListener.adHidden(ad);
			}
		});
	}
}
