// Stand-in for the Vungle SDK, which can't be had here: init succeeds and a play is ready
// from then on, except while one plays; a play starts, is viewed and ends. Callbacks are posted
// to the main looper.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VunglePub {
	private static final VunglePub INSTANCE = new VunglePub();
	private EventListener[] listeners = new EventListener[0];
	private boolean initialized;
	private boolean playing;

	public static VunglePub getInstance() {
		return INSTANCE;
	}

	public boolean init(Context context, String appId) {
		initialized = true;
		return true;
	}

	public void setEventListeners(EventListener... l) {
		listeners = l;
	}

	public boolean isAdPlayable() {
		return initialized && !playing;
	}

	public void playAd(AdConfig config) {
		if (!isAdPlayable()) return;
		playing = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (EventListener l : listeners) l.onAdStart();
				for (EventListener l : listeners) l.onVideoView(true, 15000, 15000);
				playing = false;
				for (EventListener l : listeners) l.onAdEnd(false);
			}
		});
	}

	public void onPause() {
	}

	public void onResume() {
	}
}
