// Stand-in for the Flurry SDK's CallbackEvent.
package com.flurry.android;

public interface CallbackEvent {
    int getType();
}
