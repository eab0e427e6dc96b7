/*
 * Runs the whole path once as a readable trace: Android starts AdWhirlActivity, then Unity-side
 * calls start a Flurry session, log an event, set up Chartboost, show an interstitial, and open
 * and close a web page. Each posted call is followed by idling the main looper so its effect lands
 * before the next step.
 */
package com.vellevel.roblade;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.vellevel.kwgameboxunity.KWGameBoxUnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android launches AdWhirlActivity and a Unity script calls the plug-in's entry points.
 * Not part of the test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void run() {
		// Sending Robolectric's captured log to standard output makes each FlurryAgent and
		// ChartBoost line print alongside the println trace.
		ShadowLog.stream = System.out;
		ActivityController<AdWhirlActivity> controller = Robolectric.buildActivity(AdWhirlActivity.class).setup();
		AdWhirlActivity activity = controller.get();
		System.out.println("launched " + activity.getClass().getName());

		KWGameBoxUnityActivity.startFlurrySession("FLURRY_API_KEY");
		shadowOf(Looper.getMainLooper()).idle();
		KWGameBoxUnityActivity.flurryLogEventWithParams("level_start", "##level##3##mode##hard##");
		KWGameBoxUnityActivity.chartBoostInit("CHARTBOOST_APP_ID", "CHARTBOOST_APP_SIGNATURE");
		shadowOf(Looper.getMainLooper()).idle();
		KWGameBoxUnityActivity.chartBooostShowInterstitial("level_start");

		KWGameBoxUnityActivity.webViewOpenURL("https://example.com/", 960);
		shadowOf(Looper.getMainLooper()).idle();
		// Child 1 of the content view is the overlay root that holds the open page.
		ViewGroup overlay = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
		System.out.println("web page open: " + (overlay.getChildCount() == 1)
				+ ", toolbar height " + ((ViewGroup) overlay.getChildAt(0)).getChildAt(0).getHeight());
		activity.findViewById(1000).performClick();
		// Close empties the overlay root, so this prints false.
		System.out.println("web page open after Close: " + (overlay.getChildCount() == 1));

		// Stopping the activity also logs a Flurry session end.
		controller.pause().stop();
		System.out.println("activity stopped");
	}
}
