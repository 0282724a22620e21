/*
 * Wraps AppLovin interstitial and rewarded ads, with one inner delegate receiving every SDK
 * callback. In rewarded mode the SDK preloads rewarded ads; request only reports whether one is
 * ready, and display shows the incentivized ad. In interstitial mode request loads the next ad,
 * which is held in appLovinAd until it is hidden. The reward and hide callbacks can come in either
 * order, so two flags make adRewarded fire once both have happened.
 */
package com.cyreno.advertising;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

import java.util.Map;

import org.json.JSONObject;

public class MWAppLovinAdapter extends MWAdNetAdapter {
	private AppLovinSdk appLovinSdk; 
	private AppLovinAd appLovinAd;
	private AppLovinDelegate alDelegate;
	private AppLovinInterstitialAdDialog appLovinAdDialog;
	/**
	 * Set when the reward arrives before the ad is hidden; adHidden then delivers it.
	 */
	private boolean needReward;
	/**
	 * Set when the ad is hidden before the reward arrives; the reward callback then delivers it at
	 * once.
	 */
	private boolean rewardDismissed;
	private AppLovinIncentivizedInterstitial rewardedAd;
		
	@Override
	public void adapterInit(JSONObject params) {
		netName = "AppLovin";
	}
	
	@Override
	public boolean startNet() {
		AppLovinSdk.initializeSdk(activity);
		alDelegate = new AppLovinDelegate();
		AppLovinSdkSettings alSettings = new AppLovinSdkSettings();
		// Interstitial mode turns off auto preload, so ads come only from explicit loadNextAd
		// calls.
		if (rewarded == false) {
			alSettings.setAutoPreloadSizes("NONE");
			alSettings.setAutoPreloadTypes("NONE");
		} else {
			alSettings.setAutoPreloadTypes("REWARD");
		}
		appLovinSdk = AppLovinSdk.getInstance(alSettings, activity);
		// Only the first rewarded ad is preloaded here; adHidden preloads each following one.
		if (rewarded) {
			rewardedAd = AppLovinIncentivizedInterstitial.create(appLovinSdk);
			rewardedAd.preload(null);
		}
		return true;
	}
	
	@Override
	public boolean doesNotifyOfReward() {
		return true;
	}
	
	@Override
	public String getSDKVersion() {
		return "6.1.5";
	}
	
	@Override
	public boolean isAdReady() {
		// In interstitial mode, ready means an ad was received and has not been hidden yet.
		boolean rc = false;
		if (rewarded) {
			if (rewardedAd != null) {
				rc = rewardedAd.isAdReadyToDisplay();
			}
		} else {
			if (appLovinAd != null) {
				rc = true;
			}
		}
		return rc;
	}
	
	@Override
    public boolean request() {
		// Rewarded mode reports success or error at once, inside request, based on whether a
		// preloaded ad is ready.
		if (rewarded) {
			if (isAdReady()) {
				requestSuccess();
			} else {
				requestError();
			}
		} else {
			appLovinSdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, alDelegate);
		}
		return true;
	}

	@Override
	public boolean display() {
		boolean rc = true;
		
		// Reset the reward handshake for each show.
		needReward = false;
		rewardDismissed = false;
		if (isAdReady()) {
			if (rewarded) {
				controller.setNoStartStop();
				rewardedAd.show(activity, alDelegate, alDelegate, alDelegate);
			} else {
				appLovinAdDialog = AppLovinInterstitialAd.create(appLovinSdk, activity);
				if (appLovinAdDialog.isAdReadyToDisplay() == false) {
					log("ad not ready to display");
					rc = false;
				} else {
					// Only video interstitials call setNoStartStop.
					if (appLovinAd.isVideoAd()) {
						log("isVideoAd");
						controller.setNoStartStop();
					}
					appLovinAdDialog.setAdClickListener(alDelegate);
					appLovinAdDialog.setAdDisplayListener(alDelegate);
					appLovinAdDialog.setAdVideoPlaybackListener(alDelegate);
					appLovinAdDialog.showAndRender(appLovinAd);
				}
			}
		} else {
			rc = false;
		}
	    return rc;
    }

	private class AppLovinDelegate implements
		AppLovinAdDisplayListener, AppLovinAdLoadListener, AppLovinAdClickListener,
		AppLovinAdVideoPlaybackListener, AppLovinAdRewardListener {

		@Override
		public void adHidden(AppLovinAd ad) {
			appLovinAd = null;
			appLovinAdDialog = null;
			adDismissed();
			if (rewarded) {
				if (needReward) {
					needReward = false;
					adRewarded();
				} else {
					rewardDismissed = true;
				}
				rewardedAd.preload(null);
			}
		}
		
		@Override
		public void adDisplayed(AppLovinAd ad) { }

		@Override
		public void failedToReceiveAd(int errorCode) {
			log("failedToReceiveAd: " + errorCode);
			requestError();		
		}

		@Override
		public void adReceived(AppLovinAd ad) {		
			appLovinAd = ad;
			adID = String.valueOf(ad.getAdIdNumber());
			if (appLovinAd != null) {
		   	    requestSuccess();
		   	}
		}

		@Override
		public void adClicked(AppLovinAd ad) {
			reportClick();
		}

		@Override
		public void videoPlaybackBegan(AppLovinAd ad) {
		}

		@Override
		public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
		}

		@Override
		public void userRewardVerified(AppLovinAd ad, Map response) {
			log("userRewardVerified");
			if (rewarded) {
				if (rewardDismissed) {
					rewardDismissed = false;
					adRewarded();
				} else {
					needReward = true;
				}
			}
		}

		@Override
		public void userOverQuota(AppLovinAd ad, Map response) {
		}

		@Override
		public void userRewardRejected(AppLovinAd ad, Map response) {
		}

		@Override
		public void validationRequestFailed(AppLovinAd ad, int responseCode) {
			log("validationRequestFailed");
			if (rewarded) {
				if (rewardDismissed) {
					adRewarded();
				} else {
					needReward = true;
				}
			}
		}

		@Override
		public void userDeclinedToViewAd(AppLovinAd ad) {
		}
		
	}
}
