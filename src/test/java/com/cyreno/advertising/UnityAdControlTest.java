/*
 * Drives UnityAdControl the way a game would, one scenario per test: each test stores ad
 * parameters for the id "game" with params, builds a control on a Robolectric activity, advances
 * the main looper with idle or waitFor, then checks the listener's recorded events or the
 * controller's state. controller(ads) gives the AdControl2 behind a control, and source(c, name)
 * finds one of its adapters by the name given in Sources. ScriptedAdapter and HouseActivity expose
 * counters and a heard list that the lifecycle, rapid-ad and click tests assert on.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The jobs of PROJECT.md through UnityAdControl, as a Unity game calls it. */
public class UnityAdControlTest extends AdTestSupport {
	/**
	 * Source entries shared by several tests; the names FAN and Amazon are what FirstLook, Tiers,
	 * backfill, Backup and Disable refer to.
	 */
	private static final String FAN = "{'class':'MWFANAdapter','name':'FAN','netid':'f1'}";
	private static final String AMAZON = "{'class':'MWAmazonAdapter','name':'Amazon','netid':'a1'}";

	/**
	 * options is spliced right after minadtime, so a non-empty value must start with a comma. FAN
	 * is the only source and the only FirstLook entry. welcome, levels and bonus are custom values
	 * for the getAdparam tests.
	 */
	private void firstLookParams(String options) {
		params("game", "{'Options':{'minadtime':6" + options + "},'Sources':[" + FAN + "],'FirstLook':[{'source':'FAN','weight':1}],"
				+ "'welcome':'hi','levels':12,'bonus':true}");
	}

	@Test
	public void startFetchesParamsAndRequestsFirstAds() throws Exception {
		firstLookParams("");
		UnityAdControl ads = start(newActivity());
		// With the server up, the controller is ready as soon as start returns, but the first-look
		// choice settles later, hence the waitFor.
		AdControl2 c = controller(ads);
		assertTrue(c.ready);
		MWAdNetAdapter fan = source(c, "FAN");
		assertTrue(fan.enabled);
		waitFor(() -> c.firstLookSource == fan);
		assertEquals(1, fan.attempts);
	}

	@Test
	public void waitLimitTellsListenerAndUsesCachedParams() throws Exception {
		firstLookParams("");
		start(newActivity());
		// The first start has already fetched and stored these parameters, so the next control can
		// only get them from what the first launch kept.
		server.stop(0);
		UnityAdControl ads = new UnityAdControl(newActivity(), listener, "game");
		// With no server answering, adParamsReady must wait for this 2000 ms limit: not heard
		// after 1500 ms, heard by 2100 ms.
		ads.setListenerTimeout(2000);
		idle(1500);
		assertFalse(events.contains("adParamsReady"));
		idle(600);
		assertTrue(events.contains("adParamsReady"));
		assertEquals(12, ads.getAdparamInt("levels", 0));
		assertNotNull(source(controller(ads), "FAN"));
	}

	@Test
	public void remoteValuesFallBackToDefaults() throws Exception {
		firstLookParams("");
		Activity activity = newActivity();
		UnityAdControl[] made = new UnityAdControl[1];
		// Built off the main thread, the way a game thread calls it, and joined before any
		// parameters can have arrived.
		Thread game = new Thread(() -> made[0] = new UnityAdControl(activity, listener, "game"));
		game.start();
		game.join();
		UnityAdControl ads = made[0];
		// Before adParamsReady every lookup gives the caller's default.
		assertEquals("before", ads.getAdparamString("welcome", "before"));
		waitFor(() -> events.contains("adParamsReady"));
		assertEquals("hi", ads.getAdparamString("welcome", "x"));
		assertEquals(12, ads.getAdparamInt("levels", 0));
		assertTrue(ads.getAdparamBool("bonus", false));
		assertEquals("x", ads.getAdparamString("missing", "x"));
		// A key whose value has another type gives the default: welcome is a string and levels a
		// number.
		assertEquals(5, ads.getAdparamInt("welcome", 5));
		assertFalse(ads.getAdparamBool("levels", false));
	}

