/*
 * Accepts a broadcast and does nothing with it, since onReceive has an empty body.
 */
package com.ny33333.sdprice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
