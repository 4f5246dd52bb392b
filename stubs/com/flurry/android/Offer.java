// Stand-in for the Flurry SDK's Offer.
package com.flurry.android;

public interface Offer {
    long getId();

    String getName();

    AdImage getImage();

    /** The points the offer gives. */
    int getPrice();
}
