package com.cyreno.advertising;

import java.util.HashMap;

/**
 * Interface for an app's Activity that wants to hear ad events
 */
public interface MWAdEvents {

	/**
	 * An ad event (AdImp, IntAd, RapidAd...) with its parameters, which may be null.
	 */
	@SuppressWarnings("rawtypes")
	void logEvent(String event, HashMap params);

	/**
	 * An ad of this source and net was clicked; info is null when there is none.
	 */
	void adClick(String source, String net, String info);
}
