/*
 * Adapts an interstitial built on MobilitywareInterstitial that loads from a configurable ad
 * server host, with a queue of fallback hosts. adapterInit reads the net ID, a primary host and
 * the alternate host list. request lazily builds the ad against the current host and loads it, and
 * the listener callbacks report load, click and dismissal back through the base class. When a load
 * fails for a reason other than no-fill, or preemptDeadman is called, the first alternate host
 * moves into primaryHost and the ad instance is dropped so the next request uses that host.
 */
package com.cyreno.advertising;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MobilitywareInterstitial;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWMWXAdapter extends MWAdNetAdapter implements MoPubInterstitial.InterstitialAdListener
{
	/**
	 * Host used to build the ad server URL; null means request falls back to a fixed default host.
	 */
	private String primaryHost;
	/**
	 * Fallback hosts are consumed front to back, and each switch removes the head, so every host
	 * is tried at most once.
	 */
	private ArrayList<String>alternateHosts;

	private MobilitywareInterstitial ad;

	private void processAltHosts(JSONObject params)
	{
		// Reset first so a config without the key leaves no list from an earlier call; a missing
		// key makes getJSONArray throw, so alt stays null.
		alternateHosts = null;
		JSONArray alt = null;

		try {
			alt = params.getJSONArray("alternatehosts");
		} catch (Throwable e) {}

		if (alt != null) {
			alternateHosts = new ArrayList<String>();

			try {
				// A bad entry stops the loop but keeps the hosts already added before it.
				for (int i = 0; i < alt.length(); i++) {
					String host = alt.getString(i);
					if (host != null)
						alternateHosts.add(host);
				}
			} catch (Throwable e) {}
		}
	}

	@Override
	public void adapterInit(JSONObject params)
	{
		netName = "MWX";

		if (netID == null) {
			unusable = true;
			controller.logConfigError("Source=" + sourceName + ", netid is missing");
		} else {
			// A wrong length is only logged, and the netid is still used.
			if (netID.length() != 36)	
				controller.logConfigError("netid maybe the wrong length: " + netID);

			if (!getSDKVersion().equals("4.7.0.9"))
				controller.logConfigError("Source=" + sourceName + ", sdk version mismatch");

			try {
				primaryHost = params.getString("primaryhost");
			} catch (Throwable e) {
				primaryHost = null;
			}

			processAltHosts(params);
		}
	}


	public String getSDKVersion()
	{
		String s = "Unknown";
		try {
		    // Read by reflection, so a missing class or field gives "Unknown" instead of an
		    // exception.
		    Class<?> ns = Class.forName("com.mopub.common.MoPub");
		    Field f = ns.getField("MBW_SDK_VERSION");
		    s = (String)f.get(ns);
		} catch (Throwable e) {}

		return s;
	}


	public boolean preemptDeadman()
	{
		// if the net is available and we have alternate hosts, switch to the next alternate host

		boolean switched = false;
		// Returns false with no side effects when no host is left or the network is down, for
		// example once the list is used up.
		if ((alternateHosts != null) && (alternateHosts.size() > 0) && controller.isNetAvail()) {
			attempts++;
			primaryHost = alternateHosts.get(0);
			alternateHosts.remove(0);
			log("switching to alternate host: " + primaryHost);

			// drop the ad instance so the next request creates one with the new host

			if (ad != null) {
				// Detaching the listener keeps callbacks from the discarded instance away from
				// this adapter.
				ad.setInterstitialAdListener(null);
				ad = null;
			}
			requestError();
			switched = true;
		}
		return switched;
	}

	@Override
	public boolean startNet()
	{
		return true;
	}

	@Override
	public boolean request()
	{
		if (ad == null) {
			// With primaryHost "h", the URL becomes "h/ads/adserver".
			if (primaryHost != null)
				ad = new MobilitywareInterstitial(activity, netID, primaryHost + "/ads/adserver");
			else ad = new MobilitywareInterstitial(activity, netID, "adhost.example/ads/adserver");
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
		log("onInterstitialFailed: " + errorCode);
		// alternate host retry logic

		if (errorCode != MoPubErrorCode.NETWORK_NO_FILL) {
			if (controller.isNetAvail()) {
				if (alternateHosts != null && alternateHosts.size() > 0) {
					primaryHost = alternateHosts.get(0);
					alternateHosts.remove(0);
					log("switching to alternate host: " + primaryHost);

					// drop the ad instance so the next request creates one with the new host

					if (ad != null) {
						ad.setInterstitialAdListener(null);
						ad = null;
					}

					// If it hasn't been too long, retry right away.

					if (System.currentTimeMillis() - requestStartTime < 15000L) {
				        // request always returns true, so a retry here skips requestError.
				        if (request())
				            return;
					}
					attempts++;
				}
			}
		}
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

		if (creativeId != null) {
			log("creativeId=" + creativeId);
		}
		adID = creativeId;
	}


}
