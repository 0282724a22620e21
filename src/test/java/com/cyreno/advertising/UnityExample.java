package com.cyreno.advertising;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does a Unity game's part, with Robolectric as the Android host. Run it with the
 * parameters server up (see README):
 * mvn -q test -Dtest=UnityExample -Dadparams.url=http://127.0.0.1:8765/adparams/
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	private final ArrayList<String> events = new ArrayList<String>();

	private final UnityAdControlListener listener = new UnityAdControlListener() {
		public void adParamsReady() {event("adParamsReady");}
		public void adDismissed() {event("adDismissed");}
		public void adRewarded() {event("adRewarded");}
	};

	private void event(String e) {
		System.out.println("event: " + e);
		events.add(e);
	}

	/** Runs the game's main loop until the listener hears e, for at most 20 seconds. */
	private void runUntil(String e) throws InterruptedException {
		for(int i = 0; i < 200 && !events.contains(e); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		if(!events.contains(e)) throw new AssertionError("no " + e);
		events.remove(e);
	}

	@Test
	public void run() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityAdControl ads = new UnityAdControl(activity, listener, "example");
		runUntil("adParamsReady");
		System.out.println("welcome=" + ads.getAdparamString("welcome", "none")
				+ " levels=" + ads.getAdparamInt("levels", 0)
				+ " dailybonus=" + ads.getAdparamBool("dailybonus", false));

		while(!ads.displayAd()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("interstitial shown");
		runUntil("adDismissed");

		while(!ads.isRewardedAdAvailable()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("rewarded available: " + ads.displayRewardedAd());
		runUntil("adRewarded");
		System.out.println("last ad nets: " + ads.getLastAdNets());
	}
}
