/*
 * Checks that a launch with no remembered login goes from the splash to the login screen, and that
 * the login screen shows the title 登录. The sleep and the 2-second main-looper idle let the
 * splash's delayed work run before the test polls for it to finish.
 */
package com.ny33333.sdprice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class SplashTest extends AppTestBase {

	@Test
	public void withoutRememberedLoginSplashOpensLoginWithItsTitle() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> splash.isFinishing());
		assertEquals(LoginActivity.class.getName(), next(splash).getComponent().getClassName());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("登录", ((TextView) login.findViewById(R.id.top_menu_title)).getText().toString());
	}
}
