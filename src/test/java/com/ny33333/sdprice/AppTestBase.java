/*
 * Base for the Robolectric tests: before each test it starts the stub server, routes the app's
 * plain HTTP through it as a proxy, clears the signed-in user and reports a connected Wi-Fi
 * network; after each test it stops the server. The helpers drive screens as a user would and pump
 * the main looper while the app's background work reports back.
 */
package com.ny33333.sdprice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the stand-in server for each test and points the app's .example hosts at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		// Started with port 0, and the port actually taken is read back through port().
		server = StubServer.start(0);
		// HttpURLConnection sends plain-HTTP requests through this proxy, so every request the app
		// makes, to any host, reaches the stub server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// The user is a static of Session, so it is cleared here and one test's sign-in can't
		// carry into the next.
		Session.setUserInfo(null);
		// A Wi-Fi connection as a phone reports it, with its type name.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		// Common.netwrokChecking then sees an available network, so the models send their
		// requests.
		shadowOf(connectivity()).setActiveNetworkInfo(wifi);
	}

	protected static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, as the app's threads report back. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds; running out is no failure, the caller's
		// assertions decide.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A last idle, so work posted just as the condition turned true also runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Signs in on the login screen, as a user would. */
	protected LoginActivity signIn(String account, String password, boolean remember) {
		// setup() takes the screen through create, start and resume, as a launch would.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.username, account);
		type(login, R.id.password, password);
		((android.widget.CheckBox) login.findViewById(R.id.remmber)).setChecked(remember);
		// Only starts the sign-in; it returns without waiting for the server's reply.
		login.findViewById(R.id.login).performClick();
		return login;
	}

	/** Presses a button of the dialog on screen. */
	protected static void press(int which) {
		// The idle runs what the click posted to the main thread.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	protected static Intent next(Activity activity) {
		// Robolectric hands out each started intent once, so a repeat call gives the following
		// one.
		return shadowOf(activity).getNextStartedActivity();
	}
}
