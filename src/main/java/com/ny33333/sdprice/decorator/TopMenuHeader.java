/*
 * Looks up the three header views once at construction, so it must be built after the activity has
 * set its layout; any view the layout lacks stays null.
 */
package com.ny33333.sdprice.decorator;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import com.ny33333.sdprice.R;

/**
 * The header that the screens include: a left button, the title and a right button.
 */
public class TopMenuHeader {
	public Button topMenuLeft;
	public TextView topMenuTitle;
	public Button topMenuRight;

	public TopMenuHeader(Activity activity) {
		topMenuLeft = (Button) activity.findViewById(R.id.top_menu_left);
		topMenuTitle = (TextView) activity.findViewById(R.id.top_menu_title);
		topMenuRight = (Button) activity.findViewById(R.id.top_menu_right);
	}
}
