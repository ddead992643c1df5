package com.ny33333.sdprice.model;

import android.content.Context;

import com.ny33333.sdprice.bean.PostData;

/**
 * The point's whole product list in one load: it is not paged, so its page stays 0.
 */
public class ProductModel extends Model {

	public ProductModel(Context context, boolean networkState) {
		super(context, networkState);
	}

	@Override
	public void updateData(PostData postData) {
		select(postData);
	}
}
