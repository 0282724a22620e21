// Stand-in for the MoPub SDK, which can't be had here: the maker's variant that loads from
// the ad server address it is handed. A load is an HTTP GET of that address on a background
// thread: an answer with a body fills, 204 or 404 is NETWORK_NO_FILL, another answer is
// SERVER_ERROR and no answer at all is NETWORK_TIMEOUT. The creative id is the X-Creative-Id
// header when there is one.
package com.mopub.mobileads;

import android.app.Activity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MobilitywareInterstitial extends MoPubInterstitial {
	private final String serverUrl;

	public MobilitywareInterstitial(Activity activity, String adUnitId, String serverUrl) {
		super(activity, adUnitId);
		this.serverUrl = serverUrl.contains("://") ? serverUrl : "http://" + serverUrl;
	}

	@Override
	public void load() {
		new Thread(new Runnable() {
			public void run() {
				fetch();
			}
		}).start();
	}

	private void fetch() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + "?id=" + adUnitId).openConnection();
			conn.setConnectTimeout(20 * 1000);
			conn.setReadTimeout(20 * 1000);
			try {
				int code = conn.getResponseCode();
				if (code == HttpURLConnection.HTTP_NO_CONTENT || code == HttpURLConnection.HTTP_NOT_FOUND) {
					failed(MoPubErrorCode.NETWORK_NO_FILL);
				} else if (code != HttpURLConnection.HTTP_OK) {
					failed(MoPubErrorCode.SERVER_ERROR);
				} else {
					InputStream in = conn.getInputStream();
					int length = 0;
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0; ) length += n;
					in.close();
					String creativeId = conn.getHeaderField("X-Creative-Id");
					if (length == 0) failed(MoPubErrorCode.NETWORK_NO_FILL);
					else loaded(creativeId != null ? creativeId : adUnitId + "-" + length);
				}
			} finally {
				conn.disconnect();
			}
		} catch (Throwable t) {
			failed(MoPubErrorCode.NETWORK_TIMEOUT);
		}
	}
}
