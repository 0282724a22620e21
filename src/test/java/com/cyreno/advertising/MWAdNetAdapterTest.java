package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/** Each adapter requests, shows and reports dismissal through its SDK; the deadman. */
public class MWAdNetAdapterTest extends AdTestSupport {

	/** The source S in a tier: started, requested, shown with displayAd() and dismissed. */
	private void showThrough(String source) throws Exception {
		params("game", "{'Options':{'minadtime':6},'Sources':[" + source + "],"
				+ "'Tiers':[{'name':'T','priority':1,'sources':[{'name':'S','weight':1}]}]}");
		UnityAdControl ads = start(newActivity());
		MWAdNetAdapter s = source(controller(ads), "S");
		waitFor(s::isAdReady);
		showAd(ads);
		assertTrue(ads.getLastAdNets().startsWith(s.netName + " "));
	}

	@Test
	public void amazon() throws Exception {
		showThrough("{'class':'MWAmazonAdapter','name':'S','netid':'a1'}");
	}

	@Test
	public void appLovin() throws Exception {
		showThrough("{'class':'MWAppLovinAdapter','name':'S'}");
	}

	@Test
	public void fan() throws Exception {
		showThrough("{'class':'MWFANAdapter','name':'S','netid':'f1'}");
	}

	@Test
	public void mwx() throws Exception {
		showThrough("{'class':'MWMWXAdapter','name':'S','netid':'00000000-0000-0000-0000-000000000001','primaryhost':'" + serverURL + "'}");
	}

	@Test
	public void millennialMedia() throws Exception {
		showThrough("{'class':'MWMillennialMediaAdapter','name':'S','netid':'203888','zoneid':'3444040'}");
	}

	@Test
	public void moPub() throws Exception {
		showThrough("{'class':'MWMoPubAdapter','name':'S','netid':'0123456789abcdef0123456789abcdef'}");
	}

	@Test
	public void unity() throws Exception {
		showThrough("{'class':'MWUnityAdapter','name':'S','netid':'1003843','zoneid':'video'}");
	}

	@Test
	public void unityRewardsTheZoneShown() throws Exception {
		params("game", "{'Sources':[{'class':'MWUnityAdapter','name':'U1','netid':'1003843','zoneid':'z1'},"
				+ "{'class':'MWUnityAdapter','name':'U2','netid':'1003843','zoneid':'z2'}],"
				+ "'Tiers':[{'name':'R','priority':1,'rewarded':1,'sources':[{'name':'U2','weight':1}]}]}");
		UnityAdControl ads = start(newActivity());
		idle(5000);
		waitFor(ads::isRewardedAdAvailable);
		assertTrue(ads.displayRewardedAd());
		waitFor(() -> events.contains("adRewarded") && events.contains("adDismissed"));
	}

	@Test
	public void vungle() throws Exception {
		showThrough("{'class':'MWVungleAdapter','name':'S','netid':'v1'}");
	}

	@Test
	public void deadmanMovesMWXToItsAlternateHostAndTierToBackfill() throws Exception {
		try(ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			params("game", "{'Options':{'minadtime':6,'deadman':1},'Sources':[{'class':'MWAmazonAdapter','name':'Amazon','netid':'a1'},"
					+ "{'class':'MWMWXAdapter','name':'MWX','netid':'m1','primaryhost':'http://127.0.0.1:" + silent.getLocalPort()
					+ "','alternatehosts':['" + serverURL + "']}],"
					+ "'Tiers':[{'name':'T','priority':1,'sources':[{'name':'MWX','weight':1}],'backfill':['Amazon']}]}");
			UnityAdControl ads = start(newActivity());
			AdControl2 c = controller(ads);
			idle(1000);
			waitFor(source(c, "Amazon")::isAdReady);
			showAd(ads);
			assertTrue(ads.getLastAdNets().startsWith("Amazon "));
			idle(1000);
			waitFor(source(c, "MWX")::isAdReady);
			showAd(ads);
			assertTrue(ads.getLastAdNets().startsWith("MWX "));
		}
	}

	@Test
	public void lateResultAfterDeadmanIsDropped() throws Exception {
		params("game", "{'Options':{'deadman':1},'Sources':[{'class':'MWAmazonAdapter','name':'Amazon','netid':'a1'},"
				+ "{'class':'AdTestSupport$ScriptedAdapter','name':'S','answer':'never'}],"
				+ "'Tiers':[{'name':'T','priority':1,'sources':[{'name':'S','weight':1}],'backfill':['Amazon']}]}");
		AdControl2 c = controller(start(newActivity()));
		MWAdNetAdapter s = source(c, "S"), amazon = source(c, "Amazon");
		idle(1000);
		waitFor(amazon::isAdReady);
		s.requestSuccess();
		idle(0);
		assertEquals(0, s.responseTime);
		assertSame(amazon, c.tiers.get(0).currentAdapter);
	}
}
