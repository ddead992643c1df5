/*
 * All three hooks return immediately.
 */
package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics SDK, which no registry here serves: it records nothing.
 */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onError(Context context) {
	}
}
