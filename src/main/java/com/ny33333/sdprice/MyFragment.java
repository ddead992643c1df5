/*
 * Empty support-library Fragment subclass that adds no behavior of its own.
 */
package com.ny33333.sdprice;

import android.support.v4.app.Fragment;

public class MyFragment extends Fragment{
	
}
