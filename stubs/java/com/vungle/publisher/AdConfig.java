// Stand-in for the Vungle SDK, which can't be had here: the options of one play.
package com.vungle.publisher;

public class AdConfig {
	private boolean incentivized;
	private boolean backButtonImmediatelyEnabled;

	public void setIncentivized(boolean b) {
		incentivized = b;
	}

	public void setBackButtonImmediatelyEnabled(boolean b) {
		backButtonImmediatelyEnabled = b;
	}
}
