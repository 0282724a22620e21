// Stand-in for the MoPub SDK, which can't be had here: its version constants.
package com.mopub.common;

public class MoPub {
	public static final String SDK_VERSION = "4.7.0";
	public static final String MBW_SDK_VERSION = "4.7.0.9";
}
