// Stand-in for MdotM's install receiver (an ad network): it posts nothing.
package com.talbevan.meet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MdotmReceiver extends BroadcastReceiver {
    String url;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
