// Stand-in for the Flurry SDK's AppCircle offer wall: it has no offers.
package com.flurry.android;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class AppCircle {
    public static boolean isOfferAvailable() {
        return false;
    }

    public static List<Offer> getOffers(String hook) {
        return Collections.emptyList();
    }

    public static void acceptOffer(Context context, long offerId) {
    }

    public static void setAppCircleCallback(AppCircleCallback callback) {
    }
}
