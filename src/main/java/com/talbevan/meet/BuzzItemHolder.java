/*
 * Holds the child views of one buzz feed row so they are not searched again on every bind.
 * bindViews must run once, before bind, to fill the fields. bind then writes one BuzzItem into
 * them, starting the avatar and picture loads through AppNavigator.loadImage. The item kind (added
 * photo, sent gift, status change or registration) picks the message text and whether the picture
 * frame shows.
 */
package com.talbevan.meet;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbevan.meet.model.BuzzItem;
import com.talbevan.meet.model.UserProfile;

final class BuzzItemHolder {
	private final View itemView;
	
	private ImageView full_avatar_avatar;
	private ProgressBar full_avatar_wait;
	private ImageView full_avatar_status;
	private TextView name;
	private TextView distance;
	private TextView message;
	private TextView time;
	private ViewGroup full_picture;
	private ImageView full_picture_picture;
	private ProgressBar full_picture_wait;
	
	public BuzzItemHolder(View itemView) {
		this.itemView = itemView;
	}
	
	/**
	 * The avatar and picture children are searched under their own containers because both contain
	 * R.id.wait, and searching from the row would return only the first match.
	 */
	public final void bindViews() {
		View full_avatar = itemView.findViewById(R.id.full_avatar);
		full_avatar_avatar = (ImageView) full_avatar.findViewById(R.id.avatar);
		full_avatar_wait = (ProgressBar) full_avatar.findViewById(R.id.wait);
		full_avatar_status = (ImageView) full_avatar.findViewById(R.id.status);
		name = (TextView) itemView.findViewById(R.id.name);
		distance = (TextView) itemView.findViewById(R.id.distance);
		message = (TextView) itemView.findViewById(R.id.message);
		time = (TextView) itemView.findViewById(R.id.time);
		full_picture = (ViewGroup) itemView.findViewById(R.id.full_picture);
		full_picture_picture = (ImageView) full_picture.findViewById(R.id.picture);
		full_picture_wait = (ProgressBar) full_picture.findViewById(R.id.wait);
	}
	
	public final void bind(BuzzItem item, int position) {
		MeetApp meetApp = MeetApp.getInstance();
		Resources resources = itemView.getResources();
		
		UserProfile user = item.getUser();
		// A gender placeholder is set before the load, so a recycled row does not show the
		// previous user's avatar while waiting or when the url is empty.
		user.getGender().applySmallAvatar(full_avatar_avatar);
		// The position tags are refreshed on every bind because the row is recycled for other
		// positions.
		full_avatar_avatar.setTag(R.id.position_tag, position);
		full_picture_picture.setTag(R.id.position_tag, position);
		AppNavigator.loadImage(full_avatar_avatar, full_avatar_wait, user.getAvatarUrl());

		user.getOnlineStatus().showIcon(full_avatar_status);
		
		String nameStr = user.getName();
		final int age = user.getAge();
		// Age is appended only when positive: "Sam" and 27 give "Sam, 27", while age 0 leaves the
		// bare name.
		if (age > 0) {
			nameStr = nameStr + ", " + age;
		}
		name.setText(nameStr);
		
		String distanceStr = meetApp.formatDistanceShort(user.getDistance());
		distance.setText(distanceStr);
		
		// %1$tR formats the date as 24-hour hour:minute, for example 18:05.
		String timeStr = String.format("%1$tR", item.getDate());
		time.setText(timeStr);
		
		// Each branch sets the message and picture visibility itself because the recycled row
		// keeps what the previous item left. An item of no known kind keeps the old text and
		// visibility.
		if (item.isAddPhoto()) {
			if (user.isMale()) {
				message.setText(R.string.buzz_add_photo_format);
			} else {
				message.setText(R.string.buzz_add_photo_format_she);
			}
			user.getGender().applySmallAvatar(full_picture_picture);
			String photo = item.getPhoto().getUrl();
			AppNavigator.loadImage(full_picture_picture, full_picture_wait, photo);
			
			ViewGroup.LayoutParams params = full_picture.getLayoutParams();
			// Added photos get a fixed 192dp square frame converted to pixels, for example 384 px
			// at density 2; gifts reset the frame to wrap the icon.
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 192, resources.getDisplayMetrics());
			params.width = params.height = width;
			full_picture.setVisibility(View.VISIBLE);
			message.setVisibility(View.VISIBLE);
		} else if (item.isSentGift()) {
			if (user.isMale()) {
				message.setText(R.string.buzz_sent_gift_format);
			} else {
				message.setText(R.string.buzz_sent_gift_format_she);
			}
			full_picture_picture.setImageResource(R.drawable.gift_icon);
			String photo = item.getGift().getImageUrl();
			AppNavigator.loadImage(full_picture_picture, full_picture_wait, photo);
			
			ViewGroup.LayoutParams params = full_picture.getLayoutParams();
			params.width = params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			full_picture.setVisibility(View.VISIBLE);
			message.setVisibility(View.VISIBLE);
		} else if (item.isChangeStatus()) {
			message.setText(item.getStatus());
			full_picture.setVisibility(View.GONE);
			message.setVisibility(View.VISIBLE);
		} else if (item.isRegistration()) {
			int regFormat;
			if (user.isMale()) {
				regFormat = R.string.buzz_reg_format;
			} else {
				regFormat = R.string.buzz_reg_format_she;
			}
			// The registration string is a format resource filled with the user's name and
			// location.
			String regMsg = resources.getString(regFormat, user.getName(), user.getLocation());
			message.setText(regMsg);
			full_picture.setVisibility(View.GONE);
			message.setVisibility(View.VISIBLE);
		}
	}
}
