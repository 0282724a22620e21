// Stand-in for the Unity Ads SDK, which can't be had here: init posts onFetchCompleted, an ad
// can be shown from then on while nothing shows, and a show is shown, started, completed and
// hidden. The zone is kept. Callbacks are posted to the main looper.
package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {
	private static IUnityAdsListener listener;
	private static boolean fetched;
	private static boolean showing;
	private static String zone;

	public static String getSDKVersion() {
		return "1506";
	}

	public static void init(Activity activity, String gameId, IUnityAdsListener l) {
		listener = l;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				fetched = true;
				listener.onFetchCompleted();
			}
		});
	}

	public static void changeActivity(Activity activity) {
	}

	public static boolean setZone(String z) {
		zone = z;
		return true;
	}

	public static String getZone() {
		return zone;
	}

	public static boolean canShow() {
		return fetched && !showing;
	}

	public static boolean show() {
		if (!canShow()) return false;
		showing = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onShow();
				listener.onVideoStarted();
				listener.onVideoCompleted(zone, false);
				showing = false;
				listener.onHide();
			}
		});
		return true;
	}
}
