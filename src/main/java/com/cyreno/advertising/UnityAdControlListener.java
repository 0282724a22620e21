package com.cyreno.advertising;

/** 
 * Interface for clients of UnityAdControl to notify when things happen
 */
public interface UnityAdControlListener {

	/**
	 * AdParams2 has its initial remote parameters and you can start displaying ads using the control object
	 */
	public void adParamsReady();
	
	/**
	 * An advertisement is no longer being displayed, you can try to show the next ad now.
	 */
	void adDismissed();
	
	/**
	 * The video has been viewed long enough that the user gets a reward.
	 */
	void adRewarded();
}
