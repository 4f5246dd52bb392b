// Stand-in for the Flurry SDK's Offer.
package com.flurry.android;

public interface h {
    long a();

    String b();

    a c();

    /** The points the offer gives. */
    int d();
}
