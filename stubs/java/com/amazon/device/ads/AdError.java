// Stand-in for the Amazon Mobile Ads SDK, which can't be had here: a load error.
package com.amazon.device.ads;

public class AdError {
	private final String message;

	public AdError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
