/*
 * Drives the Unity Ads video SDK, which every instance shares through static state. The first
 * instance to call startNet initializes the SDK with itself as listener, so fetch, video and hide
 * callbacks arrive there. fetched and displaying are static and gate isAdReady for all instances.
 * Instances with a zone register in zones, and onHide routes the dismissal and any pending reward
 * to the instance that owns the shown zone.
 */
package com.cyreno.advertising;

import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

import java.util.HashMap;

import org.json.JSONObject;

public class MWUnityAdapter extends MWAdNetAdapter implements IUnityAdsListener
{
	/**
	 * True only on the instance that called UnityAds.init, which is the one that receives the SDK
	 * callbacks.
	 */
	private boolean primary;
	private String zoneID;
	/**
	 * Set when a video completes while still displaying, so the reward is granted in onHide after
	 * the dismissal.
	 */
	private boolean needReward;
	private static boolean started = false;
	private static boolean fetched;
	private static boolean displaying = false;
	private static HashMap<String, MWUnityAdapter> zones = new HashMap<String, MWUnityAdapter>();

	/**
	 * Runs 5 s after a request made before the first fetch completes, and reports success or error
	 * based on readiness at that moment.
	 */
	private Runnable requestTask = new Runnable() {
		public void run() {
			log("requestTask");
			try {
				// Removes any other pending copy of this task, so a request gets a single answer.
				controller.getHandler().removeCallbacks(requestTask);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			if (isAdReady())
				requestSuccess();
			else requestError();
		}
	};

	@Override
	public void adapterInit(JSONObject params)
	{
		netName = "Unity";

		if (netID == null) {
			unusable = true;
			controller.logConfigError("Source=" + sourceName + ", netid is missing");
		} else {
			if (!getSDKVersion().equals("1506"))
				controller.logConfigError("Source=" + sourceName + ", sdk version mismatch" + ":" + getSDKVersion());

			try {
				zoneID = params.getString("zoneid");
			} catch (Throwable e) {
				zoneID = null;
			}

			// An empty zone counts as no zone. Zoneless sources are not put in the map, and only a
			// zoneless source that comes after a zoned one is rejected.
			if (zoneID != null && zoneID.length() > 0) {
				zones.put(zoneID, this);
				log("zoneID=" + zoneID);
			} else if (zones.size() > 0) {
				controller.logConfigError("Cannot mix Unity Sources with and without zoneid.");
				unusable = true;
			}
		}
	}

	@Override
	public String getSDKVersion()
	{
		return UnityAds.getSDKVersion();
	}

	@Override
	public boolean startNet()
	{
		if (!started) {
			started = true;
			primary = true;
			UnityAds.init(activity, netID, this);
		}
		return true;
	}

	@Override
	public void onResume()
	{
		if (primary)
			UnityAds.changeActivity(activity);
	}

	@Override
	public boolean request()
	{
		if (isAdReady())
			requestSuccess();
		else {
			try {
				// Before the first fetch, the answer is deferred to requestTask; after it, an ad
				// that is not ready returns false at once.
				if (!fetched) {
					controller.getHandler().postDelayed(requestTask, 5000);
					return true;
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean isAdReady()
	{
		if (!fetched || displaying)
			return false;

		if (zoneID != null && zoneID.length() > 0) {
			try {
				// The SDK holds one current zone, so it is set before canShow to check this
				// instance's zone.
				UnityAds.setZone(zoneID);
			} catch (Throwable t) {
				controller.logCriticalError("UnityAds.setZone exception", t);
				return false;
			}
		}
		return UnityAds.canShow();
	}

	@Override
    public boolean display()
    {
        boolean success = false;
        if (isAdReady()) {
        	needReward = false;
        	// Blocks isAdReady on every instance until onHide.
        	displaying = true;
            controller.setNoStartStop();
            UnityAds.show();
            success = true;
        }
        return success;
    }

	@Override
	public void onHide() {

		displaying = false;
		// with several zones, the dismissal goes to the adapter owning the shown zone
		if (zones.size() > 1) {
			String zone = UnityAds.getZone();
			// When the shown zone belongs to another adapter, that adapter is dismissed and
			// rewarded, and this method returns.
			if (!zone.equals(zoneID)) {
				MWUnityAdapter adapter = zones.get(zone);
				if (adapter != null) {
					adapter.adDismissed();
					if (needReward) {
						needReward = false;
						adapter.adRewarded();
					}
					return;
				}
			}
		}
		adDismissed();
		
		if (needReward) {
			needReward = false;
			adRewarded();
		}
	}

	@Override
	public void onShow()
	{
	}

	@Override
	public void onVideoStarted()
	{
	}

	@Override
	public void onVideoCompleted(String zone, boolean completed)
	{
		log("onVideoCompleted");
		// Outside a display, the reward is granted at once; during one, it waits for onHide.
		if (!displaying)
			adRewarded();
		else needReward = true;
	}

	@Override
	public void onFetchCompleted()
	{
		log("onFetchCompleted");
		fetched = true;
	}

	@Override
	public void onFetchFailed()
	{
		log("onFetchFailed");
	}
	
	@Override
	public boolean doesNotifyOfReward() {
		return true;
	}
}
