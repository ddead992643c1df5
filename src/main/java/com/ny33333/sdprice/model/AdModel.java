/*
 * Adds nothing to Model: it posts to the API and pages just as Model does.
 */
package com.ny33333.sdprice.model;

import android.content.Context;

/**
 * The home screen's model.
 */
public class AdModel extends Model {

	public AdModel(Context context, boolean networkState) {
		super(context, networkState);
	}
}
