/*
 * Covers what reaches the app from outside its screens: push broadcasts (a news notice saved for
 * the next launch, and client-id reporting), the boot broadcast, the offline data and image
 * packages fetched by UpdateListener, and the side menu fragment. Push messages are sent as
 * broadcasts with the receiver's action, and the main looper is then idled so that the receiver
 * has run before the asserts. The launch helper runs SplashActivity to its end and reports which
 * screen it started and with which newsId.
 */
package com.ny33333.sdprice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.ny33333.sdprice.adapter.AsyncImageLoader;
import com.ny33333.sdprice.common.Common;
import com.ny33333.sdprice.common.UpdateListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushUpdateMenuTest extends AppTestBase {

	/**
	 * The action extra inside the broadcast picks the message kind: 10001 carries a payload, 10002
	 * a client id.
	 */
	private static final String PUSH_ACTION = "com.igexin.sdk.action.YOUR_PUSH_APP_ID";

	/**
	 * The app's own preferences file, named by Common.getSharedPreferencesFile, which holds the
	 * push state.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Common.getSharedPreferencesFile(), Context.MODE_PRIVATE);
	}

	/**
	 * Broadcasts with the push action and drains the main looper, so the receiver has run by the
	 * time this returns.
	 */
	private static void push(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent.setAction(PUSH_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The sleep lets the splash's background work start, idleFor runs main-looper tasks posted up
	 * to 2 seconds ahead, and waitFor covers the rest; the result joins the started class and its
	 * newsId, null when there is none.
	 */
	private static String launch() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> splash.isFinishing());
		Intent next = next(splash);
		return next.getComponent().getClassName() + " " + next.getStringExtra("newsId");
	}

	@Test
	public void pushedNewsNoticeOpensThatNewsOnceAtLaunch() throws Exception {
		// A payload that is not JSON is dropped without storing a notice.
		push(new Intent().putExtra("action", 10001).putExtra("payload", "not json".getBytes()));
		assertFalse(prefs().contains("notify_module"));

		push(new Intent().putExtra("action", 10001).putExtra("payload", "{\"m\":\"News\",\"id\":\"3\"}".getBytes()));
		// The first launch consumes the stored notice and opens news 3; the next launch falls back
		// to the login screen.
		assertEquals(NewsShowActivity.class.getName() + " 3", launch());
		assertEquals(LoginActivity.class.getName() + " null", launch());
	}

	@Test
	public void clientIdIsReportedOnceAndUpdatedWhenItChanges() throws Exception {
		// The first client id is reported to the server, and pushLogin is set.
		push(new Intent().putExtra("action", 10002).putExtra("clientid", "cid-1"));
		waitFor(() -> prefs().getBoolean("pushLogin", false));
		assertTrue(server.pushClients.containsValue("cid-1"));

		server.pushClients.clear();
		// Sending the same id again reports nothing.
		push(new Intent().putExtra("action", 10002).putExtra("clientid", "cid-1"));
		Thread.sleep(300);
		assertTrue(server.pushClients.isEmpty());

		// Server entries are keyed by the device IMEI, so a changed id replaces the one stored for
		// this device instead of adding a second entry.
		server.pushClients.put(Common.getIMEI(RuntimeEnvironment.getApplication()), "cid-1");
		push(new Intent().putExtra("action", 10002).putExtra("clientid", "cid-2"));
		waitFor(() -> prefs().getString("clientId", "").equals("cid-2"));
		assertTrue(server.pushClients.containsValue("cid-2") && server.pushClients.size() == 1);
	}

	@Test
	public void bootBroadcastIsAcceptedAndIgnored() {
		Application app = RuntimeEnvironment.getApplication();
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// The boot broadcast has a receiver, yet it starts no activity.
		assertTrue(shadowOf(app).hasReceiverForIntent(boot));
		app.sendBroadcast(boot);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void offlinePackagesAreDownloadedAndMovedIntoPlace() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SharedPreferences config = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Collects every URL looked up from the main thread; the wrapper passes each lookup on to
		// the default selector, so routing stays unchanged.
		List<URI> mainThreadRequests = new CopyOnWriteArrayList<URI>(); // a device's screen would freeze
		ProxySelector proxies = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				if (Looper.getMainLooper().isCurrentThread()) mainThreadRequests.add(uri);
				return proxies.select(uri);
			}
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				proxies.connectFailed(uri, address, e);
			}
		});
		// The first click fetches the data package: business.db3 lands at the app's database path,
		// and dataLastUpdateTime takes the server's value.
		new UpdateListener(activity).onClick();
		File db = activity.getDatabasePath("business.db3");
		waitFor(() -> config.getInt("dataLastUpdateTime", 0) > 0);
		// The default selector is restored before the asserts, so a failing assert below leaves
		// the default in place.
		ProxySelector.setDefault(proxies);
		assertEquals(List.of(), mainThreadRequests);
		assertEquals(server.dataLastUpdateTime, config.getInt("dataLastUpdateTime", 0));
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/business.db3")), Files.readAllBytes(db.toPath()));

		// With the data current, the second click fetches the image package: image.zip is unpacked
		// under sdprice/image and then deleted, and the !640 file is what the loader serves once
		// the server is gone.
		new UpdateListener(activity).onClick();
		waitFor(() -> config.getInt("imgLastUpdateTime", 0) > 0);
		assertEquals(server.imgLastUpdateTime, config.getInt("imgLastUpdateTime", 0));
		waitFor(() -> !new File(Common.getsdCardPath("/sdprice/"), "image.zip").exists());
		assertFalse(new File(Common.getsdCardPath("/sdprice/"), "image.zip").exists());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/photo.png")),
				Files.readAllBytes(new File(Common.getsdCardPath("/sdprice/image/"), "!640/photo.png").toPath()));
		server.stop();
		assertNotNull(AsyncImageLoader.loadImageFromUrl(activity, "news/photo.png!640"));
	}

	@Test
	public void offlinePackageThatCannotBeStoredClosesItsDialog() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED); // and too little room on the phone
		// StatFs for the data directory reports 1 free block out of 100, so the phone has no room
		// either.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 1, 1);
		new UpdateListener(activity).onClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("手机存储空间不足,无法完成同步", ShadowToast.getTextOfLatestToast());
		// The pause and the idle let the dialog's dismissal run before the check that it closed.
		Thread.sleep(500);
		waitFor(() -> true);
		assertFalse(dialog.isShowing());
		assertFalse(activity.getDatabasePath("business.db3").exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a card whose target can't be written
		// A directory where business.db3 would be written makes the final move fail, and the
		// dialog must still close.
		new File(Common.getsdCardPath("/sdprice/"), "business.db3").mkdirs();
		new UpdateListener(activity).onClick();
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		waitFor(() -> !failed.isShowing());
		assertFalse(failed.isShowing());
	}

	@Test
	public void sideMenuRowsOpenTheirScreens() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		SampleListFragment menu = new SampleListFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, menu).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		ListView list = menu.getListView();
		// Seven rows: the first six open the same screens as the index tiles, and the seventh
		// starts nothing.
		assertEquals(7, list.getAdapter().getCount());
		Class<?>[] screens = { ProductListActivity.class, PhotoActivity.class, NewsListActivity.class,
				FeedbackActivity.class, PhoneActivity.class, UcenterActivity.class };
		for (int i = 0; i < screens.length; i++) {
			list.performItemClick(null, i, i);
			assertEquals(screens[i].getName(), next(host).getComponent().getClassName());
		}
		list.performItemClick(null, 6, 6);
		assertNull(next(host));
	}
}
