package com.cyreno.advertising;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What the tests share: the parameters and ad server on 127.0.0.1, the main looper, a listener
 * that records, an adapter whose answers the test chooses and an activity that supplies house
 * ads and hears ad events.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestSupport {
	protected HttpServer server;
	protected String serverURL;
	protected final HashMap<String, String> params = new HashMap<String, String>();
	protected int paramsFetches;
	protected int adServerStatus = 200;
	protected final ArrayList<String> events = new ArrayList<String>();

	protected final UnityAdControlListener listener = new UnityAdControlListener() {
		public void adParamsReady() {events.add("adParamsReady");}
		public void adDismissed() {events.add("adDismissed");}
		public void adRewarded() {events.add("adRewarded");}
	};

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/adparams/", ex -> {
			paramsFetches++;
			String name = ex.getRequestURI().getPath().substring("/adparams/".length()).replace(".json", "");
			respond(ex, params.containsKey(name) ? 200 : 404, params.get(name));
		});
		server.createContext("/ads/adserver", ex -> respond(ex, adServerStatus, "<html>ad</html>"));
		server.start();
		serverURL = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("adparams.url", serverURL + "/adparams/");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static void respond(HttpExchange ex, int status, String body) throws java.io.IOException {
		byte[] b = body == null || status != 200 ? new byte[0] : body.getBytes("UTF-8");
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		try(OutputStream out = ex.getResponseBody()) {out.write(b);}
	}

	/** Params as JSON text, with ' for " */
	protected void params(String name, String json) {
		params.put(name, json.replace('\'', '"'));
	}

	protected static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper, as real time passes, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		boolean reached = condition.getAsBoolean();
		for(int i = 0; i < 500 && !reached; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {Thread.sleep(20);} catch(InterruptedException e) {}
			reached = condition.getAsBoolean();
		}
		assertTrue("condition not reached", reached);
	}

	protected Activity newActivity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** The game's start: a UnityAdControl whose listener has heard adParamsReady. */
	protected UnityAdControl start(Activity activity) {
		UnityAdControl ads = new UnityAdControl(activity, listener, "game");
		waitFor(() -> events.remove("adParamsReady"));
		return ads;
	}

	protected static AdControl2 controller(UnityAdControl ads) throws Exception {
		Field f = UnityAdControl.class.getDeclaredField("adControl");
		f.setAccessible(true);
		return (AdControl2)f.get(ads);
	}

	protected static MWAdNetAdapter source(MWAdNetController c, String name) {
		return c.getSourcesByName().get(name);
	}

	/** displayAd() once the min gap has passed; the ad's dismissal has been heard. */
	protected void showAd(UnityAdControl ads) {
		idle(6000);
		assertTrue(ads.displayAd());
		waitFor(() -> events.remove("adDismissed"));
	}

	/**
	 * An adapter of the tests' own: "answer" in its params is "fill" (default), "fail" or
	 * "never". It counts the lifecycle calls it gets.
	 */
	public static class ScriptedAdapter extends MWAdNetAdapter {
		boolean ready;
		int pauses, resumes, starts, stops;

		public void adapterInit(JSONObject p) {netName = "Scripted";}
		public boolean startNet() {return true;}
		public boolean request() {
			String answer = adapterParams.optString("answer", "fill");
			// a failure is reported from inside request(), as MWAppLovinAdapter's rewarded one is
			if(answer.equals("fail")) requestError();
			else if(answer.equals("fill")) controller.getHandler().post(() -> {ready = true; requestSuccess();});
			return true;
		}
		public boolean isAdReady() {return ready;}
		public boolean display() {
			if(!ready) return false;
			ready = false;
			controller.getHandler().post(this::adDismissed);
			return true;
		}
		public void onPause() {pauses++;}
		public void onResume() {resumes++;}
		public void onStart() {starts++;}
		public void onStop() {stops++;}
	}

	/** An app's activity that supplies one house ad and hears ad events. */
	public static class HouseActivity extends Activity implements MWActivity, MWAdEvents {
		final ArrayList<String> heard = new ArrayList<String>();

		public Activity getActivity() {return this;}
		public int getMaxInternalAds() {return 1;}
		public ArrayList<String> getInternalAdInfo(int index) {
			ArrayList<String> a = new ArrayList<String>();
			a.add(String.valueOf(android.R.drawable.star_on));
			a.add("market://details?id=com.example.other");
			a.add("https://kochava.example/click");
			a.add("https://example.com/other");
			return a;
		}
		public void setNoStartStop() {}
		public boolean isSoundOn() {return true;}
		public int getInternalAdLayoutId() {return 0;}
		public int getInternalAdLayout() {return android.R.layout.simple_list_item_1;}
		public int getInternalAdButton() {return 0;}
		public void internalAdSkipAction(View v) {heard.add("skip");}
		public void setCrashString(String key, String value) {}
		public void adWasDisplayed() {heard.add("adWasDisplayed");}
		public void adDismissed() {heard.add("adDismissed");}
		public void adRewarded() {heard.add("adRewarded");}
		@SuppressWarnings("rawtypes")
		public void logEvent(String event, HashMap p) {heard.add(p == null || p.get("Net") == null ? event : event + " " + p.get("Net"));}
		public void adClick(String source, String net, String info) {heard.add("click " + source + " " + net);}
	}
}
