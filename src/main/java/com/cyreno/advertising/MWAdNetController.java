/*
 * Mediates interstitial and rewarded ads for one activity. The constructor restarts a cached
 * "rapid ad" backup adapter from a private file, then waits for AdParams2 to deliver JSON
 * sections. processParams turns those sections into usable adapters, ordered tiers, a weighted
 * first-look pool, a backup source and a per-device disabled-network list, and activateSources
 * then starts them on the UI thread. displayAd tries first look, each tier in order, the backup
 * and finally an internal ad supplied by the activity, muting music around the display, while
 * adapters report back through requestSuccess, requestError, adDismissed and adRewarded, which
 * reschedule requests on the shared Handler. Application lifecycle callbacks forward pause,
 * resume, start and stop to every adapter, and a stop longer than the configured period rebuilds
 * all state.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks 
{
	/**
	 * Private file holding the backup adapter's JSON params: saveRapidAdInfo writes it,
	 * deleteRapidAdInfo removes it and initRapidAds reads it when the controller is built or
	 * reinitialized.
	 */
	private static final String RapidAdInfoFile = "MWRapidAdInfo";
	/**
	 * Package names checked by isAdBlocking.
	 */
	private static final String ADBLOCK_APPS[] = {"de.ub0r.android.adBlock",					//android-adblock
		"org.adblockplus.android",								//AdBlock Plus
		"com.bigtincan.android.adfree",							//Ad Free
		"org.adaway",											//AdAway
		"org.czzsunset.adblock",								//Ad Blocker
		"com.pasvante.adblocker",								//Ad Blocker
		"com.perlapps.MyInternetSecurity",						//Ad Blocker Pro
		"net.xdevelop.adblocker_t",								//Adblocker
		"net.xdevelop.adblocker",								//Adblocker
		"com.jrummy.apps.ad.blocker",							//Advanced Ad Blocker
		"com.atejapps.advanishlite",							//Advanish Lite
		"com.atejapps.advanish",								//Advanish Advertisement Remover
		"com.atejapps.norootadremover",							//No Root® AdRemover Pro
		"com.atejapps.litenorootadremover",						//No Root® AdRemover Lite
		"pl.adblocker.free",									//DroidWall AdBlocker
		"de.resolution.blockit",								//Mein Block it!!
		"com.adblock.android"};									//Popads
	
	protected MWActivity										mwActivity;
	private Activity											activity;
	protected Handler											handler;
	private AdParams2											adParams;
	/**
	 * Adapters whose init left them usable; activateSources and the lifecycle forwarding walk this
	 * list. An adapter taken out of service stays in it with enabled set to false.
	 */
	private ArrayList<MWAdNetAdapter>							sources;
	/**
	 * Every initialized adapter keyed by its sourceName, unusable ones included, so
	 * processFirstlook and processBackup can find a named source and reject it.
	 */
	private HashMap<String, MWAdNetAdapter>						sourcesByName;
	/**
	 * Non-rewarded tiers in config order; each tier's index equals its position here, which
	 * tierFinished relies on to step to the next tier.
	 */
	protected ArrayList<MWAdNetTier>							tiers;
	protected ArrayList<MWAdNetAdapter>							sourcesOutOfService;
	/**
	 * Sum of firstLookWeight over firstLook, and the exclusive upper bound of the random draw in
	 * findFirstLookByWeight.
	 */
	protected int												totalFirstLookWeight;
	protected ArrayList<MWAdNetAdapter>							firstLook;
	/**
	 * Set when a first-look preRequest is accepted and cleared on that request's success or error;
	 * takeSourceOutOfService checks it to decide whether another first-look source must be
	 * requested.
	 */
	protected boolean											firstLookRequested;
	/**
	 * First-look adapter whose request succeeded; displayFirstLook shows only this one.
	 */
	protected MWAdNetAdapter									firstLookSource;
	/**
	 * Keys are network names disabled for this device's model, manufacturer or OS release; the
	 * values are empty strings and only presence matters.
	 */
	protected HashMap<String,String>							disabledNets;
	protected MWAdNetAdapter									backupSource;
	/**
	 * At most one rewarded tier, kept out of tiers so displayTiers and tierFinished never use it.
	 */
	private MWAdNetTier											rewardedTier;
	protected boolean											tablet;
	/**
	 * Minimum gap in milliseconds between ads; 15 seconds until processOptions sets it from
	 * "minadtime", which defaults to 20 seconds and is raised to at least 6.
	 */
	private int													minAdTime;
	/**
	 * Required milliseconds since the last rewarded ad before isTimeForAd allows another; zero
	 * disables the check.
	 */
	private int													minAdTimeReward;
	/**
	 * Milliseconds displayAd waits before running DisplayTask; zero or less displays in the same
	 * call.
	 */
	protected int												adDelayTime;
	protected boolean											testMode;
	protected AdTestListener2									testListener;
	protected boolean											analytics;
	protected AudioManager										audio;
	/**
	 * adsShown counts every display, internal ads included, while realAds counts only ads from
	 * network adapters.
	 */
	public int													adsShown;
	private int													realAds;
	protected boolean											adWasDisplayed;
	protected boolean											internalAdShowing;
	/**
	 * Index of the next internal ad to request from the activity; it wraps to zero at
	 * getMaxInternalAds.
	 */
	private int													internalAdNbr;
	private int													internalAdCount;
	public String												currentInternalURL;
	public String												currentInternalKochavaURL;
	private int													currentInternalImageID;
	public String												backupInternalURL;
	/**
	 * Uptime milliseconds of the last non-rewarded ad, compared with minAdTime in isTimeForAd;
	 * lastAdTimeReward plays the same role for rewarded ads.
	 */
	protected long												lastAdTime;
	protected long												lastAdTimeReward;
	protected Random											rand;
	/**
	 * Most recent entry first, each "net MM/dd/yy HH:mm" in GMT; at most the first three are saved
	 * under LastNet0 to LastNet2.
	 */
	private ArrayList<String>									lastAdNet;
	/**
	 * Set by setNoStartStop so the next pause, stop, start and resume are not forwarded to
	 * adapters; adcResume or onStop clears it.
	 */
	private boolean												adStopStart;
	/**
	 * Wall-clock start used to report how many seconds elapsed before a rapid ad or the first
	 * internal ad; reinitialize resets it.
	 */
	private long												startTime = System.currentTimeMillis();
	protected int												deadmanTime;
	/**
	 * Milliseconds to wait for a still-loading backup request before the first ad; persisted under
	 * "rapidaddelay" so initRapidAds can read it before params arrive.
	 */
	public int													rapidAdDelay;
	private int													displayInternalCalled;
	/**
	 * True when initRapidAds started the cached backup adapter, which makes displayBackup report
	 * the first ad as a RapidAd event.
	 */
	private boolean												rapidAdInit;
	/**
	 * True while the first ad is waiting on the backup source; requestSuccess then moves the
	 * pending DisplayTask forward.
	 */
	private boolean												rapidAdInProgress;
	/**
	 * True once paramsChanged has processed params; displayAd uses it with adsShown and
	 * adParams.ready to detect the case where nothing is configured yet.
	 */
	private boolean												adNetInit;
	public boolean												ready;
	private boolean												newDay;
	/**
	 * Set by storeLastAdNet and cleared by saveLastAdNets, so preferences are written only after a
	 * new ad was recorded.
	 */
	private	boolean												needSave;
	private boolean												adBlock;
	private boolean												adBlockCalled;
	/**
	 * Reflection handles for the optional FlurryAgent class; they stay null when it is not on the
	 * classpath, and logEvent nulls a method after it throws.
	 */
	private Class												Flurry;
	private Method												FlurryLog;
	private Method												FlurryLogParam;
	private boolean 											alertOnErrors;
	/**
	 * Audio state set by silence and undone by restoreVolume: prevVolume is the music stream
	 * volume before muting, and localMusic marks music that the pause broadcast stopped.
	 */
	private int 												prevVolume;
	private boolean 											volumeSilenced;
	private boolean 											localMusic;
	private boolean 											musicPaused;
	private String 												paramsName;
	public String												deviceAdvertisingID;
	protected boolean 											gotParams;
	/**
	 * Records that onStart arrived during a suppressed stop/start cycle, so the following onStop
	 * ends the suppression instead of skipping.
	 */
	private boolean 											onStartSeen;
	/**
	 * Milliseconds a stop must last before onStart rebuilds everything; zero disables it.
	 */
	private long 												reinitializePeriod;
	private long 												stopTime;
	public StringBuffer											configError;
	public static boolean										logging = false;
	/**
	 * Same listener object passed to requestAudioFocus, kept so restoreVolume can abandon that
	 * focus.
	 */
	private Object 												audioListener;
	String														appName;
	String														appURL;

	/**
	 * Removes any other queued copy before running, since both the constructor and reinitialize
	 * post it; paramsChanged itself ignores calls after the first through gotParams.
	 */
	private Runnable ParamTask = new Runnable() {
		public void run() {
			try { handler.removeCallbacks(ParamTask); } catch(Throwable t) {}
			paramsChanged();
		}
	};

	/**
	 * Posted through runOnUiThread by paramsChanged so adapters start on the UI thread.
	 */
	private Runnable ActivateTask = new Runnable() {
		public void run() {
			activateSources();
		}
	};

	/**
	 * Queued by adDismissed and by requestError to re-request the backup later; the removal drops
	 * a duplicate still pending.
	 */
	private Runnable RequestBackupTask = new Runnable() {
		public void run() {
			try { handler.removeCallbacks(RequestBackupTask); } catch(Throwable t) {}
			requestBackup();
		}
	};

	/**
	 * Queued by adDismissed so tier requests restart five seconds before the next ad is allowed.
	 */
	private Runnable StartTierTask = new Runnable() {
		public void run() {
			try { handler.removeCallbacks(StartTierTask); } catch(Throwable t) {}
			startTierProcessing();
		}
	};

	private Runnable StartRewardTierTask = new Runnable() {
		public void run() {
			try { handler.removeCallbacks(StartRewardTierTask); } catch(Throwable t) {}
			if(rewardedTier != null) {
				rewardedTier.startRequests();
			}
		}
	};

	/**
	 * Deferred display used by the ad delay, the rapid-ad wait and the cached-params path;
	 * internal ads are allowed here as the last fallback. On failure it calls adDismissed with
	 * null, which restores volume and tells the activity the ad ended without rescheduling any
	 * request.
	 */
	private Runnable DisplayTask = new Runnable() {
		public void run() {
			try { handler.removeCallbacks(DisplayTask); } catch(Throwable t) {}
			if(privateDisplayAd(true)) {
				adWasDisplayed = true;
				mwActivity.adWasDisplayed();
			} else {
				adWasDisplayed = false;
				adDismissed(null);
			}
		}
	};
	
	/**
	 * testMode is set before initRapidAds because that method does nothing in test mode. ParamTask
	 * is posted after 100 ms when AdParams2 already has params and after 5 seconds otherwise, and
	 * the listener registration may trigger paramsChanged sooner; gotParams makes only the first
	 * call count.
	 */
	public MWAdNetController(MWActivity act, String adParamsName, AdTestListener2 testList)
	{
		testListener = testList;
		if(testListener != null) testMode = true;
		if(testMode) logging = true;
		paramsName = adParamsName;
		mwActivity = act;
		activity = mwActivity.getActivity();
		// Only logged; construction continues with the value returned.
		if(activity == null || !(activity instanceof Activity)) {
			logError("getActivity returned an invalid Activity object");
		}
		minAdTime = 15 * 1000;
		tablet = isTablet();
		handler = new Handler();
		initRapidAds();
		adParams = new AdParams2(activity, adParamsName);
		adParams.addListener(this);
		if(adParams.ready) handler.postDelayed(ParamTask, 100);
		else handler.postDelayed(ParamTask, 5 * 1000);
		requestDeviceAdvertisingID();
		lastAdNet = new ArrayList<String>();
		// lastAdNet must be created first because loadLastAdNets appends to it.
		loadLastAdNets();
		setupFlurry();
		setupLifecycleCallbacks();
	}

	/**
	 * Rebuilds the backup adapter saved by saveRapidAdInfo: the "class" key names a class in this
	 * package, and if the adapter is usable it becomes the only source and the backup, and a
	 * request is made at once, so an ad can be loading before remote params arrive. A missing file
	 * is silent; any other failure clears the backup and the delay.
	 */
	private void initRapidAds()
	{
		try
		{
			if(!testMode)
			{
				InputStream instream = activity.openFileInput(RapidAdInfoFile);
				String s = AdParams2.getJSONString(instream);
				instream.close();
				JSONObject json = new JSONObject(s);
				if(json != null)
				{
					log("initRapidAds: " + json.toString());
					String adapterClass = json.getString("class");
					Class<?> adapterType = Class.forName("com.cyreno.advertising." + adapterClass);
					MWAdNetAdapter adapter = (MWAdNetAdapter)adapterType.newInstance();
					adapter.init(this, activity, json, false);
					if(!adapter.unusable) {
						try {
							SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
							rapidAdDelay = prefs.getInt("rapidaddelay", 0);
						} catch(Throwable t) {}
						log("rapidAdDelay=" + rapidAdDelay);
						backupSource = adapter;
						sources = new ArrayList<MWAdNetAdapter>();
						sourcesByName = new HashMap<String, MWAdNetAdapter>();
						sourcesByName.put(adapter.sourceName, adapter);
						// When startNet fails, the adapter remains backupSource but is neither
						// added to sources nor enabled, so requestBackup skips it.
						if(adapter.startNet()) {
							sources.add(adapter);
							adapter.enabled = true;
							deadmanTime = 62 * 1000;
							rapidAdInit = true;
							requestBackup();
						}
					}
				}
			}
		}
		catch(FileNotFoundException fnf) {} 
		catch(Throwable t)
		{
			t.printStackTrace();
			backupSource = null;
			rapidAdDelay = 0;
		}
	}

	public void setAlertOnErrors(boolean b) {alertOnErrors = b;}

	/**
	 * getAdvertisingIdInfo blocks and may not run on the main thread, so it runs on its own
	 * thread; deviceAdvertisingID stays null until it finishes and stays null if it fails.
	 */
	private void requestDeviceAdvertisingID() {
		new Thread(new Runnable() {
			public void run() {
				try {
					@SuppressWarnings("deprecation")
					AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(activity);
					deviceAdvertisingID = info.getId();
					log("deviceAdvertisingID=" + deviceAdvertisingID);
				} catch(Throwable t) {}
			}
		}).start();
	}
	
	/**
	 * Registration is on the Application, so callbacks arrive for every activity; each handler
	 * below compares against this.activity before acting.
	 */
	private void setupLifecycleCallbacks()
	{
		try 
		{
			Application app = activity.getApplication();
			app.registerActivityLifecycleCallbacks(this);
			app.registerComponentCallbacks(this);
		}
		catch(Throwable t)
		{
			logCriticalError("setupLifecycleCallbacks", t);
		}
	}

	public void onLowMemory() {}
	/**
	 * Re-lays out the internal ad when the device rotates.
	 */
	public void onConfigurationChanged(Configuration newConfig) 
	{
		switchOrientation(newConfig.orientation);
	}

	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
	/**
	 * Unregisters both callbacks so the Application stops calling this controller, then saves the
	 * recent networks.
	 */
	public void onActivityDestroyed(Activity activity) 
	{
		if(activity == this.activity) {
			try 
			{
				Application app = this.activity.getApplication();
				app.unregisterActivityLifecycleCallbacks(this);
				app.unregisterComponentCallbacks(this);
			}
			catch(Throwable t) {}
			adcDestroy(this.activity);
		}
	}
	public void onActivityPaused(Activity activity) {if(activity == this.activity) adcPause();}
	public void onActivityResumed(Activity activity) {if(activity == this.activity) adcResume();}
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
	public void onActivityStarted(Activity activity) {if(activity == this.activity) onStart();}
	public void onActivityStopped(Activity activity) {if(activity == this.activity) onStop();}
	
	Handler getHandler() {return handler;}

	private void errorAlert(String msg)
	{
		try
		{
			AlertDialog alert = new AlertDialog.Builder(activity).setMessage(msg).setTitle("AdControl").setCancelable(true).setNeutralButton(android.R.string.cancel, 
				new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {}}).create();
			alert.show();                    
		} catch(Throwable t){}
	}

	/**
	 * Accumulates every configuration message separated by newlines; reinitialize clears it.
	 */
	protected void logConfigError(String msg)
	{
		if(configError == null) configError = new StringBuffer(msg);
		else configError.append("\n" + msg);
		Log.e("CONFIGURATION ERROR", msg);
	}
	
	protected void logError(String msg)
	{
		Log.e("MWAdNetController", msg);
		if(alertOnErrors) errorAlert(msg);
	}

	/**
	 * logError already shows a dialog when alertOnErrors is set, so the extra dialog here appears
	 * only in test mode without alerts.
	 */
	protected void logCriticalError(String msg, Throwable t)
	{
		logError(msg);
		if(testMode || alertOnErrors) {
			if(t != null) t.printStackTrace();
			if(!alertOnErrors) errorAlert(msg);
		} else if(t != null) {
			t.printStackTrace();
		}
	}

	protected void log(String msg)
	{
		if(MWAdNetController.logging) Log.e("MWAdNetController", msg);
	}

	protected boolean isNetDisabled(String net)
	{
		if(disabledNets != null) {
			if(disabledNets.get(net) != null) return true;
		}
		return false;
	}

	/**
	 * On API 17 and later returns the longer side of getRealSize, which includes system bars, so
	 * the result does not depend on orientation; earlier versions call the hidden getRawHeight
	 * method by reflection. Returns 0 when anything fails.
	 */
	@SuppressWarnings("deprecation")
	public int getRawScreenHeight() 
	{
		int rawHeight = 0;
		try 
		{
			Display display = activity.getWindowManager().getDefaultDisplay();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Point p = new Point();
				display.getRealSize(p);
				if(p.x > p.y) rawHeight = p.x;
				else rawHeight = p.y;
			} else {
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				rawHeight = (Integer)mGetRawH.invoke(display);
			}
		} 
		catch(Throwable t){t.printStackTrace();}
		return rawHeight;
	}

	/**
	 * Same as getRawScreenHeight but returns the shorter side of getRealSize on API 17 and later,
	 * or the hidden getRawWidth result earlier.
	 */
	@SuppressWarnings("deprecation")
	public int getRawScreenWidth() 
	{
		int rawWidth = 0;
		try 
		{
			Display display = activity.getWindowManager().getDefaultDisplay();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Point p = new Point();
				display.getRealSize(p);
				if(p.x < p.y) rawWidth = p.x;
				else rawWidth = p.y;
			} else {
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				rawWidth = (Integer)mGetRawW.invoke(display);
			}
		} 
		catch(Throwable t) {t.printStackTrace();}
		return rawWidth;
	}

	/**
	 * Starts from the metrics height, which excludes system decorations, and replaces it with the
	 * raw height on API 11 and later when that is positive; 0 if the display cannot be read.
	 */
	public int calculateHeight()
	{
		int height = 0;
		try
		{
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			height = metrics.heightPixels;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				int rawHeight = getRawScreenHeight();
				if(rawHeight > 0) height = rawHeight;
			}
		} catch(Throwable t) {} 
		return height;
	}

	public int calculateWidth()
	{
		int width = 0;
		try
		{
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			width = metrics.widthPixels;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				int rawWidth = getRawScreenWidth();
				if(rawWidth > 0) width = rawWidth;
			}
		} catch(Throwable t) {}
		return width;
	}

	/**
	 * Diagonal in inches from pixel sides and densityDpi; for 1200 by 1920 at 320 dpi,
	 * sqrt(5126400) is about 2264.2, divided by 320 gives about 7.08. Returns -1 on failure.
	 */
	public double calculateScreenDiagonal()
	{
		double d = -1;
		try
		{
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int dpi = metrics.densityDpi;
			int w = calculateWidth();
			int h = calculateHeight();
			d = Math.sqrt((h * h) + (w * w)) / dpi;
		} catch(Throwable t) {}
		return d;
	}

	/**
	 * A device is a tablet only when the diagonal is not under 7 inches and its short and long
	 * sides reach 768 and 1024 pixels; the 1200 by 1920, 7.08 inch example qualifies. A failed
	 * diagonal of -1 always yields false.
	 */
	public boolean isTablet()
	{
		boolean result = false;
		double d = calculateScreenDiagonal();
		if(!(d < 7))		//tablets are at least 7 inches
		{
			int w = calculateWidth();
			int h = calculateHeight();
			if(w > h) {int temp = w; w = h; h = temp;}
			if(w >= 768 && h >= 1024) result = true;
		}
		return result;
	}

	/**
	 * A source is started when a tier, the backup or the first-look pool uses it, or in test mode
	 * for all usable sources; null or unusable adapters are never started.
	 */
	private boolean shouldStartSource(MWAdNetAdapter net)
	{
		boolean result = false;
		if(net != null && !net.unusable) {
			if (net.activeTier != null) result = true;		//start all sources on an active tier
			else if(net.tiers != null && net.tiers.size() > 0) result = true;			//start all sources in a tier
			else if (net == backupSource) result = true;
			else if (firstLook != null && firstLook.contains(net)) result = true;
			else if (testMode) result = true;				//start all sources for test mode
		}
		return result;
	}

	/**
	 * Starts each qualifying adapter that is not already enabled and takes any that fail or throw
	 * out of service after the loop. Outside test mode it then requests first look, or tier
	 * requests if no first-look source accepts, asks the backup to load, and starts the rewarded
	 * tier 5 seconds later. ready is set only when sources exists.
	 */
	public void activateSources()
	{
		ArrayList<MWAdNetAdapter> temp = null;
		log("activateSources");
		if (sources != null) {
			for (int i = 0; i < sources.size(); i++) {
				boolean started = false;
				MWAdNetAdapter adapter = null;
				try {
					adapter = sources.get(i);
				} catch(Throwable t) {}
				if (shouldStartSource(adapter)) {
					try {
						// Skips adapters already running, such as the rapid-ad backup started in
						// initRapidAds.
						if (adapter.enabled == true) continue;
						started = adapter.startNet();
					} catch (Throwable t) {
						logCriticalError("startNet exception", t);
					}
					if (started) adapter.enabled = true;
					else {
						if (temp == null) temp = new ArrayList<MWAdNetAdapter>();
						if (adapter != null) temp.add(adapter);
					}
				}
			}
			if (temp != null) {
				for (MWAdNetAdapter adapter : temp) takeSourceOutOfService(adapter);
			}
			if (testMode == false) {
				if (requestFirstLook() == false) startTierProcessing();
				requestBackup();
				if(rewardedTier != null) {
					handler.postDelayed(StartRewardTierTask, 5 * 1000);
				}
			}
			this.ready = true;
		}
	}

	/**
	 * Only asks for a backup ad when none is ready or loading, so repeated calls from the handler
	 * do not stack requests.
	 */
	private void requestBackup()
	{
		if(testMode == false && backupSource != null && backupSource.enabled == true
				&& backupSource.isAdReady() == false && backupSource.requestInProgress == false) {
			backupSource.preRequest(null);
		}
	}

	/**
	 * Stops at the first tier, in config order, whose startRequests accepts.
	 */
	private void startTierProcessing()
	{
		log("startTierProcessing");
		if (tiers != null && tiers.size() > 0) 
		{
			for(MWAdNetTier tier : tiers) {
				if(tier.startRequests()) return;
			}
			log("startTierProcessing: unable to startRequests on any Tier");
		} 
		else log("startTierProcessing: unable to startRequests on any Tier");
	}

	/**
	 * Zeroing the weights matters because other methods test firstLookWeight > 0 to decide whether
	 * an adapter is still a first-look source.
	 */
	private void clearFirstLook()
	{
		if(firstLook != null) {
			for (MWAdNetAdapter a : firstLook) {a.firstLookWeight = 0; a.firstLookWeightLimit = 0;}
			firstLook = null;
			firstLookSource = null;
		}
	}

	/**
	 * Picks an adapter with chance proportional to its weight, using the ranges set by
	 * calculateFirstLook; returns null when the pool is empty or the total weight is zero.
	 */
	private MWAdNetAdapter findFirstLookByWeight()
	{
		MWAdNetAdapter adapter = null;
		if(firstLook != null && firstLook.size() != 0) {
			if(rand == null) rand = new Random();
			if(totalFirstLookWeight > 0) {
				int r = rand.nextInt(totalFirstLookWeight);
				for (MWAdNetAdapter a : firstLook) {
					// r is drawn from 0 to total-1 and matched against each adapter's range, from
					// limit minus weight up to limit - 1. With limits 3, 8 and 10, r=5 picks the
					// second adapter, and r=3, the second adapter's first value.
					if(r < a.firstLookWeightLimit && r >= a.firstLookWeightLimit - a.firstLookWeight) {
						adapter = a;
						break;
					}
				}
			}
		}
		return adapter;
	}

	/**
	 * Draws a weighted adapter and, when its preRequest is refused, drops it from the pool,
	 * recomputes the ranges and draws again. With weights 3, 5 and 2 and the second refusing, the
	 * pool becomes 3 and 2 with limits 3 and 5. Returns false once the pool is exhausted, and
	 * callers then fall back to startTierProcessing.
	 */
	private boolean requestFirstLook()
	{
		log("requestFirstLook");
		if(firstLook != null) {
			if(firstLook.size() == 0) clearFirstLook();
			else {
				MWAdNetAdapter adapter = findFirstLookByWeight();
				while(adapter != null) {
					if(adapter.preRequest(null)) {
						firstLookRequested = true;
						return true;
					}
					adapter.firstLookWeight = 0;
					adapter.firstLookWeightLimit = 0;
					if(firstLook == null) return false;
					firstLook.remove(adapter);
					calculateFirstLook();
					adapter = findFirstLookByWeight();
				}
			}
		}
		return false;
	}

	/**
	 * Stores running totals as each adapter's exclusive upper limit: weights 3, 5 and 2 give
	 * limits 3, 8 and 10 and a total of 10.
	 */
	private void calculateFirstLook()
	{
		if(firstLook != null) {
			totalFirstLookWeight = 0;
			for(int i=0; i  < firstLook.size(); i++) {
				MWAdNetAdapter a = firstLook.get(i);
				totalFirstLookWeight += a.firstLookWeight;
				a.firstLookWeightLimit = totalFirstLookWeight;
			}
		}
	}

	/**
	 * Walks forward cyclically from the finished tier, trying each tier at most once per pass;
	 * with three tiers and index 1 finished, it tries 2, then 0, then 1.
	 */
	protected void tierFinished(MWAdNetTier tier)
	{
		log("tierFinished: " + tier.name);
		MWAdNetTier t;
		if(tiers == null || tiers.size() == 0) return;
		t = tier;
		for(int i=0; i < tiers.size(); i++) {
			if (t.index + 1 >= tiers.size()) {log("reset to 1st Tier");t = tiers.get(0);}
			else t = tiers.get(t.index + 1);
			if(t.startRequests()) return;
		}
		log("tierFinished: unable to startRequests on any Tier");
	}

	/**
	 * Disables the adapter and, if it was a first-look source, removes it and recomputes the pool,
	 * requesting another first-look source when one was pending. It then detaches the adapter from
	 * its tiers and drops it as backup; it stays in sources.
	 */
	protected void takeSourceOutOfService(MWAdNetAdapter adapter)
	{
		log("takeSourceOutOfService: " + adapter.sourceName);
		adapter.enabled = false;
		if(sourcesOutOfService == null) sourcesOutOfService = new ArrayList<MWAdNetAdapter>();
		sourcesOutOfService.add(adapter);
		if(adapter.firstLookWeight > 0) {
			adapter.firstLookWeight = 0; adapter.firstLookWeightLimit = 0;
			if(firstLook != null) firstLook.remove(adapter);
			calculateFirstLook();
			if(firstLookRequested) {if(requestFirstLook() == false) startTierProcessing();}
		}
		if(adapter.tiers != null) {
			// Each pass asks the first tier still listed in adapter.tiers to remove the adapter,
			// up to one pass per configured tier.
			int cnt = tiers.size();
			for(int i=0; i < cnt; i++) {
				if(adapter.tiers.size() > 0) {
					MWAdNetTier tier = adapter.tiers.get(0);
					tier.removeAdapter(adapter);
				}
			}
		}
		if(backupSource == adapter) backupSource = null;
	}

	protected boolean isSourceConfiguredForNetwork(String net)
	{
		if(sources != null) {
			for(int i=0; i < sources.size(); i++) {
				MWAdNetAdapter a = sources.get(i);
				if(a.netName.equals(net)) return true;
			}
		}
		return false;
	}

	/**
	 * Runs once per params load whether called by ParamTask, the AdParams2 listener or displayAd's
	 * cached-params path; reinitialize resets gotParams. The new-day flag and the parsed config
	 * must exist before activateSources runs.
	 */
	public void paramsChanged()
	{
		if(gotParams == false) {
			gotParams = true;
			initNewDay();
			processParams();
			activity.runOnUiThread(ActivateTask);
			adNetInit = true;
		}
	}

	/**
	 * These lookups return a default such as 0, "Unavailable" or "(None)" when no adapter has that
	 * source name.
	 */
	public long getResponseTimeFromSource(String sourceName)
	{
		long time = 0;
		MWAdNetAdapter adapter = sourcesByName.get(sourceName);
		if(adapter != null) time = adapter.responseTime;
		return time;
	}

	public String getSDKVersionFromSource(String sourceName)
	{
		String version = "Unavailable";
		MWAdNetAdapter adapter = sourcesByName.get(sourceName);
		if (adapter != null) version = adapter.getSDKVersion();
		return version;
	}
	
	public String getNetIDFromSource(String sourceName)
	{
		String netID = "(None)";
		MWAdNetAdapter adapter = sourcesByName.get(sourceName);
		if(adapter != null) netID = adapter.netID;
		return netID;
	}
	
	public String getNetName(String sourceName)
	{
		String netName = "(None)";
		MWAdNetAdapter adapter = sourcesByName.get(sourceName);
		if(adapter != null) netName = adapter.netName;
		return netName;
	}
	
	protected void adcDestroy(Activity act)
	{
		log("onDestroy");
		if(needSave) saveLastAdNets();
	}

	/**
	 * Skipped while adStopStart is set; adapters whose onPause throws are taken out of service
	 * after the loop.
	 */
	protected void adcPause()
	{
		ArrayList<MWAdNetAdapter> temp = null;
		if(adStopStart) log("onPause early exit");
		else {
			log("onPause");
			if (sources != null) {
				for (int i = 0; i < sources.size(); i++) {
					MWAdNetAdapter adapter = null;
					try {
						adapter = sources.get(i);
						adapter.onPause();
					} catch (Throwable t) {
						logCriticalError("onPause exception", t);
						if (temp == null) temp = new ArrayList<MWAdNetAdapter>();
						if (adapter != null) temp.add(adapter);
					}
				}
				if (temp != null) {
					for (MWAdNetAdapter adapter : temp) takeSourceOutOfService(adapter);
				}
			}
		}
	}

	/**
	 * A suppressed resume ends the suppressed cycle by clearing adStopStart and onStartSeen
	 * without forwarding to adapters.
	 */
	protected void adcResume()
	{
		ArrayList<MWAdNetAdapter> temp = null;
		if(adStopStart) {adStopStart = false; onStartSeen = false; log("onResume early exit"); }
		else {
			log("onResume");
			if (sources != null) {
				for (int i = 0; i < sources.size(); i++) {
					MWAdNetAdapter adapter = null;
					try {
						adapter = sources.get(i);
						adapter.onResume();
					} catch (Throwable t) {
						logCriticalError("onResume exception", t);
						if (temp == null) temp = new ArrayList<MWAdNetAdapter>();
						if (adapter != null) temp.add(adapter);
					}
				}
				if (temp != null) {
					for (MWAdNetAdapter adapter : temp) takeSourceOutOfService(adapter);
				}
			}
		}
	}

	/**
	 * With "reinitialize" set to 10, the period is 600000 ms, so a stop lasting 11 minutes returns
	 * true; it is false before the first stop.
	 */
	private boolean shouldReinitialize()
	{
		if(stopTime != 0 && reinitializePeriod != 0) {
			long period = System.currentTimeMillis() - stopTime;
			if(period > reinitializePeriod) return true;
		}
		return false;
	}
	
	/**
	 * Cancels every pending runnable on the handler, clears all configuration and counters,
	 * reloads the rapid ad and builds a new AdParams2. The previous instance's listeners, this
	 * controller included, and its listener timeout are carried over, and ParamTask is posted as
	 * in the constructor.
	 */
	private void reinitialize()
	{
		AdParams2 save;
		try { handler.removeCallbacksAndMessages(null); } catch(Throwable t) {}
		startTime = System.currentTimeMillis();
		configError = null;
		sources = null;
		sourcesByName = null;
		tiers = null;
		sourcesOutOfService = null;
		firstLook = null; firstLookRequested = false; firstLookSource = null;
		disabledNets = null;
		backupSource = null;
		rewardedTier = null;
		gotParams = false;
		ready = false;
		rapidAdDelay = 0;
		displayInternalCalled = 0;
		adsShown = 0;
		realAds = 0;
		initRapidAds();
		save = adParams;
		adParams = new AdParams2(activity, paramsName);
		if(save != null) {
			adParams.setListeners(save.getListeners());
			if(save.listenerTimeoutValue > 0) adParams.setListenerTimeout(save.listenerTimeoutValue);
		} else adParams.addListener(this);
		if(adParams.ready) handler.postDelayed(ParamTask, 100);
		else handler.postDelayed(ParamTask, 5 * 1000);
	}
	
	/**
	 * During a suppressed cycle this only records onStartSeen for onStop. Otherwise a long enough
	 * stop triggers reinitialize in place of forwarding onStart, and adapters that throw are taken
	 * out of service.
	 */
	private void onStart()
	{
		ArrayList<MWAdNetAdapter> temp = null;
		if(adStopStart) {
			log("onStart early exit");
			onStartSeen = true;
			return;
		}
		log("onStart");
		if(sources == null) return;
		if(shouldReinitialize()) {
			log("need to reinitialize");
			reinitialize();
			return;
		}
		for (int i = 0; i < sources.size(); i++) {
			MWAdNetAdapter adapter = null;
			try {
				adapter = sources.get(i);
				adapter.onStart();
			} catch (Throwable t) {
				logCriticalError("onStart exception", t);
				if (temp == null) temp = new ArrayList<MWAdNetAdapter>();
				if (adapter != null) temp.add(adapter);
			}
		}
		if (temp != null) {
			for (MWAdNetAdapter adapter : temp) takeSourceOutOfService(adapter);
		}
	}
	
	/**
	 * stopTime is recorded before any early exit, so even suppressed stops count toward
	 * shouldReinitialize; recent networks are saved before the adapters are told.
	 */
	private void onStop()
	{
		ArrayList<MWAdNetAdapter> temp = null;
		stopTime = System.currentTimeMillis();
		if(adStopStart) {
			if(!onStartSeen) {
				log("onStop early exit");
				return;
			}
			else {
				adStopStart = false;
				onStartSeen = false;
			}
		}
		log("onStop");
		saveLastAdNets();
		if(sources == null) return;
		for (int i = 0; i < sources.size(); i++) {
			MWAdNetAdapter adapter = null;
			try {
				adapter = sources.get(i);
				adapter.onStop();
			} catch (Throwable t) {
				logCriticalError("onStop exception", t);
				if (temp == null) temp = new ArrayList<MWAdNetAdapter>();
				if (adapter != null) temp.add(adapter);
			}
		}
		if (temp != null) {
			for (MWAdNetAdapter adapter : temp) takeSourceOutOfService(adapter);
		}
	}
	
	/**
	 * The first adapter that consumes the back press ends the loop and returns true; otherwise
	 * adapters that threw are taken out of service and false is returned.
	 */
	protected boolean onBackPressed()
	{
		ArrayList<MWAdNetAdapter> temp = null;
		if(sources == null) return false;
		for (int i = 0; i < sources.size(); i++) 
		{
			MWAdNetAdapter adapter = null;
			try 
			{
				adapter = sources.get(i);
				if(adapter.onBackPressed()) return true;
			} catch (Throwable t) 
			{
				logCriticalError("onBackPressed exception", t);
				if (temp == null) temp = new ArrayList<MWAdNetAdapter>();
				if (adapter != null) temp.add(adapter);
			}
		}
		if (temp != null) {
			for (MWAdNetAdapter adapter : temp) takeSourceOutOfService(adapter);
		}
		return false;
	}

	/**
	 * Writes at most the three newest entries under LastNet0 to LastNet2, and only when a new ad
	 * was recorded since the last save.
	 */
	protected void saveLastAdNets()
	{
		try
		{
			if(needSave && lastAdNet != null) {
				int k = lastAdNet.size();
				if(k > 3) k = 3;
				SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				for(int i=0; i < k; i++) editor.putString("LastNet" + i, lastAdNet.get(i));
				editor.commit();
				needSave = false;
			}
		} catch(Throwable t) {t.printStackTrace();}
	}

	/**
	 * Reads LastNet0 to LastNet2 in order and skips keys that are absent.
	 */
	private void loadLastAdNets()
	{
		try
		{
			SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
			if(prefs != null) {
				for(int i=0; i < 3; i++) {
					String s = prefs.getString("LastNet" + i, null);
					if(s != null) lastAdNet.add(s);
				}
			}
		} catch(Throwable t) {t.printStackTrace();}
	}

	/**
	 * The analytics class is reached by reflection so it stays optional; when it is missing the
	 * error is logged and the null handles make logEvent skip it.
	 */
	private void setupFlurry()
	{
		try 
		{
			Flurry = Class.forName("com.flurry.android.FlurryAgent");
			FlurryLog = Flurry.getDeclaredMethod("logEvent", new Class[] {String.class});
			FlurryLogParam = Flurry.getDeclaredMethod("logEvent", new Class[] {String.class, Map.class});
		}
		catch(Throwable t) {logCriticalError("error setting up Flurry", t);}
	}

	/**
	 * The analytics flag gates only the reflective call; an activity implementing MWAdEvents
	 * receives every event either way.
	 */
	protected void logEvent(String event)
	{
		if(analytics) {
			try {
				if (FlurryLog != null) FlurryLog.invoke(null, event);
			} catch (Throwable t) {FlurryLog = null; logCriticalError("Flurry error in logEvent", t);}
		}
		try {
			if (activity instanceof MWAdEvents) ((MWAdEvents)activity).logEvent(event, null);
		} catch(Throwable t) {}
	}
	
	protected void logEvent(String event, @SuppressWarnings("rawtypes") HashMap params)
	{
		if(analytics) {
			try {
				if (FlurryLogParam != null) FlurryLogParam.invoke(null, event, params);
			} catch (Throwable t) {FlurryLogParam = null; logCriticalError("Flurry error in logEvent", t);}
		}
		try {
			if (activity instanceof MWAdEvents) ((MWAdEvents)activity).logEvent(event, params);
		} catch(Throwable t) {}
	}
	
	/**
	 * Drops the oldest entry only when more than three are held, so the list grows to at most
	 * four, and only the first three are saved or shown. The "AdImp" event's Net value is the
	 * first whitespace token, so "Internal" stays "Internal".
	 */
	public void storeLastAdNet(String net)
	{
		needSave = true;
		try
		{
			if(lastAdNet.size() > 3) lastAdNet.remove(lastAdNet.size() - 1);
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm");
		    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		    Date date = new Date();
			lastAdNet.add(0, net + " " + sdf.format(date));
			mwActivity.setCrashString("ad", net);
		}
		catch(Throwable t){}
		if(analytics && net != null) {
			try
			{
				HashMap<String, String> p = new HashMap<String, String>();
				p.put("Net", new StringTokenizer(net).nextToken());
				logEvent("AdImp", p);
			} catch(Throwable t) {}
		}
	}

	/**
	 * Joins up to three newest entries with ", ", or returns "No ad" when there are none.
	 */
	public String getLastAdNets()
	{
		if(lastAdNet == null || lastAdNet.size() == 0) return "No ad";
		StringBuilder sb = new StringBuilder();
		int k = lastAdNet.size();
		if(k > 3) k = 3;
		for(int i=0; i < k; i++) {
			if(i > 0) sb.append(", ");
			sb.append(lastAdNet.get(i));
		}
		return sb.toString();
	}
	
	/**
	 * Returns the default when the key is missing or not an integer.
	 */
	private int getIntParam(JSONObject params, String param, int dflt)
	{
		int v = dflt;
		try {v = params.getInt(param);} catch(Throwable t){}
		return v;
	}
	
	/**
	 * Compares today's day of year with "LastAdDay" in the "MWAds2" preferences; the stored
	 * default 0 never matches, so the first run is a new day. The same day of year in another year
	 * counts as not new, and test mode is always a new day.
	 */
	private void initNewDay()
	{
		if(testMode) newDay = true;
		else
		{
			try
			{
				int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
				SharedPreferences prefs = activity.getSharedPreferences("MWAds2", Context.MODE_PRIVATE);
				int lastDay = prefs.getInt("LastAdDay", 0);
				if(lastDay == day) newDay = false;
				else {
					newDay = true;
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("LastAdDay", day);
					editor.commit();
				}
			}
			catch(Throwable t){}
		}
	}

	/**
	 * Each entry's "class" must name a class in this package; entries without one or with an
	 * unknown class are reported and skipped. An entry is also skipped when sourcesByName already
	 * has a key equal to its class name. Unusable adapters are left out of sources but still
	 * mapped by sourceName.
	 */
	private void processSources(JSONArray a)
	{
		log("processSources");
		try
		{
			if(sources == null) sources = new ArrayList<MWAdNetAdapter>();
			if(sourcesByName == null) sourcesByName = new HashMap<String, MWAdNetAdapter>();
			for(int i=0; i < a.length(); i++) {
				MWAdNetAdapter adapter;
				JSONObject o = a.optJSONObject(i);
				String adapterClass;
				try {adapterClass = o.getString("class");} catch(Throwable t) {logConfigError("Source with no class"); continue;}
				try
				{
					Class<?> adapterType = Class.forName("com.cyreno.advertising." + adapterClass);
					adapter = (MWAdNetAdapter)adapterType.newInstance();
				} catch(Throwable t) {logConfigError("class not found, com.cyreno.advertising." + adapterClass); continue;}
				if(sourcesByName.get(adapterClass) != null) {		//do not process duplicate sources
					log("Source already processed: " + adapterClass);
					continue;
				}
				adapter.init(this, activity, o, testMode);
				if(adapter.unusable == false) sources.add(adapter);
				sourcesByName.put(adapter.sourceName, adapter);
			}
		}
		catch(Throwable t) {t.printStackTrace();logConfigError("Exception in processSources");}
	}
	
	/**
	 * Reads the developer setting that destroys activities when they leave the screen; only the
	 * value 1 returns true, and a failed read returns false.
	 */
	private boolean isAlwaysFinishActivitiesOptionEnabled() 
	{
	    int alwaysFinishActivitiesInt = 0;
	    boolean result = true;
	    try 
	    {
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	    		alwaysFinishActivitiesInt = Settings.System.getInt(activity.getApplicationContext().getContentResolver(), 
	    			Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
	    	else
	    	{
	    		@SuppressWarnings("deprecation")
				int val = Settings.System.getInt(activity.getApplicationContext().getContentResolver(),Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);
	    		alwaysFinishActivitiesInt = val;
	    	}
	    }
	    catch (Throwable e) {}
	    if (alwaysFinishActivitiesInt == 1) result = true;
	    else result = false;
	    return result;
	}

	/**
	 * Options arrive in seconds and are stored in milliseconds, except "addelaytime" and
	 * "rapidaddelay", which are used as milliseconds directly. For example "minadtime" 4 becomes
	 * 6000 and "reinitialize" 2 becomes 5 minutes, 300000. A changed "rapidaddelay" is saved so
	 * the next launch's initRapidAds sees it.
	 */
	private void processOptions(JSONObject o)
	{
		log("processOptions");
		try
		{
			minAdTime = getIntParam(o, "minadtime", 20);
			minAdTime *= 1000;
			if(minAdTime < 6 * 1000) {
				log("minadtime cannot be < 6");
				minAdTime = 6 * 1000;
			}
			minAdTimeReward = getIntParam(o, "minadtimereward", 0);
			minAdTimeReward *= 1000;
			deadmanTime = getIntParam(o, "deadman", 62);
			deadmanTime *= 1000;
			if(getIntParam(o, "analytics", 1) == 1) analytics = true;
			adDelayTime = getIntParam(o, "addelaytime", 0);
			// When the finish-activities developer option is on, the ad delay is at least 250 ms.
			if(adDelayTime < 250 && isAlwaysFinishActivitiesOptionEnabled()) {
				adDelayTime = 250; log("adDelayTime override");
			}
			log("addelaytime=" + adDelayTime);
			reinitializePeriod = getIntParam(o, "reinitialize", 0);
			if(reinitializePeriod > 0) {
				if(reinitializePeriod < 5) reinitializePeriod = 5;
				reinitializePeriod *= 60 * 1000;
				log("reinitializePeriod=" + reinitializePeriod);
			}
			int temp = getIntParam(o, "rapidaddelay", 0);
			if(rapidAdDelay != temp) {
				try {
					SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("rapidaddelay", temp);
					editor.commit();
				} catch(Throwable t) {}
				rapidAdDelay = temp;
			}
			log("rapidaddelay=" + rapidAdDelay);
			
			try {appName = o.getString("appname");} catch(Throwable t) {appName = null;}
			if(appName == null) appName = "";
			try {appURL = o.getString("appurl");} catch(Throwable t) {appURL = null;}
			if(appURL == null) appURL = "";
		}
		catch(Throwable t) {t.printStackTrace();logConfigError("Exception in processOptions");}
	}

	/**
	 * Replaces the tier list; a rewarded tier goes to rewardedTier, a second one is reported, and
	 * each other tier gets its list position as index right after being added. A tier whose
	 * constructor throws is reported with its message and skipped.
	 */
	private void processTiers(JSONArray a)
	{
		log("processTiers");
		try
		{
			tiers = new ArrayList<MWAdNetTier>();
			for(int i=0; i < a.length(); i++) {
				JSONObject o = a.optJSONObject(i);
				try 
				{
					MWAdNetTier tier = new MWAdNetTier(this, o);
					if(tier.unusable == false) {
						if(tier.rewarded) {
							if(rewardedTier != null) logConfigError("Only one rewarded Tier is allowed");
							else rewardedTier = tier;
						}
						else {tiers.add(tier); tier.index = tiers.size() - 1;}
					}
				} catch(Throwable t) {logConfigError(t.getMessage());}
			}			
		}
		catch(Throwable t) {t.printStackTrace();logConfigError("Exception in processTiers");}
	}
	
	/**
	 * Replaces the file with the adapter's JSON params so initRapidAds can rebuild the same
	 * adapter on the next launch.
	 */
	private void saveRapidAdInfo(MWAdNetAdapter adapter)
	{
		deleteRapidAdInfo();
		try(FileOutputStream fos = activity.openFileOutput(RapidAdInfoFile, Context.MODE_PRIVATE))
		{
			fos.write(adapter.adapterParams.toString().getBytes());
			log("saved rapid ad info");
		} catch(Throwable t) {t.printStackTrace();}
	}

	private void deleteRapidAdInfo()
	{
		try
		{
			if(activity.deleteFile(RapidAdInfoFile) == false) {
				log("unable to delete rapid ad info");
			}
			else {
				log("deleted rapid ad info");
			}
		} catch(Throwable t) {t.printStackTrace();}
	}
	
	/**
	 * Each listed name is checked and tempBackup holds the last one; a missing name only reports,
	 * while a name owned by a tier, used for first look or unusable also clears backupSource. A
	 * backup already set by initRapidAds is kept unless an entry clears it.
	 */
	private void processBackup(JSONArray a)
	{
		MWAdNetAdapter tempBackup = null;
		log("processBackup");
		try
		{
			for(int i=0; i < a.length(); i++) {
				String s = a.getString(i);
				tempBackup = sourcesByName.get(s);
				if(tempBackup == null) logConfigError("Backup source not found: " + s);
				else if(tempBackup.tiers != null && tempBackup.tiers.size() > 0) {
					logConfigError("Backup source already owned by a Tier");
					backupSource = tempBackup = null;
				} else if(tempBackup.firstLookWeight > 0) {
					logConfigError("Backup source cannot be FirstLook source");
					backupSource = tempBackup = null;
				} else if(tempBackup.unusable) backupSource = tempBackup = null;
			}
		} catch(Throwable t)
		{
			logConfigError("Exception in processBackup");
		}
		// The rapid ad file is written only when the last entry is accepted and rapidaddelay > 0.
		// Otherwise the file is removed and the delay zeroed, so the next launch does not request
		// early.
		if(tempBackup != null && tempBackup.unusable == false && rapidAdDelay > 0)
			saveRapidAdInfo(tempBackup);
		else {
			deleteRapidAdInfo();
			rapidAdDelay = 0;
		}
		if(backupSource == null) backupSource = tempBackup;
	}

	/**
	 * Only usable sources with a positive "weight" enter the pool; calculateFirstLook then
	 * recomputes the total and each adapter's range.
	 */
	private void processFirstlook(JSONArray a)
	{
		totalFirstLookWeight = 0;
		firstLook = new ArrayList<MWAdNetAdapter>();
		for(int i=0; i < a.length(); i++) {
			JSONObject o;
			try {o = a.getJSONObject(i);} catch(Throwable t){t.printStackTrace();logConfigError("Exception in processFirstlook");continue;}
			String s;
			try {s = o.getString("source");} catch(Throwable t){logConfigError("Unable to get source for FirstLook"); continue;}
			MWAdNetAdapter adapter = sourcesByName.get(s);
			if(adapter == null) logConfigError("Unable to find FirstLook source: " + s);
			else if(adapter.unusable == false) {
				adapter.firstLookWeight = getIntParam(o, "weight", 0);
				totalFirstLookWeight += adapter.firstLookWeight;
				if(adapter.firstLookWeight > 0) firstLook.add(adapter);
			}
		}
		calculateFirstLook();
	}

	/**
	 * An entry applies when its "version" matches the device model, manufacturer or OS release,
	 * ignoring case; its "nets" names are then added to disabledNets.
	 */
	private void processDisable(JSONArray a)
	{
		for(int i=0; i < a.length(); i++) {
			try
			{
				JSONObject o = a.getJSONObject(i);
				String s = o.getString("version");
				if(s.equalsIgnoreCase(Build.MODEL) ||
						s.equalsIgnoreCase(Build.MANUFACTURER) ||
						s.equalsIgnoreCase(Build.VERSION.RELEASE)) {
					JSONArray nets = o.getJSONArray("nets");
					if(disabledNets == null) disabledNets = new HashMap<String,String>();
					for(int j=0; j < nets.length(); j++) {
						s = nets.getString(j);
						disabledNets.put(s,"");
					}
				}
			}
			catch(Throwable t) {t.printStackTrace();logConfigError("Exception in processDisable");}
		}
	}

	/**
	 * Options come first because processBackup reads the rapidAdDelay it sets, and Sources come
	 * before FirstLook and Backup because both look up names in sourcesByName. Without Sources no
	 * tiers, first look or backup are read.
	 */
	protected void processParams()
	{
		log("processParams");
		JSONArray a;
		JSONObject o = adParams.getSectionObject("Options");
		if(o != null) processOptions(o);	
		a = adParams.getSectionArray("Disable");
		if(a != null) processDisable(a);
		a = adParams.getSectionArray("Sources");
		if(a == null) logConfigError("No Sources found");
		else
		{
			processSources(a);
			a = adParams.getSectionArray("Tiers");
			if(a == null) logConfigError("No Tiers found");
			else processTiers(a);
			a = adParams.getSectionArray("FirstLook");
			if(a == null) log("No FirstLook found"); else processFirstlook(a);
			a = adParams.getSectionArray("Backup");
			if(a == null) log("No Backup source found"); else processBackup(a);
		}
	}

	/**
	 * Stamps lastAdTime first. With no network only an internal ad can show; otherwise music is
	 * silenced and first look, tiers and backup are tried in that order. Internal ads are
	 * attempted here only when the caller asks, and only network ads increase realAds.
	 */
	private boolean privateDisplayAd(boolean internal)
	{
		log("privateDisplayAd");
		lastAdTime = SystemClock.uptimeMillis();
		if(!isNetAvail()) {
			log("no network for displayAd");
			if(displayInternal()) {adsShown++; return true;}
			return false;
		}
		else silence();
		if(displayFirstLook()) {adsShown++; realAds++; return true;}
		if(displayTiers()) {adsShown++; realAds++; return true;}
		if(displayBackup()) {adsShown++; realAds++; return true;}
		if(internal && displayInternal()) {adsShown++; return true;}
		return false;
	}

	/**
	 * With minAdTime 20000 and the last ad 25 seconds ago this is true when minAdTimeReward is 0,
	 * but false with 60000 if a rewarded ad ended 30 seconds ago.
	 */
	public boolean isTimeForAd()
	{
		long currTime = SystemClock.uptimeMillis();
		long interval = currTime - lastAdTime;
		if(interval >= minAdTime) {
			if(minAdTimeReward <= 0) return true;
			interval = currTime - lastAdTimeReward;
			if(interval >= minAdTimeReward) return true;
		}
		return false;
	}
	
	/**
	 * Shows the backup at once if its ad is ready; if it is still loading, returns true and
	 * schedules DisplayTask after rapidAdDelay ms, which requestSuccess may move to 10 ms. Returns
	 * false when rapid ads are off or the backup is unavailable.
	 */
	private boolean rapidAd()
	{
		if(rapidAdDelay == 0 || backupSource == null || !backupSource.enabled || backupSource.unusable || !isNetAvail()) return false;
		if(backupSource.isAdReady()) {
			rapidAdInProgress = true;
			if(displayBackup()) {
				adWasDisplayed = true;
				mwActivity.adWasDisplayed();
				return true;
			}
		}
		if(backupSource.requestInProgress) {
			rapidAdInProgress = true;
			handler.postDelayed(DisplayTask, rapidAdDelay);
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true when an ad is shown or scheduled. If nothing was configured before the first
	 * ad, it tries a rapid ad, then cached params. With no ad delay it displays now, trying a
	 * rapid ad only for the first ad and then an internal ad, and restores volume if all fail;
	 * otherwise it defers to DisplayTask.
	 */
	public boolean displayAd(Boolean checkIsTimeForAd)
	{
		log("displayAd");
		adWasDisplayed = false;
		rapidAdInProgress = false;
		if(checkIsTimeForAd && !isTimeForAd()) {
			log("displayad: not time for ad");
			return false;
		}
		lastAdTime = SystemClock.uptimeMillis();
		if (audio == null) {try {audio = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);} catch(Throwable t) {}}
		log("adsShown=" + adsShown + " adParams.ready=" + adParams.ready + " adNetInit=" + adNetInit);
		if(adsShown == 0 && adParams.ready == false && adNetInit == false) {		//took too long to get params, now we must display something no matter what
			log("first ad nets not ready");
			if(rapidAd()) return true;					//use Rapid Ad if enabled
			if(adParams.cacheReady) {					//here to recurse onto last known set of ad networks
				// The last cached params are processed immediately and the display is retried a
				// second later, after activateSources has run.
				paramsChanged();
				handler.postDelayed(DisplayTask, 1 * 1000);
				return true;
			}
		}
		if(adDelayTime <= 0)
		{
			if(privateDisplayAd(false) == false) {
				if(adsShown == 0) {if(rapidAd()) return true;}	//use Rapid Ad if enabled
				if(displayInternal()) {adWasDisplayed = true; mwActivity.adWasDisplayed(); adsShown++; return true;}
				else {adWasDisplayed = false; restoreVolume(); return false;}
			} else {adWasDisplayed = true; mwActivity.adWasDisplayed();}
		} else {
			handler.postDelayed(DisplayTask, adDelayTime);
		}
		return true;
	}
	
	/**
	 * Fails without a rewarded tier or a network; the tier decides which adapter shows.
	 */
	protected boolean displayRewardedAd()
	{
		adWasDisplayed = false;
		if(rewardedTier != null) {
			if(!isNetAvail()) {log("no network unable to display rewarded"); return false;}
			return rewardedTier.displayRewardedAd();
		} else return false;
	}

	protected boolean isRewardedAdAvailable()
	{
		if(rewardedTier != null && isNetAvail()) return rewardedTier.isRewardedAdAvailable();
		else return false;
	}

	/**
	 * Answers from the active network's connected state.
	 */
	protected boolean isNetAvail()
	{
		try {
			ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if(ni != null && ni.isConnected()) return true;
		} catch(Throwable t) {return true;}		//assume a network when it cannot be checked
		return false;
	}
	
	/**
	 * An ordered broadcast is used only for the resume command; the pause command is a normal
	 * broadcast.
	 */
	private void sendOrderedAudioBroadcast(Intent i, boolean local)
	{
		if(local) activity.sendOrderedBroadcast(i, null);
		else activity.sendBroadcast(i);
	}
	
	/**
	 * Undoes silence: resumes locally paused music with a play command if nothing else is playing,
	 * or abandons the requested audio focus, then restores the saved music volume if the app's
	 * sound is still off.
	 */
	private void restoreVolume()
	{
		if(audio == null) return;
		if(musicPaused) {
			try
			{
				if(localMusic && !audio.isMusicActive()) {
					Intent i = new Intent("com.android.music.musicservicecommand");		//resume to other local Apps
					i.putExtra("command", "play"); 
					sendOrderedAudioBroadcast(i, true);
				} else if(audioListener != null) 										//restore audio focus to other Apps
					audio.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener)audioListener);
				musicPaused = false;
			} catch(Throwable t) {}
		}
		if(volumeSilenced && !mwActivity.isSoundOn()) {
			try {audio.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0);} catch(Throwable t) {}
			volumeSilenced = false;
		}
	}
	
	/**
	 * Acts only when the app's own sound is off. If music is playing it sends a pause broadcast
	 * and blocks the caller for 500 ms; if music stopped it is marked as paused locally, otherwise
	 * transient ducking audio focus is requested. With no music playing, the music stream is set
	 * to 0 after saving its volume.
	 */
	private void silence()
	{
		if(audio == null) return;
		try{prevVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);}catch(Throwable e){}
		if(mwActivity.isSoundOn()) musicPaused = volumeSilenced = false;
		else {
			try {
				if(audio.isMusicActive()) {
					localMusic = musicPaused = false;
					Intent i = new Intent("com.android.music.musicservicecommand");		//pause other local Apps
					i.putExtra("command", "pause");
					sendOrderedAudioBroadcast(i, false);		//try to send broadcast (to other local Apps)
					Thread.sleep(500);		//wait for a possible pause
					if(!audio.isMusicActive()) musicPaused = localMusic = true;				//broadcast Intent was handled 
					else {												//still music playing, request audio focus (for other Apps)
						audioListener = new AudioManager.OnAudioFocusChangeListener() {public void onAudioFocusChange(int focusChange) {}};
						int res = audio.requestAudioFocus((AudioManager.OnAudioFocusChangeListener)audioListener,   
							AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
						if(res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) musicPaused = true;
					}
				} else if(!mwActivity.isSoundOn() && !audio.isMusicActive()) {
					try{audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);}catch(Throwable e){}
					volumeSilenced = true;
				}
			} catch(Throwable t) {}
		}
	}

	/**
	 * Reports the click only to an activity implementing MWAdEvents.
	 */
	protected void reportClick(MWAdNetAdapter adapter)
	{
		try
		{
			if(activity instanceof MWAdEvents && adapter != null)
			((MWAdEvents)activity).adClick(adapter.sourceName, adapter.netName, null);
		} catch(Throwable t) {}
	}
	
	/**
	 * Restarts the matching timer: a rewarded adapter updates only lastAdTimeReward. Outside test
	 * mode the backup is re-requested, or tiers restarted, minAdTime minus 5000 ms later; with
	 * minAdTime 20000 that is 15000 ms. A first-look ad clears the whole first-look pool, and a
	 * rewarded-tier ad restarts that tier 5 seconds later.
	 */
	protected void adDismissed(MWAdNetAdapter adapter)
	{
		if(adapter == null) lastAdTime = SystemClock.uptimeMillis();
		else {
			if(adapter.rewarded) lastAdTimeReward = SystemClock.uptimeMillis();
			else lastAdTime = SystemClock.uptimeMillis();
		}
		restoreVolume();
		mwActivity.adDismissed();
		if(testMode == false && adapter != null) {
			if(adapter == backupSource) handler.postDelayed(RequestBackupTask, minAdTime - 5000);	//request 5 seconds before the next ad is allowed
			else {
				if(adapter.firstLookWeight > 0) clearFirstLook();
				if(adapter.rewarded && adapter.activeTier == rewardedTier) handler.postDelayed(StartRewardTierTask, 5 * 1000);
				else {
					// An adapter shared by several tiers has its state cleared in each of them.
					if(adapter.tiers != null && adapter.tiers.size() > 1) {		//adapter is in more than one Tier
						for(MWAdNetTier t : adapter.tiers) t.clearAdapterState(adapter);
					}
					handler.postDelayed(StartTierTask, minAdTime - 5000);	//request 5 seconds before the next ad is allowed
				}
			}
		}
	}
	
	protected void adRewarded(MWAdNetAdapter adapter)
	{
		lastAdTimeReward = SystemClock.uptimeMillis();
		mwActivity.adRewarded();
	}
	
	/**
	 * In test mode only the listener is told. A backup failure retries in 15 seconds, a first-look
	 * failure drops that source and draws another or falls back to tiers, and a tier adapter's
	 * failure goes to its active tier.
	 */
	protected void requestError(MWAdNetAdapter adapter)
	{
		if(testMode) {
			if(testListener != null) testListener.requestFailed(adapter.sourceName);
		} else {
			if(adapter == backupSource) {
				log("backup request error");
				rapidAdInProgress = false;
				handler.postDelayed(RequestBackupTask, 15 * 1000);		//try again in 15 seconds
			} else {
				if(adapter == firstLookSource) firstLookSource = null;
				if(adapter.firstLookWeight > 0) {
					log("first look request error");
					firstLookRequested = false;
					firstLook.remove(adapter);
					adapter.firstLookWeight = 0;
					adapter.firstLookWeightLimit = 0;
					calculateFirstLook();
					if(requestFirstLook() == false) startTierProcessing();
				} else if(adapter.activeTier != null) {
					adapter.activeTier.requestError(adapter);
				} else log("activeTier is null for adapter: " + adapter.sourceName);
			}
		}
	}
	
	/**
	 * A backup success while the first ad waits on a rapid ad moves DisplayTask forward to 10 ms.
	 * If an internal ad was already shown during that wait, a RapidAdMiss event records the
	 * seconds since start and the country, "99" when unknown.
	 */
	protected void requestSuccess(MWAdNetAdapter adapter)
	{
		HashMap<String, String> p;
		long msec;
		if(testMode) {
			if(testListener != null) testListener.requestSuccessfull(adapter.sourceName);
		} else {
			if(adapter == backupSource) {
				log("backup request success");
				if(adsShown == 0 && rapidAdInProgress && rapidAdDelay > 0)
				{
					log("RapidAd display now");
					try {handler.removeCallbacks(DisplayTask);} catch(Throwable t) {}
					handler.postDelayed(DisplayTask, 10);
				} else {
					if(displayInternalCalled > 0 && rapidAdInProgress)
					{
						p = new HashMap<String, String>();
						msec = System.currentTimeMillis() - startTime;
						log("RapidAd milliseconds=" + msec);
						p.put("Seconds", String.valueOf(msec / 1000));
						if(adParams.getCountry() != null) p.put("Country", adParams.getCountry()); else p.put("Country", "99");
						log("RapidAdMiss Event: " + p.toString());
						logEvent("RapidAdMiss", p);
					}
					rapidAdInProgress = false;
				}
			} else {
				if(adapter.firstLookWeight > 0) {
					log("first look request success");
					firstLookSource = adapter;
					firstLookRequested = false;
				} else if(adapter.activeTier != null) {
					adapter.activeTier.requestSuccess(adapter);
				} else log("activeTier is null for adapter: " + adapter.sourceName);
			}
		}
	}
	
	/**
	 * Returns null outside test mode; otherwise the enabled usable sources plus "InternalAd",
	 * which is left out only when a rewarded tier exists and no other tier does.
	 */
	public ArrayList<String> getSourceNames()
	{
		ArrayList<String> sn = null;
		if(sources != null && testMode) {
			sn = new ArrayList<String>();
			for(MWAdNetAdapter adapter : sources) {
				if(!adapter.unusable) {
					if(adapter.enabled) sn.add(adapter.sourceName);
				}
			}
			if(rewardedTier == null || tiers.size() != 0) sn.add("InternalAd");
		}
		return sn;
	}
	
	/**
	 * Test-only manual request; "InternalAd" reports success immediately since nothing loads.
	 */
	public boolean requestAdFromSource(String source)
	{
		if(testMode) {
			MWAdNetAdapter adapter;
			log("test request: " + source);
			if(source.equals("InternalAd")) {
				if(testListener != null) testListener.requestSuccessfull("InternalAd");
				return true;
			}
			adapter = sourcesByName.get(source);
			if(adapter == null) {log("cannot find source"); return false;}
			return adapter.preRequest(null);
		}
		return false;
	}
	
	/**
	 * Test-only manual display; sound is muted for a network ad and restored if that display
	 * fails.
	 */
	public boolean displayAdFromSource(String source)
	{
		if(testMode) 
		{
			MWAdNetAdapter adapter;
			log("test display: " + source);
			if(source.equals("InternalAd")) {
				boolean res = displayInternal();
				if(res) {adsShown++; adWasDisplayed = true;}
				return res;
			}
			adapter = sourcesByName.get(source);
			if(adapter == null) {log("cannot find source"); return false;}
			silence();			//we mute sound for all ads
			if(adapter.preDisplay(null)) {
				adsShown++;
				realAds++;
				adWasDisplayed = true;
				return true;
			} else {
				restoreVolume();
			}
		}
		return false;
	}

	/**
	 * firstLookSource is not cleared here; adDismissed clears the first-look pool after the ad
	 * closes.
	 */
	private boolean displayFirstLook()
	{
		if(firstLookSource != null) {
			log("displaying first look");
			if(firstLookSource.preDisplay(null)) return true;
		}
		return false;
	}

	/**
	 * A backup ad shown while a rapid ad was pending, or as the first ad after initRapidAds
	 * started the backup, is logged as RapidAd with Method "1" or "2" respectively.
	 */
	private boolean displayBackup()
	{
		if(backupSource != null) {
			if(backupSource.preDisplay(null)) {
				if(rapidAdInProgress || (rapidAdInit && adsShown == 0))
				{
					HashMap<String, String> p = new HashMap<String, String>();
					long msec = System.currentTimeMillis() - startTime;
					log("RapidAd milliseconds=" + msec);
					p.put("Seconds", String.valueOf(msec / 1000));
					if(adParams.getCountry() != null) p.put("Country", adParams.getCountry()); else p.put("Country", "99");
					if(rapidAdInProgress) p.put("Method", "1"); else p.put("Method", "2");
					log("RapidAd Event: " + p.toString());
					logEvent("RapidAd", p);
				}
				rapidAdInProgress = false;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Shows from the first tier, in config order, that has an ad.
	 */
	private boolean displayTiers()
	{
		if(tiers != null) {
			for(MWAdNetTier tier : tiers) {
				if(tier.display()) return true;
			}
		}
		return false;
	}

	/**
	 * Only the internal ad's layout follows rotation: horizontal in landscape, vertical otherwise.
	 */
	private void switchOrientation(int orientation)
	{
		try {
			if(internalAdShowing) {
				LinearLayout ll = (LinearLayout)activity.findViewById(mwActivity.getInternalAdLayoutId());
				if(ll != null) {
					if(orientation == Configuration.ORIENTATION_LANDSCAPE) ll.setOrientation(LinearLayout.HORIZONTAL);
					else ll.setOrientation(LinearLayout.VERTICAL);
				}
			}
		} catch(Throwable t) {}
	}

	/**
	 * Scans the full installed-package list for an exact name; false when it cannot be read.
	 */
	private boolean isInstalled(String packageName) 
	{
		try 
		{
			@SuppressWarnings("deprecation")
			List<PackageInfo> packs = activity.getPackageManager().getInstalledPackages(0);
			for(int i=0; i < packs.size(); i++) {
				PackageInfo p = packs.get(i);
				if(p.packageName != null && p.packageName.equals(packageName)) {
					return true;
				}
			}
		} 
		catch (Throwable e) {}
		return false;
	}

	/**
	 * True when /etc/hosts mentions admob or mopub, or any package in ADBLOCK_APPS is installed.
	 */
	private boolean isAdBlocking()	
	{
		// A missing or unreadable hosts file is only printed, and the check falls through to the
		// installed packages.
		try(BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts"))))
		{
			while(true) {
				String line = in.readLine();
				if(line == null) break;
				if(line.contains("admob") || line.contains("mopub")) return true;
			}
		} 
		catch(Throwable t) {t.printStackTrace();}
		try 
		{
			for(String app : ADBLOCK_APPS) {
				if(isInstalled(app)) return true;
			}
		} 
		catch(Throwable t) {t.printStackTrace();}
		return false;
	}
	
	/**
	 * Slot is the 1-based number of the ad being shown. The first ad reports seconds since start,
	 * later ones report realAds. The ad-block check runs once and its result is reused for later
	 * events.
	 */
	@SuppressWarnings("rawtypes")
	private void addEventParams(HashMap p)
	{
		p.put("Slot", String.valueOf(adsShown + 1));		//ad slot on this pass
		if(adParams.getCountry() != null) p.put("Country", adParams.getCountry());
		else p.put("Country", "99");
		if(adsShown > 0) p.put("RealAds", String.valueOf(realAds));
		else p.put("Seconds", String.valueOf((System.currentTimeMillis() - startTime) / 1000));
		if(adBlockCalled == false) {
			adBlock = isAdBlocking();		//adBlock is checked on first internal ad per session
			adBlockCalled = true;
		}
		p.put("AdBlock", String.valueOf(adBlock));
		p.put("Android", Build.VERSION.RELEASE);
		p.put("AdParams", adParams.status);
	}
	
	/**
	 * Expects at least four entries from the activity: a decimal image resource id, the ad URL,
	 * the URL kept in currentInternalKochavaURL and the backup URL. With three internal ads the
	 * index cycles 0, 1, 2, 0; a short list or a bad id resets it to 0 and fails.
	 */
	protected boolean getInternalInfo()
	{
		if(internalAdNbr >= mwActivity.getMaxInternalAds()) internalAdNbr = 0;
		ArrayList<String> a = mwActivity.getInternalAdInfo(internalAdNbr);
		if(a == null || a.size() < 4) {
			internalAdNbr = 0;
			return false;
		}
		internalAdNbr++;
		try {currentInternalImageID = Integer.parseInt(a.get(0));} catch(Throwable t) {internalAdNbr = 0;return false;}
		currentInternalURL = a.get(1);
		currentInternalKochavaURL = a.get(2);
		backupInternalURL = a.get(3);
		return true;
	}
	
	/**
	 * Replaces the activity's content view with the internal ad layout and logs "IntAd" with event
	 * params, or "IntAdNoNet" without a network. A failure while building it lets the activity's
	 * skip action run, and a failure in that action is printed. Success stamps lastAdTime and
	 * records "Internal" as the last network.
	 */
	protected boolean displayInternal()
	{
		try
		{
			try
			{
				log("displayInternal");
				displayInternalCalled++;
				if(getInternalInfo() == false) return false;
				if(currentInternalURL.startsWith("market://details?id=")) {
					if(isInstalled(currentInternalURL.substring(currentInternalURL.indexOf("=") + 1))) {
						// Zeroing lastAdTime lets isTimeForAd allow the next ad immediately, since
						// nothing was shown.
						lastAdTime = 0;
						logEvent("IntAdHidden");
						log("internal ad not shown, app is installed");
						return false;
					}
				}
				internalAdShowing = true;
				activity.setContentView(mwActivity.getInternalAdLayout());
				ImageButton ib = (ImageButton)activity.findViewById(mwActivity.getInternalAdButton());
				if(ib != null) ib.setImageResource(currentInternalImageID);
				Configuration cfg = activity.getResources().getConfiguration();
				switchOrientation(cfg.orientation);
				if(isNetAvail()) {
					HashMap<String, String> p = new HashMap<String, String>();
					addEventParams(p);
					logEvent("IntAd", p);
				} else {
					try{logEvent("IntAdNoNet");}catch(Throwable t) {}
				}
			} catch(Throwable t) {mwActivity.internalAdSkipAction(null); return false;}
		} catch(Throwable t1) {t1.printStackTrace(); return false;}
		lastAdTime = SystemClock.uptimeMillis();
		internalAdCount++;
		storeLastAdNet("Internal");
		return true;
	}
	
	/**
	 * Called when the internal ad closes; the null adapter means no request is rescheduled.
	 */
	public void internalAdDismiss()
	{
		internalAdShowing = false;
		adDismissed(null);
	}
	
	/**
	 * Suppresses forwarding of the next stop/start cycle here and in the activity.
	 */
	protected void setNoStartStop()
	{
		adStopStart = true;
		mwActivity.setNoStartStop();
	}

	public HashMap<String, MWAdNetAdapter> getSourcesByName()
	{
		return sourcesByName;
	}

	public Activity getActivity() 
	{
		return activity;
	}

	public Boolean getNewDay() 
	{
		return newDay;
	}

	public AdParams2 getAdParams() 
	{
		return adParams;
	}

	public ArrayList<MWAdNetAdapter> getSources() 
	{
		return sources;
	}
	
	public int getAdsShown()
	{
		return adsShown;
	}
	
	public int getRealAds()
	{
		return realAds;
	}
	
	public int getMinAdTime()
	{
		return minAdTime;
	}

}
