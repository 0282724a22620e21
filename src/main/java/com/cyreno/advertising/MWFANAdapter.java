/*
 * Wraps a Facebook Audience Network interstitial, and the adapter is its own listener. request
 * creates the ad for the netID placement on first use and loads it on each call. Readiness comes
 * from the SDK's isAdLoaded, and display reports success as soon as show is called. Callbacks are
 * forwarded to the base class: the error text is stored before requestError, clicks are reported,
 * and dismissal ends the display.
 */
package com.cyreno.advertising;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import org.json.JSONObject;

public class MWFANAdapter extends MWAdNetAdapter implements InterstitialAdListener {
	private InterstitialAd ad;
	
	@Override
	public void adapterInit(JSONObject params) {
		netName = "FAN";
	    if (netID == null) {
	    	unusable = true;
	    	controller.logConfigError("netid is missing");
	    }
	}
	
	@Override
	public boolean startNet() {
		return true;
	}
	
	@Override
	public boolean request() {
		if (ad == null) {
			ad = new InterstitialAd(activity, netID);
			ad.setAdListener(this);
		}
		ad.loadAd();
		return true;
	}
	
	@Override
	public boolean isAdReady() {
		if (ad == null) {
			return false;
		} else {
			return ad.isAdLoaded();
		}
	}
	
	@Override
	public boolean display() {
		boolean rc = false;
		
		if (isAdReady()) {
			controller.setNoStartStop();
			ad.show();
			rc = true;
		}
		return rc;
	}
	
	@Override
	public void onError(Ad ad, AdError error) {
		requestErrorMsg = error.getErrorMessage();
		requestError();
	}

	@Override
	public void onAdLoaded(Ad ad) {
		requestSuccess();
	}

	@Override
	public void onAdClicked(Ad ad) {
		reportClick();
	}

	@Override
	public void onInterstitialDisplayed(Ad ad) {
	}

	@Override
	public void onInterstitialDismissed(Ad ad) {
		adDismissed();
	}
}
