/*
 * Maps a user's presence key to one of three states, each with an icon. loadIcons must run once
 * with the app's Resources before showIcon, because each constant's icon starts null and showIcon
 * hands it to the ImageView as it is.
 */
package com.talbevan.meet.model;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.talbevan.meet.R;

public enum OnlineStatus {

	ONLINE("online", R.drawable.online),
	RECENTLY("recently", R.drawable.recently),
	OFFLINE("offline", R.drawable.offline);
	
	private final String key;
	private final int iconResId;
	
	private Drawable icon;
	
	OnlineStatus(String key, int iconResId) {
		this.key = key;
		this.iconResId = iconResId;
	}
	
	/**
	 * Null or any unknown key falls back to OFFLINE.
	 */
	public static OnlineStatus fromKey(String onlineStatus) {
		if (OnlineStatus.ONLINE.key.equals(onlineStatus)) {
			return OnlineStatus.ONLINE;
		
		} else if (OnlineStatus.RECENTLY.key.equals(onlineStatus)){
			return OnlineStatus.RECENTLY;

		} else {
			return OnlineStatus.OFFLINE;
		}
	}
	
	public static void loadIcons(Resources res) {
		for (OnlineStatus st : values()) {
			st.icon = res.getDrawable(st.iconResId);
		}
	}
	
	public final void showIcon(ImageView iv) {
		iv.setImageDrawable(icon);
	}
	
}
