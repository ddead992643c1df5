/*
 * Asks for module NewsCat, action index, before Model adds the page number and page size.
 */
package com.ny33333.sdprice.model;

import android.content.Context;

import com.ny33333.sdprice.bean.PostData;

/**
 * Pages through the rows of module NewsCat.
 */
public class NewsCatModel extends Model {

	public NewsCatModel(Context context, boolean networkState) {
		super(context, networkState);
	}

	@Override
	public void updateData(PostData postData) {
		super.updateData(postData.add("m", "NewsCat").add("a", "index"));
	}
}
