/*
 * Handles the broadcast that carries the install referrer. When the "referrer" extra is present,
 * it is saved in PrefsStore under "referrer" and sent URL-encoded on a new thread, so onReceive
 * returns without waiting for the network.
 */
package com.garnerix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talbevan.net.HttpTransport;

import java.net.URLEncoder;

/**
 * Keeps the install referrer and posts it to the analytics server.
 */
public final class RefererReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final String referrer = intent.getStringExtra("referrer");
		// A broadcast without the extra does nothing.
		if (referrer != null) {
			new PrefsStore(context).putString("referrer", referrer);
			new Thread(new RefererPostRequest(this, HttpTransport.resolve(
					"https://s0.service.example/app/analytics/referrer?referrer=" + URLEncoder.encode(referrer)))).start();
		}
	}
}
