/*
 * Wraps the MoPub interstitial SDK for one ad unit, given by the net ID. adapterInit validates the
 * config and logs mismatches. request builds the interstitial once and loads it, display shows it
 * when it is ready, and the listener callbacks forward load, failure, click and dismissal to the
 * base class.
 */
package com.cyreno.advertising;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class MWMoPubAdapter extends MWAdNetAdapter implements MoPubInterstitial.InterstitialAdListener
{
	private MoPubInterstitial ad;

	@Override
	public void adapterInit(JSONObject params)
	{
		netName = "MoPub";

		if (netID == null) {
			unusable = true;
			controller.logConfigError("Source=" + sourceName + ", netid is missing");
		} else {
			// Only logs; a 32-character id is expected, but other lengths are still used.
			if (netID.length() != 32)	
				controller.logConfigError("netid maybe the wrong length: " + netID);

			if (!getSDKVersion().equals("4.7.0"))
				controller.logConfigError("Source=" + sourceName + ", sdk version mismatch");
		}
	}

	public String getSDKVersion()
	{
		String s = "Unknown";
		try {
		    Class<?> ns = Class.forName("com.mopub.common.MoPub");
		    // Reflection yields "Unknown" when the class or field is absent, which then logs a
		    // version mismatch in adapterInit.
		    Field f = ns.getField("SDK_VERSION");
		    s = (String)f.get(ns);
		} catch (Throwable e) {}

		return s;
	}


	@Override
	public boolean startNet()
	{
		return true;
	}

	@Override
	public boolean request()
	{
		// Once created, the same instance is reused for later loads.
		if (ad == null) {
			ad = new MoPubInterstitial(activity, netID);
			ad.setInterstitialAdListener(this);
		}
		ad.load();
		return true;
	}



	public boolean isAdReady()
	{
		if (ad == null)
			return false;
		return ad.isReady();
	}

	public boolean display()
	{
		boolean success = false;
		if (isAdReady()) {
	        // Called before show, and only when an ad is ready.
	        controller.setNoStartStop();
			if (ad.show())
				success = true;
		}
		return success;
	}

	public void onInterstitialLoaded(MoPubInterstitial interstitial)
	{
		log("onInterstitialLoaded");
		requestSuccess();
	}

	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode)
	{
		log("onInterstitialFailed");
		requestError();
	}

	public void onInterstitialShown(MoPubInterstitial interstitial)
	{
	}

	public void onInterstitialClicked(MoPubInterstitial interstitial)
	{
		reportClick();
	}

	public void onInterstitialDismissed(MoPubInterstitial interstitial)
	{
		adDismissed();
	}

	@Override
	public void readCreativeId(String creativeId) {

		log("creativeId=" + creativeId);
	}

}
