// Stand-in for the Millennial Media SDK, which can't be had here: nothing to set up without the network.
package com.millennialmedia;

import android.content.Context;

public class MMSDK {
	public static void initialize(Context context) {
	}

	public static void setAppInfo(AppInfo info) {
	}
}