	@Test
	public void interstitialShowsFirstLookThenTierBackfill() throws Exception {
		// The test ad server answers 204, so MWX, whose primaryhost points at it, finds no ad and
		// Main has to fall back to its backfill, Amazon.
		adServerStatus = 204;
		params("game", "{'Options':{'minadtime':6},'Sources':[" + FAN + "," + AMAZON + ",{'class':'MWMWXAdapter','name':'MWX','netid':'m1','primaryhost':'"
				+ serverURL + "'}],'Tiers':[{'name':'Main','priority':1,'sources':[{'name':'MWX','weight':1}],'backfill':['Amazon']}],"
				+ "'FirstLook':[{'source':'FAN','weight':1}]}");
		UnityAdControl ads = start(newActivity());
		MWAdNetAdapter amazon = source(controller(ads), "Amazon");
		assertFalse(ads.displayAd());
		showAd(ads);
		// The first show goes to the first-look source.
		assertTrue(ads.getLastAdNets().startsWith("FAN "));
		idle(1000);
		waitFor(amazon::isAdReady);
		assertFalse(ads.displayAd());
		showAd(ads);
		// The newest net comes first, comma-separated from the earlier one.
		assertTrue(ads.getLastAdNets().matches("Amazon .*, FAN .*"));
	}

	@Test
	public void backupShowsWhenTiersHaveNothing() throws Exception {
		// S with answer never is the Main tier's only source and gives no ad, leaving Backup to
		// supply the show.
		params("game", "{'Options':{'minadtime':6},'Sources':[" + AMAZON + ",{'class':'AdTestSupport$ScriptedAdapter','name':'S','answer':'never'}],"
				+ "'Tiers':[{'name':'Main','priority':1,'sources':[{'name':'S','weight':1}]}],'Backup':['Amazon']}");
		UnityAdControl ads = start(newActivity());
		showAd(ads);
		assertTrue(ads.getLastAdNets().startsWith("Amazon "));
	}

	@Test
	public void rewardedAdRewardsUntilSessionCap() throws Exception {
		// rewarded 1 makes this a rewarded tier, and sessioncap 1 allows a single rewarded show
		// per session.
		params("game", "{'Options':{'minadtime':6},'Sources':[{'class':'MWVungleAdapter','name':'Vungle','netid':'v1'}],"
				+ "'Tiers':[{'name':'R','priority':1,'rewarded':1,'sessioncap':1,'sources':[{'name':'Vungle','weight':1}]}]}");
		UnityAdControl ads = start(newActivity());
		assertFalse(ads.isRewardedAdAvailable());
		idle(5000);
		assertTrue(ads.isRewardedAdAvailable());
		assertTrue(ads.displayRewardedAd());
		waitFor(() -> events.contains("adRewarded") && events.contains("adDismissed"));
		idle(5000);
		// After the one allowed show, the tier stays unavailable even once Vungle has had time to
		// load again.
		assertFalse(ads.isRewardedAdAvailable());
		assertFalse(ads.displayRewardedAd());
	}

	@Test
	public void lastAdNetsAreKeptAcrossLaunches() throws Exception {
		firstLookParams("");
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		showAd(start(first.get()));
		// Destroying the first activity ends that launch; the next control, built before any ad,
		// must still report FAN.
		first.pause().stop().destroy();
		UnityAdControl next = new UnityAdControl(newActivity(), listener, "game");
		assertTrue(next.getLastAdNets().startsWith("FAN "));
	}

