/*
 * Collects string request parameters through chained add calls; isEmpty treats a missing or empty
 * value alike, isNull only a missing one.
 */
package com.ny33333.sdprice.bean;

import java.util.HashMap;
import java.util.Map;

public class PostData {
	Map<String, String> map = new HashMap<String, String>();
	public PostData add(String key, String value) {
		map.put(key, value);
		return this;
	}
	public boolean isEmpty(String key) {
		return map.get(key) == null || map.get(key).length() == 0;
	}
	public boolean isNull(String key) {
		return map.get(key)==null;
	}
	public Map<String, String> getMap() {
		return this.map;
	}
}
