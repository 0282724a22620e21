// Stand-in for the Vungle SDK, which can't be had here: its version.
package com.vungle.sdk;

public class VunglePub {
	public static String getVersionString() {
		return "3.3.0-stand-in";
	}
}
