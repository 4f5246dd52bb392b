/*
 * Handles the install-referrer broadcast: it saves the referrer when present, calls registerGcm,
 * then passes the same intent to three other referrer receivers. Broadcasts with any other action
 * are ignored.
 */
package com.talbevan.meet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garnerix.RefererReceiver;

public class InstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
			String referral = intent.getExtras().getString("referrer");
			MeetApp app = MeetApp.getInstance();
			// A missing referrer skips only the save; registration and forwarding still happen.
			if (referral != null) {
				app.saveMarketReferrer(referral);
			}
			app.registerGcm();
			// forward the referrer broadcast to the other install trackers
			new MdotmReceiver().onReceive(context, intent);
			new AppiaReceiver().onReceive(context, intent);
			new RefererReceiver().onReceive(context, intent);
		}
	}
}
