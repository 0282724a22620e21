package com.cyreno.advertising;

import android.media.AudioManager;

/**
 * The controller as its callers (UnityAdControl, test tools) know it
 */
public class AdControl2 extends MWAdNetController {

	public AdControl2(MWActivity act, String adParamsName, AdTestListener2 testList) {
		super(act, adParamsName, testList);
	}

	public void setLogging(boolean log) {
		MWAdNetController.logging = log;
	}

	public void setAudioManager(AudioManager am) {
		audio = am;
	}

	public boolean displayAd() {
		return displayAd(true);
	}
}
