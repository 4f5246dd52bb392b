// Stand-in for the Facebook Android SDK's Facebook.DialogListener.
package com.a.a;

import android.os.Bundle;

public interface d {
    void a();

    void a(Bundle values);

    void a(a error);

    void a(e error);
}
