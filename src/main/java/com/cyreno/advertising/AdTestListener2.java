package com.cyreno.advertising;

/**
 * Interface for callers that test single sources; handing one in puts the controller in test mode
 */
public interface AdTestListener2 {

	/**
	 * The request made through requestAdFromSource succeeded.
	 */
	void requestSuccessfull(String source);

	/**
	 * The request made through requestAdFromSource failed.
	 */
	void requestFailed(String source);
}
