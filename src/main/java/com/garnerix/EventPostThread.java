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
	 	for (String e : events) {
			this.owner.pendingUrl = e;
			new Thread(new EventPostRequest(this.owner, this.owner.pendingUrl)).start();
		}
		
		Log.d("PL_ANALYTICS", "Events Stored in SQLITE are being posted");
	}
}
