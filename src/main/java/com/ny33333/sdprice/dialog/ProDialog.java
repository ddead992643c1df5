/*
 * Builds a progress dialog with a loading message and returns it without showing it; the caller
 * shows and dismisses it.
 */
package com.ny33333.sdprice.dialog;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The progress dialog that the list screens show while they load.
 */
public class ProDialog {

	public static ProgressDialog setProgressDialog(Activity activity) {
		ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage("数据加载中..");
		return progressDialog;
	}
}
