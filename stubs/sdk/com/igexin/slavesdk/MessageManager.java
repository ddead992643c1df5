/*
 * One shared instance; initialize ignores context.
 */
package com.igexin.slavesdk;

import android.content.Context;

/**
 * Stand-in for the push SDK, which no registry here serves: it starts no push service, so no
 * broadcast reaches GexinSdkMsgReceiver unless one is sent to it.
 */
public class MessageManager {

	private static final MessageManager instance = new MessageManager();

	public static MessageManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
	}
}
