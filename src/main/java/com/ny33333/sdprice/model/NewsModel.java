/*
 * Pages as Model does, with module News and action index added to every request.
 */
package com.ny33333.sdprice.model;

import android.content.Context;

import com.ny33333.sdprice.bean.PostData;

/**
 * Pages through the rows of module News.
 */
public class NewsModel extends Model {

	public NewsModel(Context context, boolean networkState) {
		super(context, networkState);
	}

	@Override
	public void updateData(PostData postData) {
		super.updateData(postData.add("m", "News").add("a", "index"));
	}
}
