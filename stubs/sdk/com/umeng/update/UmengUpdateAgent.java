/*
 * Both calls ignore arguments.
 */
package com.umeng.update;

import android.content.Context;

/**
 * Stand-in for the update-check SDK, which no registry here serves: it never finds a new version.
 */
public class UmengUpdateAgent {

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void update(Context context) {
	}
}
