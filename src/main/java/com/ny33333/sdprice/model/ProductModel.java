/*
 * Overrides updateData to call select directly, so no page number or page size is sent and page
 * stays 0.
 */
package com.ny33333.sdprice.model;

import android.content.Context;

import com.ny33333.sdprice.bean.PostData;

/**
 * The point's whole product list in one load: it is not paged, so no scroll reaches the end of a
 * page and loads it again.
 */
public class ProductModel extends Model {

	public ProductModel(Context context, boolean networkState) {
		super(context, networkState);
		// Never sent to the server; only getListRows reports it, larger than any row count.
		listRows = Integer.MAX_VALUE;
	}

	@Override
	public void updateData(PostData postData) {
		select(postData);
	}
}
