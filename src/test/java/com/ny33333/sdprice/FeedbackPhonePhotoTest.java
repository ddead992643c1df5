/*
 * Tests the feedback, phone list and photo screens against the stub server: feedback is sent with
 * the signed-in account and blank text is refused before any request, the phone list dials its
 * numbers, and a camera photo is shown and uploaded, or skipped or refused as the camera and the
 * server answer. takePhoto registers a media-scanner provider and writes a fixture image where the
 * capture intent asks, so no camera is needed.
 */
package com.ny33333.sdprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FeedbackPhonePhotoTest extends AppTestBase {

	/**
	 * Opens a fresh feedback screen, types the text and taps submit; the request then runs while
	 * the caller waits.
	 */
	private FeedbackActivity feedback(String text) {
		FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		type(screen, R.id.message, text);
		screen.findViewById(R.id.submit).performClick();
		return screen;
	}

	@Test
	public void feedbackIsSentAndConfirmingClosesTheScreen() throws Exception {
		signIn("lisi", "654321", false);
		FeedbackActivity screen = feedback("蔬菜价格偏高");
		// The first dialog shows the submitting message; the test waits until the server's answer
		// replaces it.
		waitFor(() -> !dialogMessage().equals("数据提交中.."));
		assertEquals("感谢您的宝贵意见", dialogMessage());
		// The stub keeps each feedback it receives; both the text and the signed-in account
		// arrive.
		assertEquals("蔬菜价格偏高", server.feedback.get(0).get("content"));
		assertEquals("lisi", server.feedback.get(0).get("account"));
		// Confirming the thank-you dialog finishes the screen.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void blankFeedbackIsRefused() throws Exception {
		signIn("lisi", "654321", false);
		FeedbackActivity screen = feedback("   ");
		// Spaces alone count as empty, and the refusal dialog shows at once without any wait.
		assertEquals(screen.getString(R.string.comment_is_null), dialogMessage());
		// Gives any request that had started time to reach the stub before asserting that none
		// did.
		Thread.sleep(200);
		assertTrue(server.feedback.isEmpty());
	}

	@Test
	public void feedbackFragmentShowsTheFormAndBackClosesItsHost() {
		// A bare FragmentActivity with the header layout is the fragment's only host, so the
		// header it fills and the finish it calls both belong to that host.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.setContentView(R.layout.header);
		// Added over android.R.id.content and run at once, so its views can be found straight
		// after.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FeedbackFragment()).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		assertNotNull(host.findViewById(R.id.message));
		// The fragment sets the shared header's title to the feedback string.
		assertEquals(host.getString(R.string.feedback), ((TextView) host.findViewById(R.id.top_menu_title)).getText().toString());
		host.findViewById(R.id.top_menu_left).performClick();
		assertTrue(host.isFinishing());
	}

	@Test
	public void phoneRowsListTheNumbersAndDialThem() {
		PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class).setup().get();
		ListView list = (ListView) phone.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// Binding row 1 with no view to recycle inflates a fresh one, as PhoneAdapter does on a
		// first show.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("物价科②", ((TextView) row.findViewById(R.id.phone_name)).getText().toString());
		row.performClick();
		// The click starts the call intent from the screen, so it is the next started activity.
		Intent call = next(phone);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dial target is the row's number behind a tel: scheme.
		assertEquals(Uri.parse("tel:075700000002"), call.getData());
	}

	/**
	 * Opens the photo screen; the camera writes its photo and returns, as a device's would. The
	 * device's media scanner answers for the file that the camera is to write. A recreated screen
	 * is rebuilt while the camera is open, as turning the phone does, and takes the camera's result.
	 */
	private PhotoActivity takePhoto(int resultCode, boolean recreated) throws Exception {
		// A mounted card, so the screen can make its photo folder under external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ContentProvider scanner = new ContentProvider() {
			public Bundle call(String method, String arg, Bundle extras) {
				Bundle out = new Bundle();
				// Answers any call with a file Uri built from the path in arg, whatever the
				// method.
				out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
				return out;
			}
			public boolean onCreate() {
				return true;
			}
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
				return null;
			}
			public String getType(Uri uri) {
				return null;
			}
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}
			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}
			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		scanner.attachInfo(RuntimeEnvironment.getApplication(), info);
		// Registered under the MediaStore authority, so the screen's resolver calls reach this
		// provider.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, scanner);
		ActivityController<PhotoActivity> screen = Robolectric.buildActivity(PhotoActivity.class).setup();
		PhotoActivity photo = screen.get();
		// Setting up the screen starts the capture at once; its intent holds the output path.
		ShadowActivity.IntentForResult camera = shadowOf(photo).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		if (recreated) {
			// recreate destroys the screen and builds a new one from its saved state while the
			// capture is still pending.
			photo = screen.recreate().get();
			ShadowActivity.IntentForResult again = shadowOf(photo).getNextStartedActivityForResult(); // no second capture
			// The rebuilt screen must not start a second capture; the check allows another
			// activity or none.
			assertTrue(again == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(again.intent.getAction()));
		}
		// The camera writes to the Uri the screen put in EXTRA_OUTPUT, so the test writes there
		// too.
		File file = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		if (resultCode == Activity.RESULT_OK) {
			// A cancelled capture writes nothing, leaving the file missing.
			Files.copy(Paths.get("stubs/server/files/photo.png"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The result goes to the current screen, the rebuilt one when recreated, along with the
		// first screen's capture intent.
		shadowOf(photo).receiveResult(camera.intent, resultCode, null);
		// Tapping upload sends whatever the screen holds now.
		photo.findViewById(R.id.upload).performClick();
		return photo;
	}

	@Test
	public void photoIsScaledSavedAndUploadedForTheUsersPoint() throws Exception {
		signIn("zhangsan", "123456", false);
		PhotoActivity photo = takePhoto(Activity.RESULT_OK, false);
		// Waits for the first toast, which reports the upload's outcome.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("图片上传成功", ShadowToast.getTextOfLatestToast());
		String name = server.uploads.keySet().iterator().next();
		// The stub stores the file under a name beginning 1/ and ending .jpg, with content that is
		// not empty.
		assertTrue(name.startsWith("1/") && name.endsWith(".jpg"));
		assertTrue(server.uploads.get(name).length > 0);
		ImageView img = (ImageView) photo.findViewById(R.id.img);
		// The shown bitmap is as wide as the screen's widthOfScreen.
		assertEquals(photo.widthOfScreen, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
		// No copy of the uploaded file remains in the card's photo folder.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "sdprice/photo/" + name.substring(2)).exists());
	}

	@Test
	@Config(qualifiers = "w48dp")
	public void photoAtScreenWidthTakenWhileTheScreenIsRecreatedIsShownAndUploaded() throws Exception {
		signIn("zhangsan", "123456", false);
		PhotoActivity photo = takePhoto(Activity.RESULT_OK, true);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("图片上传成功", ShadowToast.getTextOfLatestToast());
		// The bitmap left on screen after the rebuild must still be usable, not recycled.
		assertFalse(((BitmapDrawable) ((ImageView) photo.findViewById(R.id.img)).getDrawable()).getBitmap().isRecycled());
	}

	@Test
	public void cancelledCaptureUploadsNothingAndARefusalShowsTheServersInfo() throws Exception {
		signIn("zhangsan", "123456", false);
		takePhoto(Activity.RESULT_CANCELED, false);
		// With no toast to wait for, a fixed pause lets any upload thread run, and the idle below
		// delivers what it posted.
		Thread.sleep(300);
		waitFor(() -> true);
		assertTrue(server.uploads.isEmpty());

		// Without the account on the stub, the server refuses the upload and its info is shown as
		// the toast.
		server.users.remove("zhangsan");
		takePhoto(Activity.RESULT_OK, false);
		waitFor(() -> "监测点不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("监测点不存在", ShadowToast.getTextOfLatestToast());
		// A refused upload stores nothing.
		assertTrue(server.uploads.isEmpty());
	}
}
