// Stand-in for Crashlytics: crash reports go nowhere here.
package com.crashlytics.android;

public class Crashlytics {
}
