// Stand-in for Flurry's analytics SDK, which a Unity project gets from Flurry: the service is not
// rebuilt here. Each call writes what it was handed to Android's log and sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "onStartSession " + context.getClass().getName() + " key=" + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession " + context.getClass().getName());
	}

	public static void logEvent(String eventName) {
		Log.i(TAG, "logEvent " + eventName);
	}

	public static void logEvent(String eventName, Map<String, String> params) {
		Log.i(TAG, "logEvent " + eventName + " params=" + params);
	}

	public static void logEvent(String eventName, boolean timed) {
		Log.i(TAG, "logEvent " + eventName + " timed=" + timed);
	}

	public static void logEvent(String eventName, Map<String, String> params, boolean timed) {
		Log.i(TAG, "logEvent " + eventName + " params=" + params + " timed=" + timed);
	}

	public static void endTimedEvent(String eventName) {
		Log.i(TAG, "endTimedEvent " + eventName);
	}
}
