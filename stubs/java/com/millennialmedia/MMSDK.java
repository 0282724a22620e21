// Stand-in for the Millennial Media SDK, which can't be had here: set up once with the app's info.
package com.millennialmedia;

import android.content.Context;

public class MMSDK {
	private static boolean initialized;
	private static AppInfo appInfo;

	public static void initialize(Context context) {
		initialized = true;
	}

	public static void setAppInfo(AppInfo info) {
		appInfo = info;
	}
}
