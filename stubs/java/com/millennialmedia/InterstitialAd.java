// Stand-in for the Millennial Media SDK, which can't be had here: every load fills, a show is
// shown then closed. Callbacks are posted to the main looper.
package com.millennialmedia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * load and show post their callbacks to the main looper: a load always succeeds and sets ready, a
 * show before any load throws MMException, and hasExpired always gives false.
 */
public class InterstitialAd {
	public interface InterstitialListener {
		void onShowFailed(InterstitialAd interstitialAd, InterstitialErrorStatus errorStatus);

		void onClosed(InterstitialAd interstitialAd);

		void onShown(InterstitialAd interstitialAd);

		void onExpired(InterstitialAd interstitialAd);

		void onLoadFailed(InterstitialAd interstitialAd, InterstitialErrorStatus errorStatus);

		void onLoaded(InterstitialAd interstitialAd);

		void onClicked(InterstitialAd interstitialAd);

		void onAdLeftApplication(InterstitialAd interstitialAd);
	}

	public static class InterstitialErrorStatus {
		private final String description;

		public InterstitialErrorStatus(String description) {
			this.description = description;
		}

		public String getDescription() {
			return description;
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private InterstitialListener listener;
	private boolean ready;

	private InterstitialAd() {
	}

	public static InterstitialAd createInstance(String placementId) throws MMException {
		if (placementId == null) throw new MMException("no placement id");
		return new InterstitialAd();
	}

	public void setListener(InterstitialListener l) {
		listener = l;
	}

	public void load(Context context, Object metadata) {
		handler.post(new Runnable() {
			public void run() {
				ready = true;
				listener.onLoaded(InterstitialAd.this);
			}
		});
	}

	public boolean hasExpired() {
		return false;
	}

	public boolean isReady() {
		return ready;
	}

	public void show(Context context) throws MMException {
		if (!ready) throw new MMException("no ad loaded");
		ready = false;
		handler.post(new Runnable() {
			public void run() {
				listener.onShown(InterstitialAd.this);
				listener.onClosed(InterstitialAd.this);
			}
		});
	}
}
