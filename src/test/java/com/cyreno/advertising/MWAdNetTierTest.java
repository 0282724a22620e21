package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules the interstitial path rests on: tier caps, geo, weights and the tier order. */
public class MWAdNetTierTest extends AdTestSupport {
	private static final String SOURCES = "'Sources':[{'class':'AdTestSupport$ScriptedAdapter','name':'A'},"
			+ "{'class':'AdTestSupport$ScriptedAdapter','name':'B'},{'class':'AdTestSupport$ScriptedAdapter','name':'C','answer':'fail'}]";
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	/** A controller whose sources start, in a tier that gives them no weight. */
	private AdControl2 controller(Activity activity) throws Exception {
		params("game", "{" + SOURCES + ",'Tiers':[{'name':'Idle','priority':1,'sources':[{'name':'A'},{'name':'B'},{'name':'C'}]}]}");
		return controller(start(activity));
	}

	private static MWAdNetTier tier(AdControl2 c, String json) throws Exception {
		return new MWAdNetTier(c, new JSONObject("{'name':'T','priority':1," + json.replace('\'', '"') + "}"));
	}

	/** A Random that answers nextInt with the given values in turn. */
	private static Random draws(Integer... values) {
		Iterator<Integer> it = Arrays.asList(values).iterator();
		return new Random() {
			public int nextInt(int bound) {return it.next();}
		};
	}

	@Test
	public void capsAndTierGapStopRequests() throws Exception {
		Activity activity = newActivity();
		AdControl2 c = controller(activity);
		MWAdNetTier gap = tier(c, "'minadtime':10,'sources':[{'name':'A','weight':1}]");
		gap.startRequests();
		idle(0);
		assertTrue(gap.display());
		idle(7000);
		assertFalse(gap.startRequests());
		idle(1000);
		assertTrue(gap.startRequests());
		MWAdNetTier session = tier(c, "'sessioncap':1,'sources':[{'name':'B','weight':1}]");
		session.startRequests();
		idle(0);
		assertTrue(session.display());
		assertFalse(session.startRequests());
		idle(0);
		MWAdNetTier daily = tier(c, "'dailycap':2,'sources':[{'name':'B','weight':1}]");
		daily.startRequests();
		idle(0);
		assertTrue(daily.display());
		AdControl2 nextLaunch = controller(activity);
		MWAdNetTier sameDay = tier(nextLaunch, "'dailycap':2,'sources':[{'name':'B','weight':1}]");
		assertTrue(sameDay.startRequests());
		idle(0);
		assertTrue(sameDay.display());
		assertFalse(sameDay.startRequests());
	}

	@Test
	public void inGeoAndExGeoFollowTheCountry() throws Exception {
		Locale.setDefault(Locale.US);
		AdControl2 c = controller(newActivity());
		assertFalse(tier(c, "'ingeo':['us','CA']").unusable);
		assertTrue(tier(c, "'ingeo':['CN']").unusable);
		assertTrue(tier(c, "'exgeo':['US']").unusable);
		assertFalse(tier(c, "'exgeo':['CN']").unusable);
		assertFalse(tier(c, "'ingeo':['US'],'exgeo':['US']").unusable);
		Locale.setDefault(Locale.ENGLISH);
		assertFalse(tier(c, "'ingeo':['CN']").unusable);
	}

	@Test
	public void weightsPickSourcesAndFailuresGoToBackfill() throws Exception {
		AdControl2 c = controller(newActivity());
		MWAdNetTier t = tier(c, "'sources':[{'name':'A','weight':1},{'name':'C','weight':3}],'backfill':['C','B']");
		t.rand = draws(0, 1, 3);
		t.startRequests();
		assertSame(source(c, "A"), t.currentAdapter);
		t.startRequests();
		assertSame(source(c, "C"), t.currentAdapter);
		idle(0);
		assertSame(source(c, "B"), t.currentAdapter);
		t.startRequests();
		assertSame(source(c, "C"), t.currentAdapter);
	}

	@Test
	public void rewardedTierWithoutBackfillShowsNothingUnloaded() throws Exception {
		AdControl2 c = controller(newActivity());
		assertFalse(tier(c, "'rewarded':1,'sources':[{'name':'A','weight':1}]").displayRewardedAd());
	}

	@Test
	public void firstLookLimitGoesToNextAndFailureToNext() throws Exception {
		params("game", "{" + SOURCES + ",'FirstLook':[{'source':'C','weight':3},{'source':'A','weight':5},{'source':'B','weight':2}]}");
		AdControl2 c = new AdControl2(Robolectric.buildActivity(HouseActivity.class).setup().get(), "game", null);
		c.rand = draws(2, 5);
		waitFor(() -> c.ready);
		idle(0);
		assertEquals(1, source(c, "C").attempts);
		assertSame(source(c, "B"), c.firstLookSource);
		assertEquals(Arrays.asList(source(c, "A"), source(c, "B")), c.firstLook);
	}

	@Test
	public void finishedTierWrapsToFirstTierThatStarts() throws Exception {
		params("game", "{" + SOURCES + ",'Tiers':[{'name':'T0','priority':1,'sources':[{'name':'A','weight':1}]},"
				+ "{'name':'T1','priority':2,'sources':[{'name':'B','weight':1}]},"
				+ "{'name':'T2','priority':3,'sessioncap':1,'sources':[{'name':'C','weight':1}]}]}");
		AdControl2 c = controller(start(newActivity()));
		assertEquals(1, source(c, "A").attempts);
		c.tiers.get(2).displays = 1;
		c.tierFinished(c.tiers.get(1));
		assertEquals(2, source(c, "A").attempts);
		assertEquals(0, source(c, "B").attempts);
	}
}
