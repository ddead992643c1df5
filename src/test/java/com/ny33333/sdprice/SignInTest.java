/*
 * Covers signing in and what depends on it: the remembered login the splash uses at launch, the
 * login screen's field and server checks, the index tiles, logout, back-to-exit, the user centre
 * and the password change. Session keeps the signed-in user in static state, so tests set it to
 * null to act as a fresh process before launching the splash again. The server's users map holds
 * passwords and login counts, which the tests read to confirm what actually reached it.
 */
package com.ny33333.sdprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.ny33333.sdprice.common.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class SignInTest extends AppTestBase {

	/**
	 * Runs the splash to its finish and returns the class it started; the sleep and the 2-second
	 * idle give its background check and delayed tasks time to run.
	 */
	private static String launch() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> splash.isFinishing());
		return next(splash).getComponent().getClassName();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Common.getSharedPreferencesFile(), Context.MODE_PRIVATE);
	}

	@Test
	public void rememberedLoginSignsInAtLaunchAndOpensIndex() throws Exception {
		// Signing in with remember set stores the credentials for the next launch.
		LoginActivity login = signIn("zhangsan", "123456", true);
		assertEquals(IndexActivity.class.getName(), next(login).getComponent().getClassName());
		assertEquals("大良监测点", Session.getUserInfo().getCpName());

		Session.setUserInfo(null);
		// With no session, the launch signs in from the stored credentials, and the server's count
		// of 2 confirms a second real login.
		assertEquals(IndexActivity.class.getName(), launch());
		assertEquals("zhangsan", Session.getUserInfo().getAccount());
		assertEquals(2, server.users.get("zhangsan").get("loginCount"));
	}

	@Test
	public void wrongRememberedLoginOpensLogin() throws Exception {
		signIn("zhangsan", "123456", true);
		// Changing the password on the server makes the remembered credentials fail, so the launch
		// opens login and leaves no session.
		server.users.get("zhangsan").put("password", "changed");
		Session.setUserInfo(null);
		assertEquals(LoginActivity.class.getName(), launch());
		assertNull(Session.getUserInfo());
	}

	@Test
	public void loginRefusesEmptyFieldsWrongPasswordAndNoNetwork() {
		// A blank username is refused just like an empty one.
		signIn(" ", "123456", false);
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
		signIn("zhangsan", "", false);
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());

		LoginActivity login = signIn("zhangsan", "wrong", false);
		assertEquals("用户名或密码错误", dialogMessage());
		assertNull(next(login));
		assertNull(Session.getUserInfo());

		// With the server down the network still counts as active, so the request is tried and its
		// failure is shown in a dialog.
		server.stop();
		signIn("zhangsan", "123456", false);
		assertEquals(login.getString(R.string.network_error), dialogMessage());

		// With no active network, the check stops before any request and shows a toast instead.
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		login = signIn("zhangsan", "123456", false);
		assertEquals(login.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertNull(next(login));
	}

	@Test
	public void indexTilesOpenTheirScreens() {
		signIn("zhangsan", "123456", false);
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		// tiles[i] must open screens[i], so the two arrays have to stay in the same order.
		int[] tiles = { R.id.entering, R.id.recognition, R.id.news, R.id.feedback, R.id.call, R.id.ucenter };
		Class<?>[] screens = { ProductListActivity.class, PhotoActivity.class, NewsListActivity.class,
				FeedbackActivity.class, PhoneActivity.class, UcenterActivity.class };
		for (int i = 0; i < tiles.length; i++) {
			index.findViewById(tiles[i]).performClick();
			assertEquals(screens[i].getName(), next(index).getComponent().getClassName());
		}
	}

	@Test
	public void logoutAsksThenClearsUserAndRememberedLogin() {
		signIn("zhangsan", "123456", true);
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		index.findViewById(R.id.logout).performClick();
		// In this dialog the positive button cancels and the negative one logs out.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Session.getUserInfo() != null && !index.isFinishing());

		index.findViewById(R.id.logout).performClick();
		press(DialogInterface.BUTTON_NEGATIVE);
		assertNull(Session.getUserInfo());
		// Logout also removes the remembered username from preferences.
		assertFalse(prefs().contains("username"));
		assertEquals(LoginActivity.class.getName(), next(index).getComponent().getClassName());
		assertTrue(index.isFinishing());
	}

	@Test
	public void backTwiceClosesIndex() {
		signIn("zhangsan", "123456", false);
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		// Volume keys neither close the screen nor arm the exit.
		index.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		index.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(index.isFinishing());
		index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次即可退出", ShadowToast.getTextOfLatestToast());
		assertFalse(index.isFinishing());
		// A second back press after the toast finishes the screen.
		index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(index.isFinishing());
	}

	@Test
	public void ucenterShowsTheUserAndOpensChangePassword() {
		signIn("lisi", "654321", false);
		UcenterActivity ucenter = Robolectric.buildActivity(UcenterActivity.class).setup().get();
		assertEquals("登录名：lisi", ((TextView) ucenter.findViewById(R.id.account)).getText().toString());
		// The phone view shows the user's monitoring point.
		assertEquals("负责监测点：容桂监测点", ((TextView) ucenter.findViewById(R.id.phone)).getText().toString());
		assertEquals("登陆次数：1", ((TextView) ucenter.findViewById(R.id.loginCount)).getText().toString());
		ucenter.findViewById(R.id.changePwd).performClick();
		assertEquals(ChangePwdActivity.class.getName(), next(ucenter).getComponent().getClassName());
	}

	/**
	 * Opens a fresh password screen, fills the three fields and submits.
	 */
	private static ChangePwdActivity changePwd(String old, String pwd, String rePwd) {
		ChangePwdActivity screen = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
		type(screen, R.id.oldPassword, old);
		type(screen, R.id.password, pwd);
		type(screen, R.id.rePassword, rePwd);
		screen.findViewById(R.id.submit).performClick();
		return screen;
	}

	@Test
	public void changePasswordRefusesEmptyAndDifferingFields() {
		signIn("zhangsan", "123456", false);
		changePwd("", "a", "a");
		assertEquals("旧密码不能为空", ShadowToast.getTextOfLatestToast());
		// A blank new password counts as empty.
		changePwd("123456", " ", "a");
		assertEquals("新密码不能为空", ShadowToast.getTextOfLatestToast());
		changePwd("123456", "a", "");
		assertEquals("确认密码不能为空", ShadowToast.getTextOfLatestToast());
		changePwd("123456", "abc", "abd");
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		// None of the refused attempts reached the server.
		assertEquals("123456", server.users.get("zhangsan").get("password"));
	}

	@Test
	public void changePasswordTakesTheServersVerdict() throws Exception {
		signIn("zhangsan", "123456", false);
		changePwd("bad", "newpass", "newpass");
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // the request runs off the main thread
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("旧密码错误", dialogMessage());

		ChangePwdActivity screen = changePwd("123456", "newpass", "newpass");
		// Waits until the new verdict has replaced the previous dialog's message.
		waitFor(() -> !dialogMessage().equals("旧密码错误"));
		assertEquals("密码修改成功", dialogMessage());
		// The negative button on the success dialog closes the screen.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(screen.isFinishing());

		// The old password no longer works, and the new one opens the index.
		signIn("zhangsan", "123456", false);
		assertEquals("用户名或密码错误", dialogMessage());
		assertEquals(IndexActivity.class.getName(), next(signIn("zhangsan", "newpass", false)).getComponent().getClassName());
	}
}
