/*
 * Wraps an Amazon interstitial as an ad network adapter. request creates the ad and its listener
 * on first use, sets the app key from netID, and loads an ad. The listener sets adReady and
 * reports success, failure or dismissal to the base class. display shows the ad once and then
 * clears adReady, so each load allows one show; a netID is required, or the adapter is unusable.
 */
package com.cyreno.advertising;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DefaultAdListener;
import com.amazon.device.ads.InterstitialAd;

import org.json.JSONObject;

public class MWAmazonAdapter extends MWAdNetAdapter {
	private boolean adReady;
	private InterstitialAd ad;
	
	@Override
	public void adapterInit(JSONObject params) {
		netName = "Amazon";
	    if (netID == null) {
	    	unusable = true;
	    	controller.logConfigError("netid is missing");
	    }
	}
	
	@Override
	public String getSDKVersion() {
		return AdRegistration.getVersion();
	}
	
	@Override
	public boolean startNet() {
		return true;
	}
	
	@Override
	public boolean request() {
		if (ad == null) {
			ad = new InterstitialAd(activity);
			ad.setListener(new AmazonAdListener());
			AdRegistration.setAppKey(netID);
		}
		ad.loadAd();
		return true;
	}
	
	@Override
	public boolean isAdReady() {
		if (ad == null) {
			return false;
		} else {
			return adReady;
		}
	}
	
	@Override
	public boolean display() {
		boolean rc = false;
		
		if (isAdReady()) {
			controller.setNoStartStop();
			if (ad.showAd() == false) {
				log("Amazon showAd returned false");
				// Cleared even when showing fails, so another request is needed before the next
				// display.
				adReady = false;
			} else {
				adReady = false;
				rc = true;
			}
		}
		return rc;
	}
	
	class AmazonAdListener extends DefaultAdListener {

		@Override
		public void onAdLoaded(final Ad ad, final AdProperties adProperties) { 
			adReady = true;
			requestSuccess();
		}
		
		@Override
		public void onAdFailedToLoad(final Ad ad, final AdError error) {
			requestErrorMsg = error.getMessage();
			requestError();
		}
		
		@Override
		public void onAdDismissed(final Ad ad) {
			adDismissed();
		}
	}
}
