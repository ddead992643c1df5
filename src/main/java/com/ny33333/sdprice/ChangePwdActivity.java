/*
 * Shows a form for changing the account password, checks it on the device and sends it to the
 * server. onCreate hides the title bar and hands off to login, which lays out the screen, wires
 * the header back button to close the activity and brings up the keyboard on the old-password
 * field. Tapping submit checks the network flag, then checks the three fields in turn. Only when
 * all pass does it send the old and new password through a Model on a worker thread, and the
 * server's status decides which dialog appears.
 */
package com.ny33333.sdprice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ny33333.sdprice.bean.PostData;
import com.ny33333.sdprice.decorator.ComponentFactory;
import com.ny33333.sdprice.decorator.TopMenuHeader;
import com.ny33333.sdprice.model.Model;

import java.util.Timer;
import java.util.TimerTask;

public class ChangePwdActivity extends MyActivity {

	private EditText oldPassword;
	private EditText password;
	private EditText rePassword;
	private Button submit;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must run before setContentView in login, because Android rejects window features
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		login();

	}

	/**
	 * Despite its name, this only builds the password-change screen and wires its handlers;
	 * nothing is sent until submit is tapped.
	 */
	private void login() {
		setContentView(R.layout.changepwd_activity);
		ComponentFactory cf = new ComponentFactory(this);
		TopMenuHeader topMenu = cf.getTopMenuHeader();
		topMenu.topMenuTitle.setText(R.string.changePwd);
		topMenu.topMenuRight.setVisibility(View.GONE);
		topMenu.topMenuLeft.setVisibility(View.VISIBLE);
		topMenu.topMenuLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				finish();
			}
		});

		oldPassword = (EditText) findViewById(R.id.oldPassword);
		oldPassword.requestFocus();
		// The task runs once, 300 ms later on the timer's own thread, and cancels the timer itself
		// so that thread ends.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(oldPassword, InputMethodManager.SHOW_FORCED);
				inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				timer.cancel();
			}

		}, 300);

		password = (EditText) findViewById(R.id.password);
		rePassword = (EditText) findViewById(R.id.rePassword);
		submit = (Button) findViewById(R.id.submit);

		submit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (!networkState) {
					Toast.makeText(ChangePwdActivity.this,
							R.string.network_error, Toast.LENGTH_LONG).show();
				} else {
					// Trimmed, so a field of only spaces counts as empty and outer spaces never
					// reach the server.
					String oldPwd = oldPassword.getText().toString().trim();
					String pwd = password.getText().toString().trim();
					String rePwd = rePassword.getText().toString().trim();

					// Checks run in order and stop at the first failure: for example, new "abc"
					// with confirmation "abd" passes the three empty checks and fails at the
					// mismatch.
					if (oldPwd.length() == 0) {
						oldPassword.setFocusable(true);
						Toast.makeText(ChangePwdActivity.this, "旧密码不能为空",
								Toast.LENGTH_LONG).show();
					} else if (pwd.length() == 0 || pwd.equals("")) {
						password.setFocusable(true);
						Toast.makeText(ChangePwdActivity.this, "新密码不能为空",
								Toast.LENGTH_LONG).show();
					} else if (rePwd.length() == 0 || rePwd.equals("")) {
						rePassword.setFocusable(true);
						Toast.makeText(ChangePwdActivity.this, "确认密码不能为空",
								Toast.LENGTH_LONG).show();
					} else if (!pwd.equals(rePwd)) {
						rePassword.setFocusable(true);
						Toast.makeText(ChangePwdActivity.this, "两次输入的密码不一致",
								Toast.LENGTH_LONG).show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								ChangePwdActivity.this);
						mModel = new Model(ChangePwdActivity.this, networkState);
						// The request runs off the main thread; its verdict is shown back on it.
						new Thread(new Runnable() {
							public void run() {
								// Only the old and new password are sent; the confirmation is
								// checked on the device alone.
								mModel.select(new PostData().add("m", "Public")
										.add("a", "changePwd").add("oldpassword", oldPwd)
										.add("password", pwd));
								runOnUiThread(new Runnable() {
									public void run() {
										// Status 1 means success, and its dialog button closes the
										// screen; the error dialog just closes itself and leaves
										// the form for another try.
										if (mModel.getStatus() == 1) {
											builder.setTitle("成功");
											builder.setMessage(mModel.getInfo());
											builder.setNegativeButton(R.string.Confirm,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog, int which) {
															finish();
														}
													});

											builder.show();
										} else {
											builder.setTitle("错误");
											builder.setMessage(mModel.getInfo());
											builder.setNegativeButton(R.string.Confirm, null);

											builder.show();
										}
									}
								});
							}
						}).start();
					}

				}
			}
		});

	}
}
