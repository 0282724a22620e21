// Stand-in for the Millennial Media SDK, which can't be had here: the app's site id.
package com.millennialmedia;

public class AppInfo {
	public void setSiteId(String id) {
	}
}
