/*
 * Sends one HTTP GET to the receiver's url on its own thread, discarding the response and
 * swallowing any exception.
 */
package com.talbevan.meet;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class UrlPingThread extends Thread {
	final MdotmReceiver receiver;

	UrlPingThread(MdotmReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void run() {
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(receiver.url);

			httpclient.execute(httpget);
			httpclient.getConnectionManager().shutdown();

		} catch (Exception ignore) {}
	}
}
