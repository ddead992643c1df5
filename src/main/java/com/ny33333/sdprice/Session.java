/*
 * Keeps process-wide state: at start it installs a default cookie store, which HttpURLConnection
 * consults, so the requests of Model and Upload carry the server's session cookie, and it holds
 * the signed-in user in a static field.
 */
package com.ny33333.sdprice;

import android.app.Application;

import com.ny33333.sdprice.bean.UserInfo;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * The application: holds the signed-in user for the process and whether the update check has run.
 */
public class Session extends Application {

	/**
	 * Static, so screens and tests reach it without the Application; null until setUserInfo is
	 * called.
	 */
	private static UserInfo userInfo;
	private int update = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		// The server knows the signed-in user by its session cookie, kept for the process.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

	public static UserInfo getUserInfo() {
		return userInfo;
	}

	public static void setUserInfo(UserInfo userInfo) {
		Session.userInfo = userInfo;
	}

	public int getUpdate() {
		return update;
	}

	public void setUpdate(int update) {
		this.update = update;
	}
}
