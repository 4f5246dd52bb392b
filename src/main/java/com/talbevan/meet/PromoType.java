/*
 * Lists the paid promotion kinds. Each has a numeric id, a service name that is matched against
 * payment records, and title, icon and text resources. fromId maps ids 1 to 4 to their constants
 * and returns null for any other id, such as 0 or 5.
 */
package com.talbevan.meet;

public enum PromoType {
    VIEW_GUESTS(1, "ViewGuests", R.string.view_guests_title, R.drawable.check_out_icon, R.string.view_guests_text),
    VIEW_FAV_ME(2, "ViewWhoFavMe", R.string.view_fav_me_title, R.drawable.favourites_icon, R.string.view_fav_me_text),
    LOOK_AT_ME(3, "LookAtMe", R.string.look_at_me_title, R.drawable.look_at_me_icon, R.string.look_at_me_text),
    /**
     * This constant uses the same string resource for both title and text.
     */
    WINK_BOMB(4, "WinkBomb", R.string.wink_bomb, R.drawable.wink_bomb_icon, R.string.wink_bomb),
    ;

    private final int id;
    private final String name;
    private final int titleRes;
    private final int iconRes;
    private final int textRes;

    PromoType(int id, String name, int titleRes, int iconRes, int textRes) {
        this.id = id;
        this.name = name;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.textRes = textRes;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTextRes() {
        return textRes;
    }

    public static PromoType fromId(int id) {
        switch (id) {
            case 1:
                return VIEW_GUESTS;
            case 2:
                return VIEW_FAV_ME;
            case 3:
                return LOOK_AT_ME;
            case 4:
                return WINK_BOMB;
        }

        return null;
    }
}
