/*
 * A tier groups ad sources read from a JSON config, applies level, geo and cap rules, and picks
 * which source to request and later show. The constructor parses the params and restores today's
 * display count from shared preferences. startRequests first tries a weighted random source, then
 * walks the backfill list in order through requestNextBackfill. Adapters answer through
 * requestError, which continues that walk, or requestSuccess. currentAdapter carries the chosen
 * adapter from the request to display or displayRewardedAd, and both of these count the display
 * and save the daily total.
 */
package com.cyreno.advertising;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWAdNetTier {
	protected String name;
	protected MWAdNetController controller;		// points to top level controller
	/**
	 * Weighted sources; only entries with weight > 0 are kept, and each adapter's weightLimit is
	 * the running weight total up to and including it.
	 */
	protected ArrayList<MWAdNetAdapter> sources;
	/**
	 * Fallback sources in config order, tried from backfillPosition + 1 onward.
	 */
	protected ArrayList<MWAdNetAdapter> backfill;
	protected MWAdNetAdapter currentAdapter;	// saved between request and display
	protected int totalWeight;					// total weight of active sources
	protected int priority;
	/**
	 * startRequests resets this to -1, meaning no backfill entry has been tried yet in this round.
	 */
	protected int backfillPosition;				// position reached in backfill list
	protected boolean iteratingBackfill;		// used by error handling
	/**
	 * The weighted pick of the current round; requestNextBackfill skips it once so the same
	 * adapter is not requested twice.
	 */
	protected MWAdNetAdapter weightAdapter;		// so we don't repeat on error
	/**
	 * True only while startRequests runs, so an error reported during its own preRequest call does
	 * not start the backfill walk from inside requestError.
	 */
	protected boolean noBackfillOnError;		// used by error handling
	protected Random rand;
	public boolean unusable;					// never process this Tier again
	protected boolean requestInProgress;		// true while doing request for source
	protected boolean rewarded;
	/**
	 * 0 means no per-session limit.
	 */
	protected int sessionCap;
	/**
	 * 0 means no daily limit and nothing is stored in preferences.
	 */
	protected int dailyCap;
	/**
	 * Displays from earlier sessions of the same day, read once at construction.
	 */
	protected int savedDailyDisplays;
	protected int displays;						// number of displays during session
	/**
	 * Held in milliseconds once processParams has run; the config gives seconds.
	 */
	protected int minAdTime;
	/**
	 * uptimeMillis of the last successful display(); 0 until the first one, which turns off the
	 * minAdTime check.
	 */
	protected long lastAdTime;
	/**
	 * Set when an ingeo list applied, so a later exgeo list is rejected.
	 */
	protected boolean inGeo;
	protected boolean selectedByBackfill;
	protected int index;						// position in the controller's tiers

	private static final int MAXLEVEL = 1;		// maximum level supported

	/**
	 * A missing name throws RuntimeException, while bad params only set unusable.
	 */
	public MWAdNetTier(MWAdNetController c, JSONObject tier) {	
		controller = c;
		
		rand = new Random();
		
		try {
			name = tier.getString("name");
		} catch (Throwable e) {
			throw new RuntimeException("Exception getting Tier name");
		}
		if (name == null) {
			throw new RuntimeException("Missing Tier name");
		}
		processParams(tier);
		
		// if daily cap > 0 get the saved daily displays from shared preferences
		try {
			// The count is stored under name + "TDailyDisplays" in the "MWAds2" preferences, and a
			// new day resets it to 0.
			if (dailyCap > 0) {
				SharedPreferences settings = controller.getActivity().getSharedPreferences("MWAds2", Context.MODE_PRIVATE);
				if (controller.getNewDay()) {
					savedDailyDisplays = 0;
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt(name + "TDailyDisplays", 0);
					editor.commit();
				} else {
					savedDailyDisplays = settings.getInt(name + "TDailyDisplays", 0);
				}
			}
		} catch (Throwable e) {}
	}
	
	private void log(String s) {
		if (MWAdNetController.logging) {
			Log.e("MWAdNetTier", name + ": " + s);
		}
	}

	/**
	 * Returns def when the key is missing or not convertible to an int; for example, an entry
	 * without "weight" yields 0.
	 */
	private int getIntParam(JSONObject obj, String key, int def) {
		try {
			def = obj.getInt(key);
		} catch (Throwable e) {}
		return def;
	}
	
	/**
	 * Each check that fails sets unusable and returns at once, so later params stay at defaults.
	 * ingeo is handled before exgeo so the inGeo flag is known when exgeo is checked.
	 */
	protected final void processParams(JSONObject params) {
		int iVal;
		
		iVal = getIntParam(params, "level", 0);
		if (iVal > MAXLEVEL) {
			log("level > max level supported, Tier will not be used");
			unusable = true;
			return;
		}
		
		// -1 is the default that signals a missing priority.
		priority = getIntParam(params, "priority", -1);
		if (priority == -1) {
			controller.logConfigError("Missing priority for Tier: " + name);
			unusable = true;
			return;
		}
		
		sessionCap = getIntParam(params, "sessioncap", 0);
		dailyCap = getIntParam(params, "dailycap", 0);
		minAdTime = getIntParam(params, "minadtime", 0);
		// For example, "minadtime": 30 becomes 30000 ms.
		minAdTime *= 1000;
		
		// Only 0 or 1 is accepted; any other value makes the tier unusable.
		iVal = getIntParam(params, "rewarded", 0);
		if (iVal == 1) {
			rewarded = true;
		} else if (iVal != 0) {
			controller.logConfigError("Invalid rewarded param for Tier: " + name);
			unusable = true;
			return;
		}
		
		JSONArray ja = null;
		try {
			ja = params.getJSONArray("ingeo");
		} catch (Throwable e) { }
		if (ja != null) {
			processInGeo(ja);
		}

		ja = null;
		try {
			ja = params.getJSONArray("exgeo");
		} catch (Throwable e) { }
		if (ja != null) {
			processExGeo(ja);
		}
		
		ja = null;
		try {
			ja = params.getJSONArray("sources");
		} catch (Throwable e) { }
		if (ja != null) {
			processSources(ja);
		}

		ja = null;
		try {
			ja = params.getJSONArray("backfill");
		} catch (Throwable e) { }
		if (ja != null) {
			processBackfill(ja);
		}

	}
	
	/**
	 * Does nothing when the device country is unknown. A case-insensitive match on any entry makes
	 * the tier unusable; entries that are not strings are skipped.
	 */
	protected final void processExGeo(JSONArray exGeo) { 
		String currentCountry = controller.getAdParams().getCountry();
		if (currentCountry == null) {
			return;
		}
		if (inGeo) {
			controller.logConfigError("cannot have exgeo with ingeo for Tier: " + name);
			return;
		}
		for (int i = 0; i < exGeo.length(); i++) {
			try {
				String country = exGeo.getString(i);
				if (country.equalsIgnoreCase(currentCountry)) {
					unusable = true;
					log("exgeo: unusable in current country: " + currentCountry);
					break;
				}
			} catch (Throwable e) { }
		}
		
	}

	/**
	 * The tier starts unusable and becomes usable only on a case-insensitive country match; for
	 * example, ["US","CA"] with country "ca" stays usable. With no known country the list is
	 * ignored.
	 */
	protected final void processInGeo(JSONArray inGeo) {
		String currentCountry = controller.getAdParams().getCountry();
		if (currentCountry == null) {
			return;
		}
		this.inGeo = true;
		unusable = true;
		for (int i = 0; i < inGeo.length(); i++) {
			try {
				String country = inGeo.getString(i);
				if (country.equalsIgnoreCase(currentCountry)) {
					unusable = false;
					return;
				}
			} catch (Throwable e) { }
		}
		log("ingeo: not useable in current country: " + currentCountry);
	}
	
	/**
	 * Each entry is an object with "name" and "weight", resolved through the controller's source
	 * map. Unusable sources are skipped. The tier's rewarded flag is written onto the shared
	 * adapter. For weights 3 and 1, the weightLimits become 3 and 4 and totalWeight becomes 4. A
	 * source with weight 0 is registered with the tier but left out of the weighted list.
	 */
	private void processSources(JSONArray ja) {
		MWAdNetAdapter source;
		String sName;
		sources = new ArrayList<MWAdNetAdapter>();
		for (int i = 0; i < ja.length(); i++) {
			JSONObject obj = ja.optJSONObject(i);
			try {
				sName = obj.getString("name");
			} catch (Throwable e) {
				controller.logConfigError("Exception processing sources for Tier: " + name);
				continue;
			}
			source = controller.getSourcesByName().get(sName);
			if (source == null) {
				controller.logConfigError("Tier: " + name + " cannot find source: " + sName);
				continue;
			}
			if (source.unusable) {
				continue;
			}
			source.addTier(this);
			if (rewarded) {
				source.rewarded = true;
			} else {
				source.rewarded = false;
			}
			source.weight = getIntParam(obj, "weight", 0);
			if (source.weight > 0) {
				totalWeight += source.weight;
				source.weightLimit = totalWeight;
				sources.add(source);
			}
		}
	}

	/**
	 * Entries are plain source names kept in config order. An exception stops the rest of the list
	 * from being processed.
	 */
	private void processBackfill(JSONArray ja) {
		MWAdNetAdapter source;
		String sName;
		backfill = new ArrayList<MWAdNetAdapter>();
		for (int i = 0; i < ja.length(); i++) {
			try {
				sName = ja.getString(i);
				source = controller.getSourcesByName().get(sName);
				if (source == null) {
					controller.logConfigError("Tier: " + name + " cannot find source: " + sName);
					continue;
				}
				if (source.unusable) {
					continue;
				}
				source.addTier(this);
				backfill.add(source);
			} catch (Throwable e) {
				controller.logConfigError("Exception processing backfill for Tier: " + name);
				return;
			}
		}
	}

	/**
	 * Weight limits are rebuilt so the ranges stay contiguous. For example, weights 3, 1, 2 have
	 * limits 3, 4, 6; removing the first gives limits 1, 3 and a total of 3.
	 */
	protected void removeAdapter(MWAdNetAdapter a) {
		log("removeAdapter - " + a.sourceName);
		
		// remove from sources
		if (sources != null) {
			sources.remove(a);
			totalWeight = 0;
			for (MWAdNetAdapter s : sources) {
				totalWeight += s.weight;
				s.weightLimit = totalWeight;
			}
		}
		
		// remove from backfill
		if (backfill != null) {
			backfill.remove(a);
		}
		
		a.removeTier(this);
	}
	
	// updates SAVED value of daily displays on a display
	private void updateDailyDisplays() {
		try {
			SharedPreferences settings = controller.getActivity().getSharedPreferences("MWAds2", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(name + "TDailyDisplays", savedDailyDisplays + displays);
			editor.commit();
		} catch (Throwable e) { }
	}

	protected void clearAdapterState(MWAdNetAdapter a) {
		if (currentAdapter == a) {
			currentAdapter = null;
		}
	}
	
	/**
	 * Does not check caps; startRequests does that before a request. On success it records the
	 * time, releases currentAdapter and counts the display. A failed preDisplay keeps
	 * currentAdapter for a later attempt.
	 */
	public boolean display() {
		boolean rc = false;
		if (currentAdapter != null) {
			rc = currentAdapter.preDisplay(this);
			if (rc) {
				lastAdTime = SystemClock.uptimeMillis();
				if (rc || requestInProgress == false) {
					currentAdapter = null;
				}
				displays++;
				if (dailyCap > 0) {
					updateDailyDisplays();
				}
			}
		}
		return rc;
	}
	
	protected boolean isRewardedAdAvailable() {
		boolean avail = false;
		if (sessionCap > 0 && displays >= sessionCap) {
			return avail;	// over session cap
		}
		if (dailyCap > 0 && (displays + savedDailyDisplays) >= dailyCap) {
			return avail; // over daily cap
		}
		// A null backfill list ends in the catch, so the result stays false.
		try {
			if (currentAdapter != null && currentAdapter.isAdReady()) {
				avail = true;
			} else {
				for (int i = 0; i < backfill.size(); i++) {
					MWAdNetAdapter a = backfill.get(i);
					if (a.isAdReady()) {
						avail = true;
						break;
					}
				}
			}
		} catch (Throwable e) {}
		return avail;
	}
	
	/**
	 * After the cap checks, it tries the requested adapter and releases it whether or not it
	 * showed. It then tries each backfill adapter in order, and the first preDisplay that succeeds
	 * is counted.
	 */
	protected boolean displayRewardedAd() {
		boolean rc = false;
		if (sessionCap > 0 && displays >= sessionCap) {
			return rc;	// over session cap
		}
		if (dailyCap > 0 && (displays + savedDailyDisplays) >= dailyCap) {
			return rc; // over daily cap
		}
		if (currentAdapter != null) {
			rc = currentAdapter.preDisplay(this);
			if (rc) {
				displays++;
				if (dailyCap > 0) {
					updateDailyDisplays();
				}
				currentAdapter = null;	
				return rc;
			} else {
				currentAdapter = null;
			}
		}
		if (backfill == null) {
			return rc;
		}
		for (int i = 0; i < backfill.size(); i++) {
			MWAdNetAdapter a = backfill.get(i);
			rc = a.preDisplay(this);
			if (rc) {
				displays++;
				if (dailyCap > 0) {
					updateDailyDisplays();
				}
				break;
			}
		}
		return rc;
	}
	
	/**
	 * rn is drawn from 0 to totalWeight - 1, and each adapter owns the range from weightLimit -
	 * weight up to, but not including, weightLimit. With weights 3 and 1, rn 0 to 2 picks the
	 * first adapter and rn 3 picks the second.
	 */
	private MWAdNetAdapter findSourceByWeight() {
		int rn;

		if (sources == null || sources.size() == 0) {
			log("no weighted sources available");
			return null;
		}
		if (totalWeight <= 0) {
			return null;
		}
		rn = rand.nextInt(totalWeight);
		for (MWAdNetAdapter a : sources) {
			if (rn < a.weightLimit && rn >= (a.weightLimit - a.weight)) {
				log("findSourceByWeight rnd=" + rn + " tw=" + totalWeight + " a.w=" + a.weight + " a.wl=" + a.weightLimit + " name=" + a.sourceName);
				return a;
				
			}
		}
		log("no weighted source found");
		return null;
	}
	
	/**
	 * Resumes after backfillPosition. An entry is skipped if preRequest refuses it or if it is
	 * disabled afterwards. iteratingBackfill stays true during the loop so requestError calls made
	 * inside preRequest return instead of recursing. Returns null when the list is used up.
	 */
	private MWAdNetAdapter requestNextBackfill() {
		MWAdNetAdapter s;
		
		if (backfill == null || backfill.size() == 0) {
			return null;
		}
	 	if (iteratingBackfill) {
	 		log("interatingBackfill is true");
	 	}
	 	if (requestInProgress) {
	 		log("requestInProgress is true");
	 	}
		iteratingBackfill = true;
		log("requestNextBackfill position=" + backfillPosition);
		for (int i = backfillPosition + 1; i < backfill.size(); i++) {
			s = backfill.get(i);
			// The weighted pick is skipped only once, and never when it is the only backfill
			// entry.
			if (s == weightAdapter && backfill.size() > 1) {
				weightAdapter = null;
				continue;
			}
			// Set before preRequest because the adapter may report its result during that call.
			requestInProgress = true;
			if (s.preRequest(this) == false) {
				continue;
			}
			if (s.enabled == false) {
				log("adapter disabled after good preRequest");
				requestInProgress = false;
				continue;
			} else {
				backfillPosition = i;
				selectedByBackfill = true;
				log("backfill selected: " + s.sourceName);
				iteratingBackfill = false;
				return s;
			}
		}
		iteratingBackfill = false;
		return null;
	}
	
	public boolean startRequests() {
		log("startRequests");
		// Allows 2 s of slack; with minAdTime 30000, a new request is allowed once 28000 ms have
		// passed since the last display.
		if (minAdTime > 0 && lastAdTime > 0 && (SystemClock.uptimeMillis() - lastAdTime) < (minAdTime - 2000)) {
			log("Too soon to do another request");
			return false;
		}
		if (sessionCap > 0 && displays >= sessionCap) {
			return false;	// over session cap
		}
		if (dailyCap > 0 && (displays + savedDailyDisplays) >= dailyCap) {
			return false; // over daily cap
		}
		// Reset the per-round state before choosing.
		selectedByBackfill = false;
		backfillPosition = -1;
		noBackfillOnError = true;
		try {
			currentAdapter = findSourceByWeight();
			weightAdapter = currentAdapter;
			if (currentAdapter != null) {
				requestInProgress = true;
				if (currentAdapter.preRequest(this) == true) {
					if (currentAdapter.enabled == false) {
						log("adapter disabled after good preRequest");
						requestInProgress = false;
					} else {
						return true;
					}
				} else {
					requestInProgress = false;
				}
			}
			if (backfillPosition != -1) {	// check in case error processing started backfill
				log("backfill processing already started");
				return true;
			}
			currentAdapter = requestNextBackfill();
			if (currentAdapter != null) {
				return true;
			}
		} finally {
			noBackfillOnError = false;	// set back to default
		}
		return false;
	}
	
	/**
	 * Clears the in-flight state. Inside startRequests or the backfill walk it just returns;
	 * otherwise it requests the next backfill entry. When nothing is left, a non-rewarded tier
	 * tells the controller it is finished, while a rewarded tier only stays without an adapter.
	 */
	protected void requestError(MWAdNetAdapter a) {
		log("requestError source=" + a.sourceName);
		requestInProgress = false;
		if (currentAdapter == a) {
			currentAdapter = null;
		}
		if (iteratingBackfill || noBackfillOnError) {
			return;	// if in backfill process then just return
		}
		currentAdapter = requestNextBackfill();
		if (currentAdapter == null && rewarded == false) {
			controller.tierFinished(this);
		}
	}
	
	/**
	 * Only ends the in-flight state; currentAdapter stays set for display.
	 */
	void requestSuccess(MWAdNetAdapter a) {
		log("requestSuccess source=" + a.sourceName);
		requestInProgress = false;
		return;
	}
}
