// Stand-in for the Facebook Android SDK's FacebookError.
package com.a.a;

public class e extends RuntimeException {
}
