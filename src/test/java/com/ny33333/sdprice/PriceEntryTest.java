/*
 * Covers price entry for a signed-in user: the product list with category header rows and
 * submitted or unsubmitted states, the record dialog that inserts and then updates, price
 * validation, importing previous prices, bulk submit, search, and the standalone records screen.
 * Server records are keyed by strings such as 1/2, whose second part is the product, and openList
 * seeds one so the list starts with a row already submitted. Every test starts from that list
 * loaded with its 11 rows.
 */
package com.ny33333.sdprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ny33333.sdprice.bean.Product;
import com.ny33333.sdprice.common.Common;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class PriceEntryTest extends AppTestBase {

	private ProductListActivity list;

	@Before
	public void openList() throws Exception {
		signIn("zhangsan", "123456", false);
		// Seeding key 1/2 makes row 2 (面粉) show 已提交, and the import later gives 2.30 for it.
		Map<String, Object> recorded = new HashMap<String, Object>(); // 面粉 recorded today
		recorded.put("price", "2.30");
		recorded.put("sales", "");
		recorded.put("remark", "");
		server.records.put("1/2", recorded);
		list = Robolectric.buildActivity(ProductListActivity.class).setup().get();
		// The 11 rows mix category headers and products: row 0 is 粮油 and row 4 is 蔬菜.
		waitFor(() -> list.result.size() == 11);
	}

	/**
	 * Renders a fresh row view for the position and reads its result label, 未提交 or 已提交.
	 */
	private String state(int position) {
		return ((TextView) list.mAdapter.getView(position, null, list.mListView).findViewById(R.id.result)).getText().toString();
	}

	/**
	 * Clicks the row to open the record dialog, types the price and presses the positive button.
	 */
	private void enterPrice(int position, String price) {
		list.mListView.performItemClick(null, position, position);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.price)).setText(price);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void listShowsCategoryRowsAndProductStates() {
		assertEquals("粮油", list.result.get(0).get("name"));
		assertEquals("未提交", state(1));
		assertEquals("已提交", state(2));
		assertEquals("蔬菜", list.result.get(4).get("name"));
	}

	@Test
	public void recordDialogInsertsThenUpdates() throws Exception {
		enterPrice(1, "2.80");
		// The row's hasRecord flag turns to 1 once the server has accepted the insert.
		waitFor(() -> "1".equals(list.result.get(1).get("hasRecord")));
		assertEquals("已提交", state(1));
		assertEquals("2.80", server.records.get("1/1").get("price"));

		list.mListView.performItemClick(null, 1, 1);
		// For a row that already has a record, the positive button reads 修改 and the price and unit
		// are filled in.
		assertEquals("修改", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("2.80", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.price)).getText().toString());
		assertEquals("斤", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.unit)).getText().toString());
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.price)).setText("3.00");
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "3.00".equals(server.records.get("1/1").get("price")));
		assertEquals("3.00", server.records.get("1/1").get("price"));
	}

	@Test
	public void recordDialogRefusesMalformedPrice() throws Exception {
		// .5 has no digit before the point, so it is refused.
		enterPrice(1, ".5");
		assertEquals("价格格式错误", dialogMessage());
		// The sleep gives a wrongly sent request time to arrive before the check that the server
		// saw nothing.
		Thread.sleep(200);
		assertTrue(!server.records.containsKey("1/1"));
		assertEquals("未提交", state(1));

		// The refusal leaves the same dialog open, so it can be corrected and resubmitted; idling
		// the main looper then runs its dismissal.
		AlertDialog dialog = (AlertDialog) list.recordDialog; // still open for the correction
		((EditText) dialog.findViewById(R.id.price)).setText("2.60");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		waitFor(() -> "1".equals(list.result.get(1).get("hasRecord")));
		assertEquals("2.60", server.records.get("1/1").get("price"));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void categoryRowsAndHomeTitleAreSizedInDp() {
		// At xhdpi one dp is 2 px, so the category text measures 32 px and the home title 22 px.
		View category = list.mAdapter.getView(0, null, list.mListView);
		assertEquals(32f, ((TextView) category.findViewById(R.id.product_name)).getTextSize(), 0f);
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		assertEquals(22f, ((TextView) index.findViewById(R.id.top_menu_title)).getTextSize(), 0f);
	}

	@Test
	public void importFillsPreviousPricesAndSubmitSendsAllUnrecordedRows() throws Exception {
		// Kept so the end of the test can check that the reload ends this loader thread.
		Thread firstLoader = list.myHandler.getLooper().getThread();
		// The title click imports previous prices: row 1 gets 2.50 and row 2 its seeded 2.30.
		list.findViewById(R.id.top_menu_title).performClick();
		waitFor(() -> true);
		assertEquals("2.50", list.result.get(1).get("price"));
		assertEquals("2.30", list.result.get(2).get("price"));

		// The right menu button submits every row still without a record; the result dialog
		// reports 7 records, and product 8 is stored at 38.00.
		list.findViewById(R.id.top_menu_right).performClick();
		waitFor(() -> !dialogMessage().equals("数据提交中.."));
		assertEquals("成功提交7条记录", dialogMessage());
		assertEquals("38.00", server.records.get("1/8").get("price"));
		// Confirming the result reloads the list, after which the last row shows 已提交.
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> list.result.size() == 11);
		assertEquals("已提交", state(10));
		firstLoader.join(2000); // the reload's loader replaces the first one
		assertFalse(firstLoader.isAlive());
	}

	@Test
	public void searchScrollsToFirstMatch() {
		((EditText) list.findViewById(R.id.search_kw)).setText("牛");
		list.findViewById(R.id.search_btn).performClick();
		// Searching 牛 selects position 10, the first matching row.
		assertEquals(10, list.mListView.getSelectedItemPosition());
	}

	/**
	 * Starts a RecordsActivity for product 3 (花生油, unit 升), built as a Product bean with
	 * Common.MapToBean, types the price and submits.
	 */
	private RecordsActivity records(String price) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("pid", "3");
		row.put("name", "花生油");
		row.put("unit", "升");
		Intent intent = new Intent().putExtra("product", (Product) Common.MapToBean(row, Product.class));
		RecordsActivity screen = Robolectric.buildActivity(RecordsActivity.class, intent).setup().get();
		type(screen, R.id.price, price);
		screen.findViewById(R.id.submit).performClick();
		return screen;
	}

	@Test
	public void recordsScreenRefusesMissingProductAndBadPrices() {
		// Without a product extra the screen shows a toast and finishes at once.
		Activity none = Robolectric.buildActivity(RecordsActivity.class).setup().get();
		assertEquals("请选择一个产品", ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());
		// A blank price and one with a thousands comma are both refused before any request is
		// sent.
		records(" ");
		assertEquals("价格不能为空", dialogMessage());
		records("1,000");
		assertEquals("价格格式错误", dialogMessage());
		assertTrue(server.records.isEmpty() || !server.records.containsKey("1/3"));
	}

	@Test
	public void recordsScreenStoresThePriceAndReturnsIt() throws Exception {
		RecordsActivity screen = records("19.50");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("保存成功", dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		assertEquals("19.50", server.records.get("1/3").get("price"));
		// The result intent carries status 1 for a saved record.
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(1, result.getIntExtra("status", 0));

		// Opens and cancels the dialog for row 3, then passes the records screen's result back as
		// a return from it would; the row takes the new price.
		list.mListView.performItemClick(null, 3, 3);
		press(DialogInterface.BUTTON_NEGATIVE);
		list.onActivityResult(0, shadowOf(screen).getResultCode(), result);
		assertEquals("19.50", list.result.get(3).get("price"));
	}
}
