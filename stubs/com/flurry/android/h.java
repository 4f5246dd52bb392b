// Stand-in for the Flurry SDK's Offer.
package com.flurry.android;

public interface h {
    long a();

    String b();

    a c();
}