	@Test
	public void soundOffSilencesMusicDuringAd() throws Exception {
		firstLookParams("");
		Activity activity = newActivity();
		AudioManager audio = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		UnityAdControl ads = start(activity);
		ads.setSound(false);
		// Waits past minadtime so that displayAd may show at once.
		idle(6000);
		assertTrue(ads.displayAd());
		// With sound off, music is muted while the ad is up and put back to its old level of 7 on
		// dismissal.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		waitFor(() -> events.contains("adDismissed"));
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		idle(6000);
		// A display that does not happen leaves the volume untouched.
		assertFalse(ads.displayAd());
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void loggingTurnsOnAndOff() throws Exception {
		firstLookParams("");
		// Logging is also switched off at the class level, so that the first displayAd leaves no
		// log lines at all.
		MWAdNetController.logging = false;
		Activity activity = newActivity();
		UnityAdControl[] made = new UnityAdControl[1];
		Thread game = new Thread(() -> {
			made[0] = new UnityAdControl(activity, listener, "game");
			made[0].setLogging(false);
		});
		game.start();
		game.join();
		UnityAdControl ads = made[0];
		waitFor(() -> events.contains("adParamsReady"));
		ShadowLog.clear();
		ads.displayAd();
		assertTrue(ShadowLog.getLogs().isEmpty());
		// Switching logging back on has the next displayAd write under the MWAdNetController tag.
		ads.setLogging(true);
		ads.displayAd();
		assertFalse(ShadowLog.getLogsForTag("MWAdNetController").isEmpty());
	}

	@Test
	public void lifecycleReachesSourcesAndLongStopReinitializes() throws Exception {
		params("game", "{'Options':{'reinitialize':5},'Sources':[{'class':'AdTestSupport$ScriptedAdapter','name':'S'}],"
				+ "'Tiers':[{'name':'Main','priority':1,'sources':[{'name':'S','weight':1}]}]}");
		ActivityController<Activity> ac = Robolectric.buildActivity(Activity.class).setup();
		AdControl2 c = controller(start(ac.get()));
		ScriptedAdapter s = (ScriptedAdapter)source(c, "S");
		// One full stop-and-restart cycle passes each lifecycle call to the source exactly once.
		ac.pause().stop().restart().resume();
		assertEquals(1, s.pauses);
		assertEquals(1, s.stops);
		assertEquals(1, s.starts);
		assertEquals(1, s.resumes);
		AdParams2 old = c.getAdParams();
		ac.pause().stop();
		Field stopTime = MWAdNetController.class.getDeclaredField("stopTime");
		stopTime.setAccessible(true);
		// Moves the recorded stop 6 minutes into the past, past the reinitialize option of 5, so
		// the restart below counts as a long stop.
		stopTime.setLong(c, stopTime.getLong(c) - 6 * 60 * 1000);
		ac.restart();
		// A long stop swaps in new parameters right away and, once ready again, new adapter
		// instances.
		assertNotSame(old, c.getAdParams());
		waitFor(() -> events.contains("adParamsReady") && c.ready);
		assertNotSame(s, source(c, "S"));
	}

	@Test
	public void rapidAdShowsSavedBackupAtNextLaunch() throws Exception {
		params("game", "{'Options':{'minadtime':6,'rapidaddelay':3000},'Sources':[" + AMAZON + "],'Backup':['Amazon']}");
		start(newActivity());
		// Runs long enough for the rapid-ad backup to load and be saved; the server is then
		// stopped, so the next launch gets nothing new.
		idle(16000);
		server.stop(0);
		HouseActivity next = Robolectric.buildActivity(HouseActivity.class).setup().get();
		UnityAdControl ads = new UnityAdControl(next, listener, "game");
		idle(100);
		assertTrue(ads.displayAd());
		assertTrue(ads.getLastAdNets().startsWith("Amazon "));
		// The rapid ad is also reported to the activity.
		assertTrue(next.heard.contains("RapidAd"));
		waitFor(() -> events.contains("adDismissed"));
	}

	@Test
	public void disabledNetIsNotUsedOnThisDevice() throws Exception {
		// The Disable entry matches this device's model, so Amazon is marked unusable and the
		// tier's backfill FAN is shown.
		params("game", "{'Options':{'minadtime':6},'Disable':[{'version':'" + Build.MODEL + "','nets':['Amazon']}],'Sources':[" + FAN + "," + AMAZON
				+ "],'Tiers':[{'name':'Main','priority':1,'sources':[{'name':'Amazon','weight':1}],'backfill':['FAN']}]}");
		UnityAdControl ads = start(newActivity());
		assertTrue(source(controller(ads), "Amazon").unusable);
		showAd(ads);
		assertTrue(ads.getLastAdNets().startsWith("FAN "));
	}

	@Test
	public void adEventsAndClicksReachTheActivity() throws Exception {
		firstLookParams("");
		HouseActivity activity = Robolectric.buildActivity(HouseActivity.class).setup().get();
		UnityAdControl ads = start(activity);
		showAd(ads);
		// A show is reported to the activity as an impression, and a click as a click, both
		// carrying the net's name.
		assertTrue(activity.heard.contains("AdImp FAN"));
		((MWFANAdapter)source(controller(ads), "FAN")).onAdClicked(null);
		assertTrue(activity.heard.contains("click FAN FAN"));
	}
}
