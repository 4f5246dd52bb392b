/*
 * Fires a single HTTP GET for a URL, with spaces turned into underscores, on whatever thread runs
 * it. Unlike the event request, it reads no status and keeps nothing after the call.
 */
package com.garnerix;

import android.util.Log;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class RefererPostRequest implements Runnable {

	final RefererReceiver owner;
	private String url = "";
	
	public RefererPostRequest(RefererReceiver owner, String urlString) {
		this.owner = owner;
		this.url = urlString;
	}
	
	public final void run() {
		try {
			if (this.url.contains(" ")) {
				this.url = this.url.replace(" ", "_");
			}
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet request = new HttpGet(this.url);
			httpclient.execute(request);
			httpclient.getConnectionManager().shutdown();
			Log.d("PL_ANALYTICS", "Post Done");
		} catch (Exception e) {
			// failed posts are ignored
		}

	}
}
