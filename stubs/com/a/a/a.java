// Stand-in for the Facebook Android SDK's DialogError.
package com.a.a;

public class a extends Throwable {
}
