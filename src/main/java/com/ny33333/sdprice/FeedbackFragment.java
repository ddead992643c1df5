/*
 * Builds a fragment version of the feedback screen from the same layout. It reads the optional
 * module and item extras from the host activity's intent and sets up the header so its back button
 * closes the host activity. It also focuses the message box and shows the keyboard after a short
 * delay. Only the header and focus are wired in this code; the returned view gets no submit
 * listener here.
 */
package com.ny33333.sdprice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.ny33333.sdprice.decorator.ComponentFactory;
import com.ny33333.sdprice.decorator.TopMenuHeader;

import java.util.Timer;
import java.util.TimerTask;

public class FeedbackFragment extends MyFragment {

	AlertDialog.Builder builder;
	private EditText content;
	ProgressDialog progressDialog;
	String mModule = "Guestbook";
	private int itemId = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final Activity context = this.getActivity();
		// A null root means the layout's own top-level layout params are not applied until the
		// caller attaches the view.
		RelativeLayout view = (RelativeLayout) inflater.inflate(
				R.layout.feedback_activity, null);
		

		Intent chatIntent = context.getIntent();
		if(chatIntent.getStringExtra("module")!=null&&!chatIntent.getStringExtra("module").equals("")){
			mModule = chatIntent.getStringExtra("module");
		}
		itemId = chatIntent.getIntExtra("item_id", 0);
		
		
		ComponentFactory cf = new ComponentFactory(context);
		TopMenuHeader topMenu = cf.getTopMenuHeader();
		topMenu.topMenuTitle.setText(R.string.feedback);
		topMenu.topMenuRight.setVisibility(View.GONE);
		topMenu.topMenuLeft.setVisibility(View.VISIBLE);
		topMenu.topMenuLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				context.finish();
			}
		});

		content = (EditText) view.findViewById(R.id.message);
		content.requestFocus();
		// Fires once after 300 ms on the timer thread and then cancels the timer.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			public void run() {

				InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(content, InputMethodManager.SHOW_FORCED);
				inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				timer.cancel();
			}
		}, 300);

		return view;
	}
}
