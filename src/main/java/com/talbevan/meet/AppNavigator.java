/*
 * Static helpers shared by the app's screens: they start activities, bind image loads to views,
 * show counters and fade buttons. Several openers first store the chosen user or photo in the
 * MeetApp singleton, so the target screen reads it from there rather than from the intent. Image
 * loading hands a url and a view to the app's image cache. A progress bar is parked on the view
 * under R.id.wait_tag, and setDrawable hides it when the drawable arrives. Some openers depend on
 * app state such as loaded prices or the point balance, and the money and captcha helpers return
 * whether they navigated away.
 */
package com.talbevan.meet;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbevan.RecyclableBitmapDrawable;
import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.ErrorCode;
import com.talbevan.meet.model.Photo;
import com.talbevan.meet.model.UserProfile;
import com.talbevan.widget.RoundedImageView;

import org.json.JSONObject;

public final class AppNavigator {
	/**
	 * Finds the child by id under parent, sets its text and forces it visible; a missing id or a
	 * view that is not a TextView makes the cast or the call fail.
	 */
	public static TextView setTextViewVisible(View parent, int textViewId, String text) {
		TextView textView = (TextView) parent.findViewById(textViewId);
		textView.setText(text);
		textView.setVisibility(View.VISIBLE);
		return textView;
	}

	private static void startActivity(Context context, Class<?> cls) {
		Intent intent = new Intent(context, cls);
		context.startActivity(intent);
	}
	
	/**
	 * The progress bar that loadImage or loadImageFromView stored under R.id.wait_tag is hidden
	 * and the tag cleared first, even when drawable is null, so a failed load still stops the
	 * spinner.
	 */
	public static void setDrawable(View view, RecyclableBitmapDrawable drawable) {
		Object viewTag = view.getTag(R.id.wait_tag);
		if (viewTag instanceof ProgressBar) {
			((ProgressBar) viewTag).setVisibility(View.INVISIBLE);
			view.setTag(R.id.wait_tag, null);
		}
		// An ImageView takes the drawable as its content and other views take it as their
		// background, while a view that is a RoundedImageView but not an ImageView only gets its
		// border enabled.
		if (drawable != null) {
			if (view instanceof ImageView) {
				((ImageView) view).setImageDrawable(drawable);
			} else if (view instanceof RoundedImageView) {
				((RoundedImageView) view).setBorderEnabled(true);
			} else {
				view.setBackgroundDrawable(drawable);
			}
		}
	}
	
