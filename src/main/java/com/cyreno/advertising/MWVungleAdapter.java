/*
 * Wraps the Vungle publisher SDK, reached through a shared instance, and allows only one Vungle
 * source. startNet initializes it with the net ID and attaches a listener. request only checks
 * whether an ad is already playable, and display plays it with incentivized settings chosen by the
 * rewarded flag. Lifecycle pause and resume are passed on to the SDK.
 */
package com.cyreno.advertising;

import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import org.json.JSONObject;

public class MWVungleAdapter extends MWAdNetAdapter
{
	private VunglePub ad;

	@Override
	public void adapterInit(JSONObject params)
	{
    	netName = "Vungle";

		// If a source is already configured for this network, this one is logged and made
		// unusable.
		if (controller.isSourceConfiguredForNetwork(netName)) {
			unusable = true;
			controller.logConfigError("Only one Vungle source is allowed");
		} else if (netID == null) {
			unusable = true;
			controller.logConfigError("netid is missing");
		}
	}

	public String getSDKVersion()
	{
        return com.vungle.sdk.VunglePub.getVersionString();
	}

    @Override
	public boolean startNet()
    {
    	boolean success = false;
    	// ad is assigned even if init fails, so isAdReady still asks the SDK afterwards.
    	ad = VunglePub.getInstance();
		if (!ad.init(activity, netID))
			log("Vungle failed to initilize");
		else {
	    	ad.setEventListeners(new VungleListener());
			success = true;
		}
		return success;
	}

	@Override
	public boolean isAdReady() {
    	if (ad == null)
    		return false;
    	return ad.isAdPlayable();
	}

   @Override
	public boolean request()
	{
	   // No load is started; success depends on the SDK already having a playable ad, and
	   // otherwise false is returned.
	   if (isAdReady()) {
		   requestSuccess();
		   return true;
	   }
	   return false;
	}
	
    @Override
	public boolean display()
	{
    	boolean success = false;
    	if (isAdReady()) {
    		AdConfig overrideConfig = new AdConfig();
            // Rewarded plays are incentivized and delay the back button; other plays enable it at
            // once.
            if (rewarded) {
                overrideConfig.setIncentivized(true);
                overrideConfig.setBackButtonImmediatelyEnabled(false);
            } else {
                overrideConfig.setIncentivized(false);
                overrideConfig.setBackButtonImmediatelyEnabled(true);
            }
	        controller.setNoStartStop();
    		ad.playAd(overrideConfig);
	    	success = true;
    	}
    	return success;
	}


    @Override
    public void onPause()
    {
    	if (ad != null)
    		ad.onPause();
    }

    @Override
	public void onResume()
    {
    	if (ad != null)
    		ad.onResume();
    }

     private class VungleListener implements EventListener {

		@Override
		public void onAdEnd(boolean wasCallToActionClicked) {

			// Every ad end is reported as a dismissal, whether or not the call to action was
			// clicked.
			adDismissed();
		}

		@Override
		public void onAdStart() {
		}

		@Override
		public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
		}

		@Override
		public void onAdUnavailable(String reason)
		{
			log("onAdUnavailable: " + reason);
			// An unavailable ad disables the whole adapter rather than reporting a request error.
			disableAdapter();
		}

		@Override
		public void onAdPlayableChanged(boolean isAdPlayable) {
		}
    }
}
