/*
 * Adds one binding rule to SimpleAdapter: the view with id created shows the row's Unix time in
 * seconds through Common.TimeStampDate as yyyy-MM-dd, and every other view is bound as
 * SimpleAdapter does.
 */
package com.ny33333.sdprice.adapter;

import android.content.Context;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ny33333.sdprice.R;
import com.ny33333.sdprice.common.Common;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter for the list screens; a "created" Unix time shows as its date.
 */
public class SearchAdapter extends SimpleAdapter {

	public SearchAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		setViewBinder(new ViewBinder() {
			public boolean setViewValue(View view, Object data, String text) {
				// Empty text is left to the default binding, since parsing it would throw; "86400"
				// shows as 1970-01-02 in UTC.
				if (view.getId() == R.id.created && text.length() > 0) {
					((TextView) view).setText(Common.TimeStampDate(text, null));
					return true;
				}
				// false hands the view back to SimpleAdapter's own binding.
				return false;
			}
		});
	}
}
