// Stand-in for a Google Analytics tracker: records nothing.
package com.google.android.gms.analytics;

public class Tracker {
}
