package com.garnerix;

import android.util.Log;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class EventPostRequest implements Runnable {

	final AnalyticsTracker owner;
	private String url = "";
	
	public EventPostRequest(AnalyticsTracker owner, String urlString) {
		this.owner = owner;
		this.url = urlString;
	}
	
	public final void run() {
		try {
			if (this.url.contains(" ")) {
				this.url = this.url.replace(" ", "_");
			}
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet getform = new HttpGet(this.url); 
			httpclient.execute(getform);
			httpclient.getConnectionManager().shutdown();
			Log.d("PL_ANALYTICS", "Post Done " + this.url);
		} catch (Exception e) {
			// failed posts are ignored
		}
		
	}
}
