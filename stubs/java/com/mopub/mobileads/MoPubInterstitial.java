// Stand-in for the MoPub SDK, which can't be had here: every load fills with a new creative,
// a show is shown then dismissed. Callbacks are posted to the main looper, and dropped when the
// listener has been taken away.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {
	public interface InterstitialAdListener {
		void onInterstitialLoaded(MoPubInterstitial interstitial);

		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

		void onInterstitialShown(MoPubInterstitial interstitial);

		void onInterstitialClicked(MoPubInterstitial interstitial);

		void onInterstitialDismissed(MoPubInterstitial interstitial);

		void readCreativeId(String creativeId);
	}

	private static int creatives;
	private final Handler handler = new Handler(Looper.getMainLooper());
	protected final String adUnitId;
	private InterstitialAdListener listener;
	private boolean ready;

	public MoPubInterstitial(Activity activity, String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setInterstitialAdListener(InterstitialAdListener l) {
		listener = l;
	}

	public void load() {
		loaded(adUnitId + "-" + (++creatives));
	}

	/**
	 * An ad with this creative is loaded.
	 */
	protected void loaded(final String creativeId) {
		handler.post(new Runnable() {
			public void run() {
				if (listener == null) return;
				ready = true;
				listener.readCreativeId(creativeId);
				listener.onInterstitialLoaded(MoPubInterstitial.this);
			}
		});
	}

	protected void failed(final MoPubErrorCode errorCode) {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) listener.onInterstitialFailed(MoPubInterstitial.this, errorCode);
			}
		});
	}

	public boolean isReady() {
		return ready;
	}

	public boolean show() {
		if (!ready) return false;
		ready = false;
		handler.post(new Runnable() {
			public void run() {
				if (listener == null) return;
				listener.onInterstitialShown(MoPubInterstitial.this);
				listener.onInterstitialDismissed(MoPubInterstitial.this);
			}
		});
		return true;
	}
}
