/*
 * Maps genders between fixed numeric codes, caller-supplied codes and string keys, and supplies
 * display names and default avatars. All three lookups return null for unknown input. The avatar
 * drawables are cached on the shared enum constants, so loadAvatars must run before
 * applySmallAvatar or applyBigAvatar; until then those methods set a null drawable.
 */
package com.talbevan.meet.model;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.talbevan.meet.R;

public enum Gender {
	WOMAN(0, "female", R.string.woman, R.drawable.avatar_woman, R.drawable.avatar_woman_big),
	MAN(1, "male", R.string.man, R.drawable.avatar_man, R.drawable.avatar_man_big),
	/**
	 * No constant uses code 2; BOTH takes code 3 and reuses the woman avatars.
	 */
	BOTH(3, "both", R.string.both, R.drawable.avatar_woman, R.drawable.avatar_woman_big);

	private final int value;
	private final int nameRes;
	private final int smallIconRes;
	private final int bigIconRes;
	private final String key;

	private Drawable smallAvatar;
	private Drawable bigAvatar;

	private Gender(int value, String key, int nameRes, int smallIconRes, int bigIconRes) {
		this.value = value;
		this.key = key;
		this.nameRes = nameRes;
		this.smallIconRes = smallIconRes;
		this.bigIconRes = bigIconRes;
	}

	public static Gender fromValue(int value) {
		switch (value) {
			case 0: return WOMAN;
			case 1: return MAN;
			case 3: return BOTH;
		}

		return null;
	}

	/**
	 * Checks man first, then woman, then both, so when caller codes coincide the earlier match
	 * wins; for example, fromCodes(5, 5, 6, 5) returns MAN.
	 */
	public static Gender fromCodes(int code, int man, int woman, int both) {
		return code == man ? MAN
				: (code == woman ? WOMAN
				: (code == both ? BOTH : null));
	}

	/**
	 * Matching ignores case, so "Male" and "MALE" both give MAN.
	 */
	public static Gender fromKey(String key) {
		return "female".equalsIgnoreCase(key) ? WOMAN
				: ("male".equalsIgnoreCase(key) ? MAN
				: ("both".equalsIgnoreCase(key) ? BOTH : null));
	}

	public static void loadAvatars(Resources res) {
		for (Gender g : values()) {
			g.smallAvatar = res.getDrawable(g.smallIconRes);
			g.bigAvatar = res.getDrawable(g.bigIconRes);
		}
	}

	public final String getKey() {
		return key;
	}

	public final int getValue() {
		return value;
	}

	public final String getName(Resources res) {
		return res.getString(nameRes);
	}

	public final void applySmallAvatar(ImageView iv) {
		iv.setImageDrawable(smallAvatar);
	}

	public final void applyBigAvatar(ImageView iv) {
		iv.setImageDrawable(bigAvatar);
	}
}
