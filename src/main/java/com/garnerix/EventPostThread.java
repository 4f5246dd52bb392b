/*
 * Reads all stored event URLs from the owner's store and starts one thread for each to post it.
 * The log runs once the threads are started, not once they finish.
 */
package com.garnerix;

import android.util.Log;

import java.util.List;

final class EventPostThread extends Thread {

	final AnalyticsTracker owner;
		
	EventPostThread(AnalyticsTracker owner) {
		this.owner = owner;
	}
	
	public final void run()  {
		final List<String> events = this.owner.eventDb.getEvents();
	 	for (String url : events) {
			new Thread(new EventPostRequest(this.owner, url)).start();
		}
		
		Log.d("PL_ANALYTICS", "Events Stored in SQLITE are being posted");
	}
}