	/**
	 * The bar is shown and stored on container before the load starts so setDrawable can find it
	 * later; a null or empty url skips the load, hides the bar and leaves whatever placeholder the
	 * view already shows.
	 */
	public static void loadImage(View container, ProgressBar progressBar, String url) {
		if (url != null && url.length() > 0) {
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
				container.setTag(R.id.wait_tag, progressBar);
			}
			MeetApp.getImageCache().load(url, container);
		} else {
			if (progressBar != null) {
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Same load with no progress bar; a null or empty url does nothing.
	 */
	public static void loadImageUrl(View imageView, String url) {
		if (url != null && url.length() > 0) {
			MeetApp.getImageCache().load(url, imageView);
		}
	}
	
	/**
	 * Like loadImage, but the bar is looked up as R.id.wait under parent, so every layout passed
	 * here must contain that id or setVisibility throws.
	 */
	public static void loadImageFromView(View imageView, View parent, String url) {
		if (url != null && url.length() > 0) {
			ProgressBar progressBar = (ProgressBar) parent.findViewById(R.id.wait);
			progressBar.setVisibility(View.VISIBLE);
			imageView.setTag(R.id.wait_tag, progressBar);
			MeetApp.getImageCache().load(url, imageView);
		} else {
			ProgressBar progressBar = (ProgressBar) parent.findViewById(R.id.wait);
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Detaching the background's callback stops the drawable from referencing the view, and
	 * clearing the animation drops the running one.
	 */
	public static void recycleView(View view) {
		if (view != null) {
			Drawable drawable = view.getBackground();
			if (drawable != null) {
				drawable.setCallback(null);
			}
			
			view.clearAnimation();
			
			// ImageViews drop their content drawable. Other ViewGroups recurse into each child and
			// then remove them all. AdapterViews are skipped because they do not support
			// removeAllViews.
			if (view instanceof ImageView) {
				((ImageView) view).setImageDrawable(null);
			} else if (!(view instanceof AdapterView) && view instanceof ViewGroup) {
				ViewGroup parent = (ViewGroup) view;
				for (int i = 0; i < parent.getChildCount(); i++) {
					View child = parent.getChildAt(i);
					recycleView(child);
				}
				// Children are removed only after the loop, since removing them inside it would
				// shift the indices and skip every other child.
				parent.removeAllViews();
			}
		}
	}

	public static void hideKeyboard(EditText editText) {
		// Hides the soft keyboard for the window the edit text is attached to; flag 0 adds no
		// extra conditions.
		InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
	/**
	 * Alpha runs from 0 (transparent) to 255 (opaque). Each compound drawable is mutated first so
	 * the change does not spread to other views sharing its state, and the text colours get the
	 * same alpha.
	 */
	private static void setButtonAlpha(Button button, int alpha) {
		Drawable drawables[] = button.getCompoundDrawables();
		if (drawables != null) {
			for (Drawable drawable : drawables) {
				if (drawable != null) {
					drawable.mutate().setAlpha(alpha);
				}
			}
		}
		ColorStateList colors = button.getTextColors();
		button.setTextColor(colors.withAlpha(alpha));
	}
	
	/**
	 * The badge is capped at "99+": 150 shows "99+" and 7 shows "7". A count of zero leaves the
	 * badge as it is and fades the button to 128. Exactly 1 sets the button to full alpha 255, and
	 * counts from 2 to 99 leave its alpha untouched.
	 */
	public static void showPhotoCount(View parent, UserProfile user, Button photos) {
		final int num = user.getPhotoCount();
		if (num > 99) {
			setTextViewVisible(parent, R.id.num_photos, "99+");
		} else if (num > 0) {
			setTextViewVisible(parent, R.id.num_photos, Integer.toString(num));
		} else {
			setButtonAlpha(photos, 128);
		}
		if (num == 1) {
			setButtonAlpha(photos, 255);
		}
	}
	
	/**
	 * Same rules as showPhotoCount, applied to the gift count, badge and button.
	 */
	public static void showGiftCount(View parent, UserProfile user, Button gifts) {
		final int num = user.getGiftsCount();
		if (num > 99) {
			setTextViewVisible(parent, R.id.num_gifts, "99+");
		} else if (num > 0) {
			setTextViewVisible(parent, R.id.num_gifts, Integer.toString(num));
		} else {
			setButtonAlpha(gifts, 128);
		}
		if (num == 1) {
			setButtonAlpha(gifts, 255);
		}
	}
	
	/**
	 * Each login call builds a fresh LoginManager that carries the three flags.
	 */
	public static void loginWithFacebook(MeetActivity context, boolean reportResults, boolean navigateOnLogin, boolean reloginOnError) {
		LoginManager loginManager = new LoginManager(context, reportResults, navigateOnLogin, reloginOnError);
		loginManager.startFacebookLogin(MeetApp.getFacebook());
	}
	
	public static void login(MeetActivity context, String email, String pass, boolean reportResults, boolean navigateOnLogin, boolean reloginOnError) {
		LoginManager loginManager = new LoginManager(context, reportResults, navigateOnLogin, reloginOnError);
		loginManager.login(email, pass);
	}
	
	/**
	 * Opens the money screen only when neededPoints exceeds the balance held by MeetApp; an equal
	 * balance is enough, so needing 50 while holding 50 returns false and stays on the current
	 * screen.
	 */
	public static boolean openMoneyIfShort(Context context, int neededPoints) {
		int points = MeetApp.getInstance().getPoints();
		boolean pointsShort = neededPoints > points;
		if (pointsShort) {
			Intent intent = new Intent(context, Money.class);
			context.startActivity(intent);
		}
		return pointsShort;
	}
	
	/**
	 * Only CAPTCHA_NEED with a non-null captchaUrl in the raw JSON starts the captcha screen,
	 * passing the url as the "captchaUrl" extra. Any other code, or that code without the field,
	 * returns false.
	 */
	public static boolean startCaptchaIfNeeded(Context context, ApiResponse response) {
		ErrorCode errorCode = ErrorCode.fromCode(response.getCode());
		boolean needCaptcha = false;
		if (errorCode == ErrorCode.CAPTCHA_NEED) {
			JSONObject json = response.getRawJson();
			if (!json.isNull("captchaUrl")) {
				needCaptcha = true;
				String captchaUrl = json.optString("captchaUrl");
				Intent intent = new Intent(context, Captcha.class);
				intent.putExtra("captchaUrl", captchaUrl);
				context.startActivity(intent);
			}
		}
		return needCaptcha;
	}
	
	public static void openMain(Context context) {
		startActivity(context, Main.class);
	}
	
	/**
	 * Marks the search as changed in MeetApp, then passes the settings as "search_params".
	 * CLEAR_TOP finishes any activities above an existing Flirts in the back stack. When called
	 * from Logo, a fade replaces the default transition.
	 */
	public static void openFlirts(Context context, SearchSettings searchSettings) {
		MeetApp.getInstance().setSearchChanged(true);
		Intent intent = new Intent(context, Flirts.class);
		intent.putExtra("search_params", searchSettings);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
		if (context instanceof Logo) {
			((Logo) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	public static void openSelectLocation(Context context) {
		startActivity(context, SelectLocation.class);
	}
	
	public static void openSearch(Context context) {
		startActivity(context, Search.class);
	}
	
	public static void openChats(Context context) {
		startActivity(context, Chats.class);
	}
	
	public static void openMoney(Context context) {
		startActivity(context, Money.class);
	}

	/**
	 * Does nothing until MeetApp holds prices; the promo type travels as its id under "type".
	 */
	public static void openPayments(Context context, PromoType type) {
		if (MeetApp.getInstance().getPrices() != null) {
			Intent intent = new Intent(context, Payments.class);
			intent.putExtra("type", type.getId());
			context.startActivity(intent);
		}
	}
	
	/**
	 * The photo reaches the next screen through MeetApp's contact photo, so the setter has to run
	 * before the activity starts.
	 */
	public static void openPrivatePhoto(Context context, Photo photo) {
		MeetApp.getInstance().setContactPhoto(photo);
		startActivity(context, PrivatePhoto.class);
	}

	public static void openPhotoFull(Context context, Photo photo) {
		MeetApp.getInstance().setContactPhoto(photo);
		startActivity(context, PhotoFull.class);
	}

	public static void openLogin(Context context) {
		startActivity(context, Login.class);
	}

	/**
	 * The logout flag rides as an extra, and there is the same fade from Logo as in openFlirts.
	 */
	public static void openLogReg(Context context, boolean logout) {
		Intent intent = new Intent(context, LogReg.class);
		intent.putExtra("logout", logout);
		context.startActivity(intent);
		if (context instanceof Logo) {
			((Logo) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}
	
	public static void openRegistration(Context context) {
		startActivity(context, Registration.class);
	}
	
	public static void openRegistrationMain(Context context) {
		startActivity(context, RegistrationMain.class);
	}

	public static void openInviteFriendsList(Context context) {
		startActivity(context, InviteFriendsList.class);
	}
	
	public static void openInviteFriends(Context context) {
		startActivity(context, InviteFriends.class);
	}
	
	/**
	 * Passes the maintenance message as a string resource id for the screen to resolve.
	 */
	public static void openMaintenance(Context context) {
		Intent intent = new Intent(context, Maintenance.class);
		intent.putExtra("msgResId", R.string.under_maintenance);
		context.startActivity(intent);
	}
	
	public static void openNotifications(Context context) {
		Intent intent = new Intent(context, Notifications.class);
		context.startActivity(intent);
	}
	
	/**
	 * Points the shared contact at the logged-in user before Profile starts.
	 */
	public static void openProfile(Context context) {
		MeetApp app = MeetApp.getInstance();
		app.setContact(app.getCurrentUser());
		startActivity(context, Profile.class);
	}

	public static void openEdit(Context context, boolean finish) {
		Intent intent = new Intent(context, Edit.class);
		intent.putExtra("finish", finish);
		context.startActivity(intent);
	}
	
	/**
	 * Profiles are compared by user id: a match goes to openProfile instead. With no logged-in
	 * user, every profile counts as someone else's.
	 */
	public static void openUserProfile(Context context, UserProfile user) {
		UserProfile loggedInUser = MeetApp.getInstance().getCurrentUser();
		boolean isOwnProfile = loggedInUser != null && loggedInUser.getUserId() == user.getUserId();
		if (isOwnProfile) {
			openProfile(context);
		} else {
			MeetApp.getInstance().setContact(user);
			// Fully qualified because the activity shares its simple name with the imported model
			// UserProfile.
			startActivity(context, com.talbevan.meet.UserProfile.class);
		}
	}

	/**
	 * Chat, gift and gallery screens read their user from MeetApp's contact, which is set just
	 * before each start.
	 */
	public static void openChat(Context context, UserProfile user) {
		MeetApp.getInstance().setContact(user);
		startActivity(context, Chat.class);
	}
	
	public static void openViewGifts(Context context, UserProfile user) {
		MeetApp.getInstance().setContact(user);
		Intent intent = new Intent(context, ViewGifts.class);
		context.startActivity(intent);
	}
	
	public static void openGiveGift(Context context, UserProfile user) {
		MeetApp.getInstance().setContact(user);
		startActivity(context, GiveGift.class);
	}
	
	public static void openPhotoGallery(Context context, UserProfile user) {
		MeetApp.getInstance().setContact(user);
		startActivity(context, PhotoGallery.class);
	}
	
	/**
	 * Depends on loaded prices, like openPayments.
	 */
	public static void openWinkBomb(Context context) {
		if (MeetApp.getInstance().getPrices() != null) {
			startActivity(context, WinkBomb.class);
		}
	}
	
	public static void openFavorites(Context context) {
		startActivity(context, Favorites.class);
	}
	
	public static void openFlirtsList(Context context) {
		// Builds search settings on the app instance and loads them before handing them to
		// openFlirts.
		SearchSettings params = new SearchSettings(MeetApp.getInstance());
		params.load();
		openFlirts(context, params);
	}

	public static void openWhoFavouriteMe(Context context) {
		startActivity(context, WhoFavouriteMe.class);
	}
	
	public static void openGuests(Context context) {
		startActivity(context, Guests.class);
	}
	
	public static void openLookAtMe(Context context) {
		startActivity(context, LookAtMe.class);
	}
	
	public static void openFlirtBuzz(Context context) {
		startActivity(context, FlirtBuzz.class);
	}

	public static void openOfferWall(Context context) {
		startActivity(context, FlurryOfferWall.class);
	}

	public static void openRestorePassword(Context context) {
		startActivity(context, RestorePassword.class);
	}
}
