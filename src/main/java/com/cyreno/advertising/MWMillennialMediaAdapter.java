/*
 * Wraps the Millennial Media interstitial SDK, which this adapter uses only on API level 16
 * (JELLY_BEAN) and up. adapterInit checks the net ID, the API level and the zone ID, and marks the
 * adapter unusable when any of them fails. startNet initializes the SDK once per process, with the
 * net ID as the site ID. request creates the zone's ad and loads it, and the listener callbacks
 * report results back through the base class.
 */
package com.cyreno.advertising;

import android.os.Build;

import com.millennialmedia.AppInfo;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;

import org.json.JSONObject;

public class MWMillennialMediaAdapter extends MWAdNetAdapter implements InterstitialAd.InterstitialListener
{
	private String zoneID;
	private InterstitialAd ad;
	/**
	 * Static, so SDK setup runs once even when there are several instances.
	 */
	private static boolean initialized = false;

	@Override
	public void adapterInit(JSONObject params)
	{
    	netName = "Millennial Media";

		if (netID == null) {
			unusable = true;
			controller.logConfigError("netid is missing");
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			unusable = true;
		} else {
			try {
				zoneID = params.getString("zoneid");
			} catch (Throwable e) {}

			if (zoneID == null) {
				unusable = true;
				controller.logConfigError("zoneid is missing");
			} else {

				if (!getSDKVersion().equals("6.1.0-5323db4"))
					controller.logConfigError("Source=" + sourceName + ", sdk version mismatch");
			}
		}
	}

    @Override
    public boolean startNet()
    {
    	// Make sure version >= 16, otherwise return false (not configured)
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
    		return false;

    	if (!initialized) {
    		// The flag is set before the SDK calls, so a failure in them is not retried by a later
    		// startNet.
    		initialized = true;

    		MMSDK.initialize(activity);
    		AppInfo ai  = new AppInfo();
    		ai.setSiteId(netID);
    		MMSDK.setAppInfo(ai);
    	}
	
		return true;
	}

	public String getSDKVersion()
	{
		return "6.1.0-5323db4";
	}

    @Override
	public boolean request()
	{
		if (ad == null) {
			try {
		         // On MMException, ad stays null, so the next request tries to create it again.
		         ad = InterstitialAd.createInstance(zoneID);
		         ad.setListener(this);
		    } catch (MMException me) {
		         log("Request Exception: " + me.getMessage());
		         return false;
		    }
		 }

		 ad.load(activity, null);
		 return true;
	}

    @Override
	public boolean isAdReady()
	{
    	// An expired ad counts as not ready, so display won't show it.
    	if (ad == null || ad.hasExpired())
    		return false;

    	return ad.isReady();
	}

    @Override
	public boolean display()
	{
    	boolean success = false;

    	if (isAdReady()) {
	        controller.setNoStartStop();
			try {
				ad.show(activity);
				success = true;
			} catch (MMException me) {
				log("Display Exception: " + me.getMessage());
			}
		}

		return success;
	}

	/**
	 * A failed show is reported the same way as a close.
	 */
	public void onShowFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus errorStatus)
	{
		adDismissed();
	}

	public void onClosed(InterstitialAd interstitialAd)
	{	
		adDismissed();
	}

	public void onShown(InterstitialAd interstitialAd)
	{
	}

	public void onExpired(InterstitialAd interstitialAd)
	{
	}

	public void onLoadFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus errorStatus)
	{
		// The SDK's description is stored before requestError is called.
		requestErrorMsg = errorStatus.getDescription();
		requestError();
	}

	public void onLoaded(InterstitialAd interstitialAd)
	{	
		requestSuccess();
	}

	public void onClicked(InterstitialAd interstitialAd)
	{		
		reportClick();
	}

	public void onAdLeftApplication(InterstitialAd interstitialAd)
	{		
	}
}
