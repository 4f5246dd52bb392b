package com.talbevan.meet;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.talbevan.meet.model.UserProfile;

public final class DeepLinkHandler {
	/**
	 * The same sixteen names that handleDeepLink dispatches.
	 */
	private static final String[] pageNames = {
		"contacts",
		"gifts",
		"money",
		"profile",
		"notifications",
		"lookatme",
		"favourites",
		"flirts",
		"inviteFriends",
		"orderViewGuests",
		"orderViewWhoFavMe",
		"userProfile",
		"downloadApps",
		"flirtbuzz",
		"facebookLike",
		"share"
	};
	
	public static boolean isDeepLink(String link) {
		boolean isDeepLink = true;
		if (link != null && link.startsWith("meet24://")) {
			final String trimmed = link.substring("meet24://".length(), link.length());
			isDeepLink = false;
			for (String pageName : pageNames) {
				if (pageName.equals(trimmed)) {
					isDeepLink = true;
					break;
				}
			}
		}
		return isDeepLink;
	}
	
	public static void handleDeepLink(MeetActivity context, String link, UserProfile user) {
		if (link != null && link.length() > 0) {
			// A name that matches no branch falls through and does nothing.
			if (link.startsWith("meet24://")) {
				String name = link.substring("meet24://".length(), link.length());
				if ("contacts".equals(name)) {
					AppNavigator.openChats(context);
				} else if ("gifts".equals(name)) {
					AppNavigator.openViewGifts(context, MeetApp.getInstance().getCurrentUser());
				} else if ("money".equals(name)) {
					AppNavigator.openMoney(context);
				} else if ("profile".equals(name)) {
					AppNavigator.openProfile(context);
				} else if ("notifications".equals(name)) {
					AppNavigator.openNotifications(context);
				} else if ("lookatme".equals(name)) {
					AppNavigator.openLookAtMe(context);
				} else if ("favourites".equals(name)) {
					AppNavigator.openFavorites(context);
				} else if ("flirts".equals(name)) {
					AppNavigator.openFlirtsList(context);
				} else if ("inviteFriends".equals(name)) {
					AppNavigator.openInviteFriendsList(context);
				} else if ("orderViewGuests".equals(name)) {
					AppNavigator.openPayments(context, PromoType.VIEW_GUESTS);
				} else if ("orderViewWhoFavMe".equals(name)) {
					AppNavigator.openPayments(context, PromoType.VIEW_FAV_ME);
				} else if ("downloadApps".equals(name)) {
					AppNavigator.openOfferWall(context);
				} else if ("userProfile".equals(name)) {
					// userProfile needs the caller's user; without one the link is ignored.
					if (user != null) {
						AppNavigator.openUserProfile(context, user);
					}
				} else if ("flirtbuzz".equals(name)) {
					AppNavigator.openFlirtBuzz(context);
				} else if ("facebookLike".equals(name)) {
					context.showLikeDialog();
				} else if ("share".equals(name)) {
					context.shareApp();
				}
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				// When no app handles the link, the exception is swallowed and nothing happens.
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException ignore) {
				}
			}
		}
	}
}
