package com.cyreno.advertising;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Base class of the sources: each subclass wraps one ad network's SDK
 */
public abstract class MWAdNetAdapter {
	protected MWAdNetController controller;
	protected Activity activity;
	protected JSONObject adapterParams;		// the source's params, saved for rapid ads
	protected String sourceName;
	protected String netID;
	protected String netName;
	protected boolean unusable;				// never use this source
	protected boolean enabled;				// started and in service
	protected boolean rewarded;
	protected int weight;
	protected int weightLimit;
	protected int firstLookWeight;
	protected int firstLookWeightLimit;
	protected ArrayList<MWAdNetTier> tiers;
	protected MWAdNetTier activeTier;
	protected boolean requestInProgress;
	protected long requestStartTime;
	protected long responseTime;
	protected String requestErrorMsg;
	protected String adID;
	protected int attempts;
	protected boolean testMode;

	/**
	 * Gives up a request that did not answer within the controller's deadman time.
	 */
	private Runnable deadmanTask = new Runnable() {
		public void run() {
			if(requestInProgress) {
				log("deadman");
				if(!preemptDeadman()) requestError();
			}
		}
	};

	public abstract void adapterInit(JSONObject params);
	public abstract boolean startNet();
	public abstract boolean request();
	public abstract boolean isAdReady();
	public abstract boolean display();

	public String getSDKVersion() {return "Unknown";}
	public boolean doesNotifyOfReward() {return false;}
	public void onPause() {}
	public void onResume() {}
	public void onStart() {}
	public void onStop() {}
	public boolean onBackPressed() {return false;}

	/**
	 * Called by the deadman while the request is still in progress.
	 * @return true if the adapter has handled the dead request itself
	 */
	public boolean preemptDeadman() {return false;}

	/**
	 * A source whose net the Disable section names for this device is unusable.
	 */
	public void init(MWAdNetController c, Activity act, JSONObject params, boolean test)
	{
		controller = c;
		activity = act;
		adapterParams = params;
		testMode = test;
		sourceName = params.optString("name", params.optString("class", null));
		netID = params.optString("netid", null);
		adapterInit(params);
		if(controller.isNetDisabled(netName)) {
			log("disabled on this device: " + netName);
			unusable = true;
		}
	}

	/**
	 * Returns false when the source is out of service or request() fails. A result is never
	 * reported from inside this call: requestSuccess and requestError post it.
	 */
	protected boolean preRequest(MWAdNetTier tier)
	{
		if(!enabled || unusable) return false;
		if(tier != null) activeTier = tier;
		requestInProgress = true;
		requestStartTime = System.currentTimeMillis();
		attempts++;
		if(controller.deadmanTime > 0) controller.getHandler().postDelayed(deadmanTask, controller.deadmanTime);
		boolean rc = false;
		try {
			rc = request();
		} catch(Throwable t) {
			controller.logCriticalError("request exception: " + sourceName, t);
		}
		if(!rc && requestInProgress) endRequest();
		return rc;
	}

	/**
	 * @return false when no request is in progress, so its result is dropped
	 */
	private boolean endRequest()
	{
		if(!requestInProgress) {
			log("no request in progress, result dropped");
			return false;
		}
		requestInProgress = false;
		controller.getHandler().removeCallbacks(deadmanTask);
		return true;
	}

	protected void requestSuccess()
	{
		if(!endRequest()) return;
		responseTime = System.currentTimeMillis() - requestStartTime;
		controller.getHandler().post(new Runnable() {
			public void run() {controller.requestSuccess(MWAdNetAdapter.this);}
		});
	}

	protected void requestError()
	{
		if(!endRequest()) return;
		log("request error: " + requestErrorMsg);
		controller.getHandler().post(new Runnable() {
			public void run() {controller.requestError(MWAdNetAdapter.this);}
		});
	}

	protected boolean preDisplay(MWAdNetTier tier)
	{
		if(!enabled || unusable) return false;
		boolean shown = display();
		if(shown) {
			if(tier != null) activeTier = tier;
			controller.storeLastAdNet(netName);
		}
		return shown;
	}

	/**
	 * A rewarded source whose SDK does not report rewards is rewarded on dismissal.
	 */
	protected void adDismissed()
	{
		controller.adDismissed(this);
		if(rewarded && !doesNotifyOfReward()) adRewarded();
	}

	protected void adRewarded() {controller.adRewarded(this);}

	protected void reportClick() {controller.reportClick(this);}

	protected void disableAdapter() {controller.takeSourceOutOfService(this);}

	protected void addTier(MWAdNetTier tier)
	{
		if(tiers == null) tiers = new ArrayList<MWAdNetTier>();
		if(!tiers.contains(tier)) tiers.add(tier);
	}

	protected void removeTier(MWAdNetTier tier)
	{
		if(tiers != null) tiers.remove(tier);
	}

	protected void log(String msg)
	{
		if(MWAdNetController.logging) Log.e("MWAdNetAdapter", sourceName + ": " + msg);
	}
}
