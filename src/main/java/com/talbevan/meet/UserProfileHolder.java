/*
 * Holds the views of one full profile page and fills them from a UserProfile. findViews must run
 * before the other methods, since they use the fields it sets, and it hides the block button until
 * bindDetails finds the user blacklisted. bindAvatar shows the big avatar at once if it is in
 * memory, otherwise starts loading it and meanwhile shows the small avatar if that is cached.
 * bindDetails fills the options and about panels, showing each line only when its value is
 * present. recycle clears the avatar and detaches every child of the root.
 */
package com.talbevan.meet;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.RecyclableBitmapDrawable;
import com.talbevan.meet.model.Gender;
import com.talbevan.meet.model.UserProfile;

import java.util.Date;

public final class UserProfileHolder {

	private final ViewGroup rootView;
	
	private ImageView avatarView;
	
	private TextView statusView;
	
	private ViewGroup optionsPanel;
	
	private ViewGroup aboutPanel;

	private Button photosButton;
	
	private Button giftsButton;
	
	private Button blockButton;

	private Button winkButton;
	
	private Button chatButton;

	private Button favouriteButton;

	private Button giftButton;

	/**
	 * Only stores the root; findViews fills the rest.
	 */
	public UserProfileHolder(ViewGroup view) {
		rootView = view;
	}

	public final View getRootView() {
		return rootView;
	}

	/**
	 * One listener serves all eight controls, so it has to tell them apart by the clicked view.
	 */
	public final void setButtonListener(View.OnClickListener listener) {
		avatarView.setOnClickListener(listener);
		photosButton.setOnClickListener(listener);
		giftsButton.setOnClickListener(listener);
		blockButton.setOnClickListener(listener);
		winkButton.setOnClickListener(listener);
		chatButton.setOnClickListener(listener);
		favouriteButton.setOnClickListener(listener);
		giftButton.setOnClickListener(listener);
	}

	public final void bindAvatar(UserProfile user) {
		// The gender placeholder is set first, so the view has an image while nothing is cached.
		user.getGender().applyBigAvatar(avatarView);

		DiskImageCache cache = MeetApp.getImageCache();
		String avatarUrl = user.getBigAvatarUrl();
		// A null or empty big URL keeps the placeholder, with no fallback to the small avatar.
		if (avatarUrl != null && avatarUrl.length() > 0) {
			RecyclableBitmapDrawable bitmap = cache.getBitmap(avatarUrl);
			if (bitmap != null) {
				AppNavigator.setDrawable(avatarView, bitmap);
			} else {
				// On a miss the big image load starts before the small avatar is checked, so a
				// cached small image fills the wait.
				AppNavigator.loadImageUrl(avatarView, avatarUrl);
				avatarUrl = user.getAvatarUrl();
				if (avatarUrl != null && avatarUrl.length() > 0) {
					bitmap = cache.getBitmap(avatarUrl);
					if (bitmap != null) {
						AppNavigator.setDrawable(avatarView, bitmap);
					}
				}
			}
		}

	}

