/*
 * Returns the bytes free on the data partition, available blocks times block size, as StatFs
 * reports them.
 */
package com.ny33333.sdprice.common;

import android.os.Environment;
import android.os.StatFs;

/**
 * Free space of the phone's own storage.
 */
public class MemoryStatus {

	public static long getAvailableInternalMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}
}
