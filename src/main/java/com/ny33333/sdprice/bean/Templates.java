/*
 * Reads a stored news list template id from the SharedPreferences passed to the constructor,
 * returning 0 when no value is stored.
 */
package com.ny33333.sdprice.bean;

import android.content.SharedPreferences;

/**
 * 取模板id存储变量类
 *
 */
public class Templates {
	
	SharedPreferences sp;
	
	public Templates(SharedPreferences sp) {
		this.sp = sp;
	}
	
	private final String newsListTemplateIDKey = "news_list_template_id";
	/**
	 * Default the getter returns when the key is absent.
	 */
	private int newsListTemplateIDValue = 0;
	public int getNewsListTemplateIDValue() {
		return sp.getInt(newsListTemplateIDKey, newsListTemplateIDValue);
	}
	public void setNewsListTemplateIDValue(final int newsListTemplateIDValue) {
	}
	
	
}
