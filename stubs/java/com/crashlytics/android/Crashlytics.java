// Stand-in for the Crashlytics crash-reporting kit: not the real library. It reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
