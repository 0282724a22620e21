package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

/** The remote ad parameters: fetch, listeners, sections and the cache. */
public class AdParams2Test extends AdTestSupport {

	@Test
	public void fetchTellsListenersAndHandsOutSections() {
		params("game", "{'Options':{'minadtime':7},'Sources':[{'class':'MWFANAdapter'}],'levels':3}");
		AdParams2 p = new AdParams2(newActivity(), "game");
		int[] told = new int[1];
		p.addListener(() -> told[0]++);
		waitFor(() -> p.ready);
		assertEquals(1, told[0]);
		assertEquals("server", p.status);
		assertEquals(7, p.getSectionObject("Options").optInt("minadtime"));
		assertEquals(1, p.getSectionArray("Sources").length());
		assertNull(p.getSectionArray("Options"));
		assertEquals(3, p.getInt("levels", 0));
	}

	@Test
	public void cacheAnswersWhenServerIsDown() throws Exception {
		params("game", "{'levels':3}");
		Activity activity = newActivity();
		AdParams2 first = new AdParams2(activity, "game");
		waitFor(() -> first.ready);
		server.stop(0);
		AdParams2 cached = new AdParams2(activity, "game");
		AdParams2 none = new AdParams2(activity, "other");
		Thread.sleep(500);
		idle(0);
		assertTrue(cached.cacheReady);
		assertFalse(cached.ready);
		assertEquals("cache", cached.status);
		assertEquals(3, cached.getInt("levels", 0));
		assertFalse(none.cacheReady);
		assertEquals(9, none.getInt("levels", 9));
		assertNull(none.getSectionObject("Options"));
	}
}
