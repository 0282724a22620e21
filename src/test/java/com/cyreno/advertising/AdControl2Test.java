package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The controller's jobs for callers other than Unity: single-source test mode and house ads. */
public class AdControl2Test extends AdTestSupport {

	@Test
	public void testModeRequestsAndDisplaysOneSource() {
		adServerStatus = 204;
		params("game", "{'Sources':[{'class':'MWFANAdapter','name':'FAN','netid':'f1'},"
				+ "{'class':'MWMWXAdapter','name':'MWX','netid':'m1','primaryhost':'" + serverURL + "'}]}");
		HouseActivity activity = Robolectric.buildActivity(HouseActivity.class).setup().get();
		ArrayList<String> results = new ArrayList<String>();
		AdControl2 c = new AdControl2(activity, "game", new AdTestListener2() {
			public void requestSuccessfull(String source) {results.add("ok " + source);}
			public void requestFailed(String source) {results.add("failed " + source);}
		});
		waitFor(() -> c.ready);
		assertEquals(Arrays.asList("FAN", "MWX", "InternalAd"), c.getSourceNames());
		assertFalse(c.displayAdFromSource("FAN"));
		assertTrue(c.requestAdFromSource("FAN"));
		assertTrue(c.requestAdFromSource("MWX"));
		waitFor(() -> results.size() == 2);
		assertTrue(results.containsAll(Arrays.asList("ok FAN", "failed MWX")));
		assertTrue(c.displayAdFromSource("FAN"));
		waitFor(() -> activity.heard.contains("adDismissed"));
		assertEquals("4.7.0.9", c.getSDKVersionFromSource("MWX"));
		assertEquals("f1", c.getNetIDFromSource("FAN"));
		assertEquals("MWX", c.getNetName("MWX"));
		assertTrue(c.getResponseTimeFromSource("FAN") >= 0);
		assertEquals("(None)", c.getNetName("nothing"));
	}

	@Test
	public void houseAdShowsWhenNoNetworkAdIsReady() {
		params("game", "{'Options':{'minadtime':6}}");
		HouseActivity activity = Robolectric.buildActivity(HouseActivity.class).setup().get();
		AdControl2 c = new AdControl2(activity, "game", null);
		waitFor(() -> c.getAdParams().ready);
		idle(6000);
		assertTrue(c.displayAd());
		assertTrue(c.getLastAdNets().startsWith("Internal"));
		assertTrue(activity.heard.containsAll(Arrays.asList("adWasDisplayed", "IntAd")));
		c.internalAdDismiss();
		assertTrue(activity.heard.contains("adDismissed"));
	}
}
