/*
 * Wraps an activity so screens get their shared header and footer bound from its current layout.
 */
package com.ny33333.sdprice.decorator;

import android.app.Activity;
import android.widget.TextView;

import com.ny33333.sdprice.R;

/**
 * Binds the parts that several screens share.
 */
public class ComponentFactory {
	private Activity activity;

	public ComponentFactory(Activity activity) {
		this.activity = activity;
	}

	public TopMenuHeader getTopMenuHeader() {
		// A new header on each call, looking the views up again.
		return new TopMenuHeader(activity);
	}

	/**
	 * Fills the footer bar where the screen's layout has one.
	 */
	public void setFooterNavigation() {
		TextView navigation = (TextView) activity.findViewById(R.id.navigation);
		// null when the layout has no navigation view.
		if (navigation != null) {
			navigation.setText(R.string.footerTitle);
		}
	}
}
