/*
 * Drives AdWhirlActivity under Robolectric through the static entry points of
 * KWGameBoxUnityActivity and checks the results in two places: the Android log lines that
 * FlurryAgent and ChartBoost write under their own tags, and the view tree under
 * android.R.id.content. Each test gets a freshly set-up activity from launch. Entry points that
 * post work to the activity thread need idle before their effects show, while event and ad calls
 * log at once. The helpers walk fixed child indexes into the overlay, so a change to the overlay's
 * layout order breaks them together.
 */
package com.vellevel.roblade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.vellevel.kwgameboxunity.KWGameBoxUnityActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AdWhirlActivityTest {
	private ActivityController<AdWhirlActivity> controller;
	private AdWhirlActivity activity;

	@Before
	public void launch() {
		// setup runs create, start and resume, so the content view and overlay root already exist
		// when a test begins.
		controller = Robolectric.buildActivity(AdWhirlActivity.class).setup();
		activity = controller.get();
	}

	/** Lets the activity's thread handle the messages that the entry points sent. */
	private static void idle() {
		// Runs every message queued on the main looper; a test that asserts before this sees only
		// what the calling thread did directly.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Collects just the message text of each entry logged under tag, in order, so assertions
	 * compare whole call sequences.
	 */
	private static List<String> log(String tag) {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			lines.add(item.msg);
		return lines;
	}

	private ViewGroup overlayRoot() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Child 0 is the game view and child 1 the overlay root; being drawn later, the overlay
		// sits above the game.
		return (ViewGroup) content.getChildAt(1);
	}

	private WebView openPage(String url) {
		KWGameBoxUnityActivity.webViewOpenURL(url, 960);
		idle();
		// Path into an open page: overlay root, its one overlay, then child 1 of that overlay
		// (child 0 is the toolbar), whose first child is the WebView.
		ViewGroup page = (ViewGroup) ((ViewGroup) overlayRoot().getChildAt(0)).getChildAt(1);
		return (WebView) page.getChildAt(0);
	}

	private boolean back() {
		// Only the down event's result is returned; the up event follows so the activity sees a
		// whole key press.
		boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return handled;
	}

	@Test
	public void androidLaunchesItUnderTheOverlay() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(activity.getPackageName());
		ResolveInfo launcher = activity.getPackageManager().resolveActivity(main, 0);
		assertEquals(AdWhirlActivity.class.getName(), launcher.activityInfo.name);

		ViewGroup content = activity.findViewById(android.R.id.content);
		// Exactly two children and an empty overlay root show that launching opens no page.
		assertEquals(2, content.getChildCount());
		assertTrue(content.getChildAt(0).getBackground() instanceof ColorDrawable);
		assertEquals(0, overlayRoot().getChildCount());
	}

	@Test
	public void flurrySessionStartsOnTheActivityThreadAndEnds() {
		KWGameBoxUnityActivity.startFlurrySession("KEY1");
		assertTrue(log("FlurryAgent").isEmpty());
		idle();
		// Nothing is logged until idle, so the session start is posted to the activity thread
		// rather than run by the caller.
		assertEquals(List.of("onStartSession " + AdWhirlActivity.class.getName() + " key=KEY1"), log("FlurryAgent"));

		KWGameBoxUnityActivity.endFlurrySession();
		idle();
		controller.pause().stop();
		String end = "onEndSession " + AdWhirlActivity.class.getName();
		// Index 0 holds the start line; index 1 comes from endFlurrySession and index 2 from
		// stopping the activity, so stopping ends the session a second time.
		assertEquals(List.of(end, end), log("FlurryAgent").subList(1, 3));
	}

	@Test
	public void flurryEventsReachFlurry() {
		// These calls log with no idle, so they run on the calling thread.
		KWGameBoxUnityActivity.flurryLogEvent("start");
		KWGameBoxUnityActivity.flurryLogEventWithParams("level", "##world##2##");
		KWGameBoxUnityActivity.flurryLogTimedEvent("play");
		KWGameBoxUnityActivity.flurryEndTimedEvent("play");
		KWGameBoxUnityActivity.flurryLogTimedEventWithParams("boss", "##hp##9##");
		// The closing call logs only the event name; its params string does not appear in the log.
		KWGameBoxUnityActivity.flurryEndTimedEventWithParams("boss", "##hp##0##");
		assertEquals(List.of("logEvent start", "logEvent level params={world=2}",
				"logEvent play timed=true", "endTimedEvent play",
				"logEvent boss params={hp=9} timed=true", "endTimedEvent boss"), log("FlurryAgent"));
	}

	@Test
	public void flurryParamsParseIntoPairs() {
		// Params are "##key##value##" runs: "##a##1##b##2" loses b because its value has no
		// closing "##", and an empty string gives an empty map.
		KWGameBoxUnityActivity.flurryLogEventWithParams("two", "##a##1##b##2##");
		KWGameBoxUnityActivity.flurryLogEventWithParams("none", "");
		KWGameBoxUnityActivity.flurryLogEventWithParams("cut", "##a##1##b##2");
		assertEquals(List.of("logEvent two params={a=1, b=2}", "logEvent none params={}", "logEvent cut params={a=1}"), log("FlurryAgent"));
	}

	@Test
	public void chartboostIsSetUpOnTheActivityThreadThenShowsAds() {
		KWGameBoxUnityActivity.chartBoostInit("APP", "SIG");
		assertTrue(log("ChartBoost").isEmpty());
		// The four setup lines, with the activity as context, appear only after idle; the show and
		// cache calls after it log at once.
		idle();
		KWGameBoxUnityActivity.chartBooostShowInterstitial();
		KWGameBoxUnityActivity.chartBooostShowInterstitial("menu");
		KWGameBoxUnityActivity.chartBooostCacheInterstitial();
		KWGameBoxUnityActivity.chartBooostCacheInterstitial("level");
		KWGameBoxUnityActivity.chartBoostShowMoreApps();
		KWGameBoxUnityActivity.chartBoostCacheMoreApps();
		assertEquals(List.of("getSharedChartBoost " + AdWhirlActivity.class.getName(), "setAppId APP",
				"setAppSignature SIG", "install", "showInterstitial", "showInterstitial menu",
				"cacheInterstitial", "cacheInterstitial level", "showMoreApps", "cacheMoreApps"),
				log("ChartBoost"));
	}

	@Test
	public void webPageCoversTheGameBelowAToolbar() {
		WebView web = openPage("https://example.com/");
		ViewGroup overlay = (ViewGroup) overlayRoot().getChildAt(0);
		View toolbar = overlay.getChildAt(0);
		assertEquals(0xffb5cee7, ((ColorDrawable) toolbar.getBackground()).getColor());
		// The toolbar is 100 pixels tall and the page's top margin is also 100, so the page starts
		// just below the toolbar.
		assertEquals(100, toolbar.getLayoutParams().height);
		assertEquals("Close", ((Button) activity.findViewById(1000)).getText().toString());
		assertEquals(100, ((ViewGroup.MarginLayoutParams) overlay.getChildAt(1).getLayoutParams()).topMargin);

		ShadowWebView page = shadowOf(web);
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertEquals("https://example.com/", page.getLastLoadedUrl());
		// The client loads a followed link in the same WebView rather than handing it elsewhere.
		page.getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/next");
		assertEquals("https://example.com/next", page.getLastLoadedUrl());

		// The spinner is the first child of the page container's second child, drawn above the
		// WebView.
		ProgressBar spinner = (ProgressBar) ((ViewGroup) ((ViewGroup) web.getParent()).getChildAt(1)).getChildAt(0);
		// Finishing a page hides the spinner and starting one shows it again.
		page.getWebViewClient().onPageFinished(web, "https://example.com/next");
		assertEquals(View.INVISIBLE, spinner.getVisibility());
		page.getWebViewClient().onPageStarted(web, "https://example.com/", null);
		assertEquals(View.VISIBLE, spinner.getVisibility());
	}

	@Test
	public void closeRemovesTheOverlay() {
		WebView first = openPage("https://example.com/");
		WebView second = openPage("https://example.com/other");
		// Opening a second page replaces the first, leaving a single overlay.
		assertEquals(1, overlayRoot().getChildCount());
		ProgressBar spinner = (ProgressBar) ((ViewGroup) ((ViewGroup) second.getParent()).getChildAt(1)).getChildAt(0);
		shadowOf(first).getWebViewClient().onPageFinished(first, "https://example.com/");
		// A late finish from the replaced page must not hide the new page's spinner.
		assertEquals(View.VISIBLE, spinner.getVisibility());
		activity.findViewById(1000).performClick();
		assertEquals(0, overlayRoot().getChildCount());
		// Callbacks reaching a closed page must not throw; the test ends without asserting on
		// them.
		shadowOf(second).getWebViewClient().onPageFinished(second, "https://example.com/other");
		shadowOf(second).getWebViewClient().onPageStarted(second, "https://example.com/next", null);
	}

	@Test
	public void backWalksThePageHistoryThenClosesTheOverlay() {
		WebView web = openPage("https://example.com/");
		shadowOf(web).pushEntryToHistory("https://example.com/");
		shadowOf(web).pushEntryToHistory("https://example.com/next");
		// With two history entries, the first back goes back one page and keeps the overlay.
		assertTrue(back());
		assertEquals("https://example.com/", web.getOriginalUrl());
		assertEquals(1, overlayRoot().getChildCount());
		// With no history left, back removes the overlay instead.
		assertTrue(back());
		assertEquals(0, overlayRoot().getChildCount());

		assertFalse(activity.isFinishing());
		// With no overlay open, back falls through to the default handling, which finishes the
		// activity.
		back();
		assertTrue(activity.isFinishing());
	}
}
