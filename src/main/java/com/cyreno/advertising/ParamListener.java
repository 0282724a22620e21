package com.cyreno.advertising;

/**
 * Interface for objects notified by AdParams2
 */
public interface ParamListener {

	/**
	 * The ad parameters are ready, or the wait for them timed out.
	 */
	void paramsChanged();
}
