// Stand-in for the AppLovin SDK, which can't be had here: a rewarded video that fills on preload;
// a play is shown, rewarded, then hidden. Callbacks are posted to the main looper.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;

public class AppLovinIncentivizedInterstitial {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AppLovinAd ad;

	public static AppLovinIncentivizedInterstitial create(AppLovinSdk sdk) {
		return new AppLovinIncentivizedInterstitial();
	}

	public void preload(final AppLovinAdLoadListener listener) {
		handler.post(new Runnable() {
			public void run() {
				ad = new AppLovinAd();
				if (listener != null) listener.adReceived(ad);
			}
		});
	}

	public boolean isAdReadyToDisplay() {
		return ad != null;
	}

	public void show(Context context, final AppLovinAdRewardListener rewardListener,
			final AppLovinAdVideoPlaybackListener playbackListener, final AppLovinAdDisplayListener displayListener) {
		final AppLovinAd shown = ad;
		ad = null;
		handler.post(new Runnable() {
			public void run() {
				displayListener.adDisplayed(shown);
				playbackListener.videoPlaybackBegan(shown);
				playbackListener.videoPlaybackEnded(shown, 100, true);
				rewardListener.userRewardVerified(shown, new HashMap<String, String>());
				displayListener.adHidden(shown);
			}
		});
	}
}
