/*
 * Holds the views of one user list row and fills them from a UserProfile. findViews must run once
 * before bind, since bind writes into the fields it sets. bind sets a gender placeholder and
 * starts the avatar load, shows the status icon and unread badge, the name with age, the distance,
 * a line with either the new-message count or the last message time, and a last-visit line only
 * for users who are not online.
 */
package com.talbevan.meet;

import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbevan.meet.model.OnlineStatus;
import com.talbevan.meet.model.UserProfile;

import java.util.Date;

public final class UserItemHolder {

	private final View rootView;

	private ImageView statusIcon;

	private ProgressBar avatarProgress;
	
	private TextView unreadView;
	
	private TextView nameView;
	
	private TextView locationView;

	private TextView messagesView;

	private TextView lastVisitView;

	private ImageView avatarView;

	/**
	 * Only stores the view; findViews fills the other fields.
	 */
	public UserItemHolder(View view) {
		rootView = view;
	}

	public final View getRootView() {
		return rootView;
	}

	public final void bind(UserProfile user, int position) {
		String name;
		
		MeetApp app = MeetApp.getInstance();
		Resources res = rootView.getResources();

		// The gender placeholder is set before loadImage, which can replace it.
		user.getGender().applySmallAvatar(avatarView);

		avatarView.setTag(R.id.position_tag, position);

		user.getOnlineStatus().showIcon(statusIcon);

		int numMessages = user.getNewMessagesCount();
		// A zero or negative count hides the badge.
		if (numMessages > 0) {
			unreadView.setText(Integer.toString(numMessages));
			unreadView.setVisibility(View.VISIBLE);
		} else {
			unreadView.setVisibility(View.GONE);
		}

		String avatarUrl = user.getAvatarUrl();

		AppNavigator.loadImage(avatarView, avatarProgress, avatarUrl);
		
		name = user.getName();
		int age = user.getAge();
		if (age  > 0) {
			// String.valueOf turns a null name into "null"; a name "Sam" with age 30 gives "Sam
			// (30)".
			name = new StringBuilder(String.valueOf(name)).append(" (").append(age).append(')').toString();
		}
		
		nameView.setText(name);

		locationView.setText(app.formatDistance(user.getDistance()));
		locationView.setVisibility(View.VISIBLE);

		// A positive count wins over the last message date; with neither the line is hidden.
		numMessages = user.getNewMessagesCount();

		if (numMessages > 0) {
			// getQuantityString picks the plural form by the count and also fills the count into
			// it.
			messagesView.setText(res.getQuantityString(R.plurals.new_message_format, numMessages, numMessages));
			messagesView.setVisibility(View.VISIBLE);
		} else {
			Date msgDate = user.getLastMessage();
			if (msgDate != null) {
				messagesView.setText(res.getString(R.string.last_message, app.formatTimeAgo(msgDate)));
				messagesView.setVisibility(View.VISIBLE);
			} else {
                messagesView.setVisibility(View.GONE);
            }
		}

		// Online users never show a last visit, even when a date is present.
		if (user.getOnlineStatus() != OnlineStatus.ONLINE) {
			Date lastVisitDate = user.getLastVisit();
			if (lastVisitDate != null) {
				lastVisitView.setText(res.getString(R.string.last_visit,
						app.formatTimeAgo(lastVisitDate)));
				lastVisitView.setVisibility(View.VISIBLE);
			} else {
                lastVisitView.setVisibility(View.GONE);
            }
		} else {
			lastVisitView.setVisibility(View.GONE);
		}
	}

	public final void findViews() {
		// Avatar, status, unread and spinner views are found inside the full_avatar frame; the
		// others come from the root.
		FrameLayout avatarHolder = (FrameLayout)rootView.findViewById(R.id.full_avatar);

		avatarView = (ImageView)avatarHolder.findViewById(R.id.avatar);
		statusIcon = (ImageView)avatarHolder.findViewById(R.id.status);
		unreadView = (TextView)avatarHolder.findViewById(R.id.unread);
		avatarProgress = (ProgressBar)avatarHolder.findViewById(R.id.wait);

		nameView = (TextView)rootView.findViewById(R.id.name);
		
		locationView = (TextView)rootView.findViewById(R.id.location);
		
		messagesView = (TextView)rootView.findViewById(R.id.num_messages);
		lastVisitView = (TextView)rootView.findViewById(R.id.last_visit);
	}
}
