/*
 * Collects a feedback message and posts it to the server. onCreate builds the screen, reads
 * optional module and item extras, focuses the message box and creates one Model, one dialog
 * builder and one progress dialog that every submission reuses. A tap on submit either rejects
 * empty text, or shows progress and runs dataThread off the main thread, or warns that there is no
 * network. dataThread hands back through the Handler, which shows the outcome.
 */
package com.ny33333.sdprice;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ny33333.sdprice.bean.PostData;
import com.ny33333.sdprice.common.Common;
import com.ny33333.sdprice.decorator.ComponentFactory;
import com.ny33333.sdprice.decorator.TopMenuHeader;
import com.ny33333.sdprice.model.Model;

import java.util.Timer;
import java.util.TimerTask;

public class FeedbackActivity extends MyActivity implements View.OnClickListener {

	AlertDialog.Builder builder;
	private EditText content;
	ProgressDialog progressDialog;
	String mModule = "Guestbook";
	private int itemId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_activity);
		
		Intent chatIntent = getIntent();
		// The module extra replaces the default only when it is present and non-empty.
		if(chatIntent.getStringExtra("module")!=null&&!chatIntent.getStringExtra("module").equals("")){
			mModule = chatIntent.getStringExtra("module");
		}
		itemId = chatIntent.getIntExtra("item_id", 0);
		
		
		ComponentFactory cf = new ComponentFactory(this);
		TopMenuHeader topMenu = cf.getTopMenuHeader();
		topMenu.topMenuTitle.setText(R.string.feedback);
		topMenu.topMenuRight.setVisibility(View.GONE);
		topMenu.topMenuLeft.setVisibility(View.VISIBLE);
		topMenu.topMenuLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				finish();
			}
		});

		content = (EditText) findViewById(R.id.message);
		content.requestFocus();
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			public void run() {

				InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(content, InputMethodManager.SHOW_FORCED);
				inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				timer.cancel();
			}
		}, 300);

		Button addComment = (Button) findViewById(R.id.submit);
		addComment.setOnClickListener(this);
		// Reused across submissions, so status and info are read from the most recent request.
		mModel = new Model(this, true);
		builder = new AlertDialog.Builder(FeedbackActivity.this);
		builder.setPositiveButton(R.string.Confirm, null);
		progressDialog = new ProgressDialog(this);
	}

	public void onClick(View v) {
		// Whitespace-only input counts as empty and is cleared from the box.
		if (content.getText().toString().trim().length() == 0) {
			content.setText("");
			builder.setMessage(R.string.comment_is_null);
			builder.create().show();
		} else if (Common.netwrokChecking(this)) {
			progressDialog.setMessage("数据提交中..");
			progressDialog.show();
			Thread thread = new Thread(dataThread);
			thread.start();
		} else {
			Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG)
					.show();
		}
	}

	Runnable dataThread = new Runnable() {
		public void run() {

			// Sends the raw, untrimmed text, not the trimmed copy tested in onClick.
			mModel.insert(new PostData().add("m", "Feedback").add("a", "insert")
					.add("content", content.getText().toString()));
			hand.sendEmptyMessage(0);
		}
	};

	/**
	 * Built during activity construction on the main thread, so handleMessage runs there and may
	 * touch views.
	 */
	private Handler hand = new Handler() {
		public void handleMessage(Message msg) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			if (mModel.getStatus() == 1) {
				content.setText("");
	
				builder.setTitle(R.string.comment_success);
				builder.setMessage(mModel.getInfo());
				// The builder is shared, so this button and the title set here stay on it for any
				// later dialog, such as the empty-content warning.
				builder.setPositiveButton(R.string.Confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
			} else {
				builder.setTitle(R.string.tip);
				// Falls back to a fixed message when the server gives no info.
				builder.setMessage(mModel.getInfo().equals("")?"发送失败":mModel.getInfo());
			}
			builder.show();

		}
	};

}