	public final void setBlocked(boolean isBlocked) {
		Drawable image;
		// True shows the unban icon with the unblock label, false the ban icon with the block
		// label.
		if (isBlocked) {
			image = rootView.getResources().getDrawable(R.drawable.unban_icon);
			blockButton.setText(R.string.unblock_lbl);
		} else {
			image = rootView.getResources().getDrawable(R.drawable.ban_icon);
			blockButton.setText(R.string.block_lbl);
		}

		// Intrinsic bounds spare a setBounds call; the icon sits above the text.
		blockButton.setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);
	}

	public final ViewGroup getOptionsPanel() {
		return optionsPanel;
	}

	public final void bindDetails(UserProfile user) {
		String avatarUrl = user.getBigAvatarUrl();
		AppNavigator.loadImageFromView(avatarView, (View)avatarView.getParent(), avatarUrl);

		optionsPanel.setVisibility(View.VISIBLE);
		AppNavigator.showPhotoCount(optionsPanel, user, photosButton);
		AppNavigator.showGiftCount(optionsPanel, user, giftsButton);
		// The block button is made visible only for blacklisted users; otherwise it keeps the
		// hidden state from findViews.
		if (user.isInBlackList()) {
			setBlocked(true);
			blockButton.setVisibility(View.VISIBLE);
		}

		aboutPanel.setVisibility(View.VISIBLE);

		Resources res = aboutPanel.getResources();

		String line = user.getName();
		if (line != null && line.length() > 0) {
			AppNavigator.setTextViewVisible(aboutPanel, R.id.value_name, line);
		}

		// The distance line joins both parts, e.g. distance text D and visit text T give "D, T".
		long meters = user.getDistance();
		line = MeetApp.getInstance().formatDistance(meters);
		Date lastVisit = user.getLastVisit();
		if (lastVisit != null) {
			line = new StringBuilder(String.valueOf(line)).append(", ")
					.append(MeetApp.getInstance().formatTimeAgo(lastVisit))
					.toString();
		}

		// An empty distance text with no last visit shows no line.
		if (line.length() > 0) {
			AppNavigator.setTextViewVisible(aboutPanel, R.id.value_distance_and_when, line);
		}

		int age = user.getAge();
		// Reset so the age and gender line starts empty.
		line = "";
		if (age > 0) {
			line = res.getString(R.string.full_age, age);
		}

		Gender gender = user.getGender();
		if (gender != null) {
			// The separator appears only after an age: age and gender give "age text, gender
			// name", while no age gives just the gender name.
			line = new StringBuilder(line).append(line.length() > 0 ? ", " : "")
					.append(gender.getName(res)).toString();
		}

		if (line.length() > 0) {
			AppNavigator.setTextViewVisible(aboutPanel, R.id.value_age_and_gender, line);
		}

		line = user.getLocation();
		// Only null is skipped; an empty location is still shown.
		if (line != null) {
			AppNavigator.setTextViewVisible(aboutPanel, R.id.value_location, line);
		}

		gender = user.getInterestedIn();
		if (gender != null) {
			line = new StringBuilder(res.getString(R.string.interested_in)).append(" ")
					.append(gender.getName(res)).toString();
			AppNavigator.setTextViewVisible(aboutPanel, R.id.value_interested, line);
		}

		// A zero or negative height shows no height line.
		if (user.getHeight() > 0) {
			String height = MeetApp.getInstance().formatHeight(user.getHeight());
			line = new StringBuilder(res.getString(R.string.height)).append(" ")
					.append(height).toString();
			AppNavigator.setTextViewVisible(aboutPanel, R.id.value_height, line);
		}

		String statusText = user.getStatusText();
		// A null or empty status leaves the status view as it was.
		if (statusText != null && statusText.length() > 0) {
			statusView.setText(statusText);
			statusView.setVisibility(View.VISIBLE);
		}
		
		bindFavourite(user);
	}

	public final ViewGroup getAboutPanel() {
		return aboutPanel;
	}

	public final void bindFavourite(UserProfile user) {
		Drawable favImage;

		// Favourites get the remove icon, others the add icon.
		if (user.isMyFavourite()) {
			favImage = rootView.getResources().getDrawable(R.drawable.rem_favourite_icon);
		} else {
			favImage = rootView.getResources().getDrawable(R.drawable.add_favourite_icon);
		}

		favouriteButton.setCompoundDrawablesWithIntrinsicBounds(null, favImage, null, null);
	}

	public final ImageView getAvatarView() {
		return avatarView;
	}

	public final TextView getStatusView() {
		return statusView;
	}

	public final Button getPhotosButton() {
		return photosButton;
	}

	public final Button getGiftsButton() {
		return giftsButton;
	}

	public final Button getBlockButton() {
		return blockButton;
	}

	public final Button getWinkButton() {
		return winkButton;
	}

	public final Button getChatButton() {
		return chatButton;
	}

	public final Button getFavouriteButton() {
		return favouriteButton;
	}

	public final Button getGiftButton() {
		return giftButton;
	}

	public final void findViews() {
		avatarView = (ImageView)rootView.findViewById(R.id.avatar);
		statusView = (TextView)rootView.findViewById(R.id.status);
		
		optionsPanel = (ViewGroup)rootView.findViewById(R.id.options_panel);
		
		photosButton = (Button)optionsPanel.findViewById(R.id.to_photos);
		giftsButton = (Button)optionsPanel.findViewById(R.id.to_gifts);
		blockButton = (Button)optionsPanel.findViewById(R.id.block_btn);
		// Hidden until bindDetails shows it for a blacklisted user.
		blockButton.setVisibility(View.GONE);

		aboutPanel = (ViewGroup)rootView.findViewById(R.id.about_panel);

		winkButton = (Button)rootView.findViewById(R.id.wink_btn);
		chatButton = (Button)rootView.findViewById(R.id.chat_btn);
		favouriteButton = (Button)rootView.findViewById(R.id.favourites_btn);
		giftButton = (Button)rootView.findViewById(R.id.gift_btn);
	}

	public final void recycle() {
		// The avatar image is cleared before the children are detached.
		avatarView.setImageBitmap(null);
		rootView.removeAllViews();
	}

}
