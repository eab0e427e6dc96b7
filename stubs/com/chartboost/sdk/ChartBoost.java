// Stand-in for Chartboost's ad SDK, which a Unity project gets from Chartboost: the ad service is not
// rebuilt here. Each call writes what it was handed to Android's log and shows no ad.
package com.chartboost.sdk;

import android.content.Context;
import android.util.Log;

public final class ChartBoost {
	private static final String TAG = "ChartBoost";
	private static ChartBoost shared;

	public static ChartBoost getSharedChartBoost(Context context) {
		if (shared == null)
			shared = new ChartBoost();
		Log.i(TAG, "getSharedChartBoost " + context.getClass().getName());
		return shared;
	}

	public void setAppId(String appId) {
		Log.i(TAG, "setAppId " + appId);
	}

	public void setAppSignature(String appSignature) {
		Log.i(TAG, "setAppSignature " + appSignature);
	}

	public void install() {
		Log.i(TAG, "install");
	}

	public void showInterstitial() {
		Log.i(TAG, "showInterstitial");
	}

	public void showInterstitial(String location) {
		Log.i(TAG, "showInterstitial " + location);
	}

	public void cacheInterstitial() {
		Log.i(TAG, "cacheInterstitial");
	}

	public void cacheInterstitial(String location) {
		Log.i(TAG, "cacheInterstitial " + location);
	}

	public void showMoreApps() {
		Log.i(TAG, "showMoreApps");
	}

	public void cacheMoreApps() {
		Log.i(TAG, "cacheMoreApps");
	}
}
