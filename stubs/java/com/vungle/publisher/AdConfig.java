// Stand-in for the Vungle SDK, which can't be had here: the options of one play.
package com.vungle.publisher;

public class AdConfig {
	public void setIncentivized(boolean b) {
	}

	public void setBackButtonImmediatelyEnabled(boolean b) {
	}
}
