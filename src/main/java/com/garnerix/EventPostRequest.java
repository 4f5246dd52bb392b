/*
 * Sends one stored analytics URL as an HTTP GET on the thread that runs it. On a 200 answer it
 * passes the unaltered string back to the owner's event store through deleteEvent.
 */
package com.garnerix;

import android.util.Log;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class EventPostRequest implements Runnable {

	final AnalyticsTracker owner;
	/**
	 * Kept apart from url so the store gets the string exactly as it was saved, before spaces are
	 * changed.
	 */
	private final String event;
	private String url = "";
	
	public EventPostRequest(AnalyticsTracker owner, String urlString) {
		this.owner = owner;
		this.event = urlString;
		this.url = urlString;
	}
	
	public final void run() {
		try {
			if (this.url.contains(" ")) {
				this.url = this.url.replace(" ", "_");
			}
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet request = new HttpGet(this.url); 
			final int status = httpclient.execute(request).getStatusLine().getStatusCode();
			httpclient.getConnectionManager().shutdown();
			if (status == HttpStatus.SC_OK) {
				this.owner.eventDb.deleteEvent(this.event);
			}
			Log.d("PL_ANALYTICS", "Post Done " + this.url);
		} catch (Exception e) {
			// a failed post stays stored for the next flush
		}
		
	}
}
