/*
 * Binds a list of contact maps to phone_list rows, shows each name and number, and makes each row
 * start a call to its own number when tapped; the maps are read again on every bind.
 */
package com.ny33333.sdprice.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ny33333.sdprice.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of "personname" and "personphone"; tapping a row calls its number.
 */
public class PhoneAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Each map needs non-null personname and personphone values; toString on a missing one throws
	 * when its row is bound.
	 */
	private List<Map<String, Object>> listItems;

	public PhoneAdapter(Context context, List<Map<String, Object>> listItems) {
		this.context = context;
		this.listItems = listItems;
	}

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int position) {
		return listItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Recycled rows keep their views, so only a new row is inflated; every value below is
			// still set on each bind.
			convertView = LayoutInflater.from(context).inflate(R.layout.phone_list, null);
		}
		final String phone = listItems.get(position).get("personphone").toString();
		((TextView) convertView.findViewById(R.id.phone_name)).setText(listItems.get(position).get("personname").toString());
		((TextView) convertView.findViewById(R.id.phone)).setText(phone);
		// The listener is replaced on every bind, so a recycled row dials its current number and
		// not the one of the row it first showed.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_CALL dials at once rather than opening the dialer, and needs the
				// CALL_PHONE permission.
				context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
			}
		});
		return convertView;
	}
}
