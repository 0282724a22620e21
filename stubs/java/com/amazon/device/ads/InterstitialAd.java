// Stand-in for the Amazon Mobile Ads SDK, which can't be had here: every load fills, a show
// is dismissed at once. Callbacks are posted to the main looper.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private DefaultAdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setListener(DefaultAdListener l) {
		listener = l;
	}

	public boolean loadAd() {
		handler.post(new Runnable() {
			public void run() {
				loaded = true;
				listener.onAdLoaded(InterstitialAd.this, new AdProperties());
			}
		});
		return true;
	}

	public boolean showAd() {
		if (!loaded) return false;
		loaded = false;
		handler.post(new Runnable() {
			public void run() {
				listener.onAdDismissed(InterstitialAd.this);
			}
		});
		return true;
	}
}
