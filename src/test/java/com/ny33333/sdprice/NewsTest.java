/*
 * Exercises the news screens under Robolectric against the local test server: the paged news list,
 * the category drill-down, the detail screen with its inline and full-size images, and the image
 * loader's refetch after a truncated download. Each test builds an activity from an intent and
 * then polls with waitFor, because the screens load their data on background threads and an assert
 * made straight away would see empty lists. The expected titles, counts and category ids (24
 * issues, categories 1, 2 and 11) are the values the server returns.
 */
package com.ny33333.sdprice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.ny33333.sdprice.adapter.AsyncImageLoader;
import com.ny33333.sdprice.bean.News;
import com.ny33333.sdprice.common.Common;
import com.ny33333.sdprice.common.URLDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class NewsTest extends AppTestBase {

	/**
	 * Opens the list for one category, or for all news when catId is null, and returns only once
	 * the first page has arrived.
	 */
	private static NewsListActivity newsList(String catId) throws Exception {
		Intent intent = new Intent().putExtra("cat_id", catId).putExtra("cat_name", "最新消息");
		NewsListActivity list = Robolectric.buildActivity(NewsListActivity.class, intent).setup().get();
		waitFor(() -> list.result.size() > 0);
		return list;
	}

	/**
	 * Reads the text of one TextView in a row or window; a ClassCastException follows if id names
	 * a view of another kind.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The list reports its last visible row, as scrolling does. */
	private static void scrollTo(NewsListActivity list, int lastVisible, int expectedSize) throws Exception {
		// For lastVisible 9 this passes first row 0 with 10 rows visible, so first plus visible
		// equals a total of 10, the bottom of the loaded rows.
		list.onScroll(list.mListView, lastVisible - 9, 10, list.result.size());
		// expectedSize is the count once the next page lands; when no page is due it equals the
		// current size and the wait ends at once.
		waitFor(() -> list.result.size() == expectedSize);
	}

	@Test
	public void newsListShowsRowsAndLoadsPagesUntilTheLast() throws Exception {
		NewsListActivity list = newsList(null);
		// The first page holds 10 of the 24 items, the newest issue first.
		assertEquals(10, list.result.size());
		View row = list.mAdapter.getView(0, null, list.mListView);
		assertEquals("价格信息第24期", text(row, R.id.title));
		assertTrue(text(row, R.id.created).matches("\\d{4}-\\d{2}-\\d{2}"));
		assertEquals("农产品价格", text(row, R.id.label));

		// Pages hold 10 rows, so the size goes 10, then 20, then 24, with the last page bringing
		// the remaining 4.
		scrollTo(list, 9, 20);
		assertEquals(20, list.result.size());
		scrollTo(list, 19, 24);
		assertEquals("价格信息第1期", list.result.get(23).get("title"));
		// Reaching the end again must fetch nothing more, so the model's page counter stays at 3.
		scrollTo(list, 23, 24);
		assertEquals(3, list.mModel.getPage());
	}

	@Test
	public void newsListOfACategoryHoldsOnlyItsItems() throws Exception {
		// Category 11 has 18 items, so the second page brings 8, and every row carries that
		// category's label.
		NewsListActivity list = newsList("11");
		scrollTo(list, 9, 18);
		assertEquals(18, list.result.size());
		for (int i = 0; i < 18; i++) {
			assertEquals("农产品价格", list.result.get(i).get("label"));
		}
	}

	@Test
	public void newsCategoriesDrillDownAndOpenTheirNews() throws Exception {
		ActivityController<NewsCateActivity> screen = Robolectric.buildActivity(NewsCateActivity.class,
				new Intent().putExtra("parentId", "0").putExtra("parentName", "新闻分类")).setup();
		NewsCateActivity cats = screen.get();
		// Root category 0 has two children: the first has subcategories and opens another category
		// screen, the second is a leaf and opens its news list.
		waitFor(() -> cats.result.size() == 2);
		cats.mListView.performItemClick(null, 0, 0);
		Intent child = next(cats);
		assertEquals(NewsCateActivity.class.getName(), child.getComponent().getClassName());
		assertEquals("1", child.getStringExtra("parentId"));
		cats.mListView.performItemClick(null, 1, 1);
		Intent leaf = next(cats);
		assertEquals(NewsListActivity.class.getName(), leaf.getComponent().getClassName());
		assertEquals("2", leaf.getStringExtra("cat_id"));

		// The handler's looper runs on a background thread; destroying the screen must end that
		// thread within 2 seconds, otherwise join returns while it is still alive and the assert
		// fails.
		Thread loader = cats.myHandler.getLooper().getThread();
		screen.destroy();
		loader.join(2000);
		assertFalse(loader.isAlive());
	}

	@Test
	public void newsItemShowsTextImagesAndFullSizeView() throws Exception {
		NewsListActivity list = newsList(null);
		list.mListView.performItemClick(null, 0, 0);
		Intent intent = next(list);
		// The detail screen is built from the intent the row click produced, which carries the
		// News bean as a serializable extra.
		NewsShowActivity show = Robolectric.buildActivity(NewsShowActivity.class, intent).setup().get();
		assertEquals("价格信息第24期", text(show.getWindow().getDecorView(), R.id.title));
		// The date shown must match what Common.TimeStampDate gives for the bean's timestamp with
		// a null pattern.
		assertEquals(Common.TimeStampDate(((News) intent.getSerializableExtra("news")).getCreated(), null),
				text(show.getWindow().getDecorView(), R.id.create_date));
		assertTrue(text(show.getWindow().getDecorView(), R.id.body).startsWith("第24期价格信息。"));

		// The body's image spans are looked up only after the progress bar is gone.
		waitFor(() -> show.findViewById(R.id.mProgressBar).getVisibility() == View.GONE);
		assertEquals(View.GONE, show.findViewById(R.id.mProgressBar).getVisibility());
		Spanned body = (Spanned) ((TextView) show.findViewById(R.id.body)).getText();
		URLDrawable inline = (URLDrawable) body.getSpans(0, body.length(), ImageSpan.class)[0].getDrawable();
		// The inline image arrives asynchronously inside the URLDrawable; the width window checks
		// that it was scaled to a positive width below 300 pixels.
		waitFor(() -> inline.drawable.getBounds().width() > 0 && inline.drawable.getBounds().width() < 300);

		show.findViewById(R.id.news_image).performClick();
		assertEquals(View.VISIBLE, show.findViewById(R.id.layout_image_full).getVisibility());
		show.findViewById(R.id.news_image_full).performClick();
		assertEquals(View.INVISIBLE, show.findViewById(R.id.layout_image_full).getVisibility());

		// With the server stopped, the image must come from the copy kept by the first download,
		// at the path with the newsShowImgSize suffix appended.
		server.stop();
		assertNotNull(AsyncImageLoader.loadImageFromUrl(show, "news/photo.png" + show.getString(R.string.newsShowImgSize)));
	}

	@Test
	public void anImageCutOffMidwayIsFetchedAgain() throws Exception {
		// A loopback listener on a free port, with a backlog of 1, that answers one request with a
		// cut-off response.
		ServerSocket dropping = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket client = dropping.accept()) { // sends the start of the picture, then hangs up
				client.getInputStream().read(new byte[4096]);
				// The chunked body announces 10 bytes (hex a) and sends them, but the closing
				// zero-length chunk never comes, so the reader reaches end of stream in mid-body.
				client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n".getBytes());
			} catch (IOException e) {
			}
		}).start();
		// Pointing http.proxyPort at the dropping socket routes the loader's fetch there without
		// changing its URL.
		System.setProperty("http.proxyPort", String.valueOf(dropping.getLocalPort()));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		// The truncated download yields null; the second call below can only return the full bytes
		// if no partial copy was kept as the cached image.
		assertNull(AsyncImageLoader.loadImageFromUrl(context, "news/photo.png"));
		dropping.close();
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		assertNotNull(AsyncImageLoader.loadImageFromUrl(context, "news/photo.png"));
		// The copy stored under sdprice/image on the mounted storage must equal the server's file
		// byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/photo.png")),
				Files.readAllBytes(Paths.get(Environment.getExternalStorageDirectory().getPath(), "sdprice/image/photo.png")));
	}

	@Test
	public void newsItemByIdIsFetchedAndAnUnknownIdShowsTheServersInfo() throws Exception {
		NewsShowActivity show = Robolectric.buildActivity(NewsShowActivity.class,
				new Intent().putExtra("newsId", "3")).setup().get();
		waitFor(() -> ((TextView) show.findViewById(R.id.title)).length() > 0);
		assertEquals("价格信息第3期", text(show.getWindow().getDecorView(), R.id.title));

		// For an unknown id the server's info text, 该新闻不存在, is shown as a toast.
		Robolectric.buildActivity(NewsShowActivity.class, new Intent().putExtra("newsId", "999")).setup();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("该新闻不存在", ShadowToast.getTextOfLatestToast());
	}
}
