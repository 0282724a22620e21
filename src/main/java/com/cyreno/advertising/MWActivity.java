package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

/**
 * Interface for the object that hosts the Ad system: it supplies the Activity, the house ads and
 * the sound state, and is told when ads are shown, dismissed and rewarded
 */
public interface MWActivity {

	/**
	 * @return the Activity associated with the Ad system
	 */
	Activity getActivity();

	/**
	 * @return the number of house ads available
	 */
	int getMaxInternalAds();

	/**
	 * @return image resource id, URL, Kochava URL and backup URL of the house ad at index, or null
	 */
	ArrayList<String> getInternalAdInfo(int index);

	/**
	 * The coming stop/start of the Activity is caused by an ad.
	 */
	void setNoStartStop();

	/**
	 * @return true if the app's sounds are on
	 */
	boolean isSoundOn();

	/**
	 * @return id of the house ad's LinearLayout
	 */
	int getInternalAdLayoutId();

	/**
	 * @return the house ad's layout resource
	 */
	int getInternalAdLayout();

	/**
	 * @return id of the house ad's ImageButton
	 */
	int getInternalAdButton();

	/**
	 * The house ad could not be shown or was skipped.
	 */
	void internalAdSkipAction(View v);

	/**
	 * Store a key/value pair for crash reports.
	 */
	void setCrashString(String key, String value);

	/**
	 * An ad was displayed.
	 */
	void adWasDisplayed();

	/**
	 * An ad is no longer being displayed.
	 */
	void adDismissed();

	/**
	 * The user earned a reward.
	 */
	void adRewarded();
}
