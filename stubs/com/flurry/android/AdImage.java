// Stand-in for the Flurry SDK's AdImage.
package com.flurry.android;

public interface AdImage {
    byte[] getImageData();
}
