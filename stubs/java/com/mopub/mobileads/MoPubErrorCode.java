// Stand-in for the MoPub SDK, which can't be had here: load errors.
package com.mopub.mobileads;

public enum MoPubErrorCode {
	NETWORK_NO_FILL,
	NETWORK_TIMEOUT,
	SERVER_ERROR
}
