/*
 * Gathers what the screens share: every server address is built from one host string, with a
 * network check, a device id, pixel conversions and the SD-card folder. Server replies pass
 * through stringToMap, which turns nested JSON into maps and lists of maps, and then through
 * ListToBean or MapToBean, which copy row values into bean fields by name.
 */
package com.ny33333.sdprice.common;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Addresses of the server, and helpers shared by the screens.
 */
public class Common {

	/**
	 * Every address below is built on this one host, so changing it moves the API, uploads, push
	 * and the database download together.
	 */
	private static final String HOST_NAME = "http://apidata.example/";

	/** The API that takes the module "m" and action "a" of every PostData. */
	public static String getApiPath() {
		return HOST_NAME + "index.php";
	}

	public static String getPushHost() {
		return HOST_NAME + "push.php";
	}

	public static String getImagePath() {
		return HOST_NAME + "Public/Uploads/";
	}

	public static String getDBDownPath() {
		return HOST_NAME + "Public/Uploads/db/business.db3";
	}

	public static String getSharedPreferencesFile() {
		return "sdprice";
	}

	public static boolean netwrokChecking(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null with no active network, which counts as offline.
		return networkinfo != null && networkinfo.isAvailable();
	}

	/** The device's id, which needs no phone permission. */
	public static String getIMEI(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static int dip2px(Context context, float dpValue) {
		// Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus 0.5 is 5.0, cast to 5.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getStatusBarHeight(Activity activity) {
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// The platform's status_bar_height resource; 0 when the system has none.
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * The folder under the SD card, created when missing; null without a mounted card.
	 */
	public static File getsdCardPath(String dir) {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return null;
		}
		File file = new File(Environment.getExternalStorageDirectory(), dir);
		// Does nothing when the folder already exists, so repeated calls give the same folder.
		file.mkdirs();
		return file;
	}

	/**
	 * A Unix time in seconds as a date; the format defaults to yyyy-MM-dd.
	 */
	public static String TimeStampDate(String timestamp, String format) {
		// A new formatter per call, so no SimpleDateFormat instance is shared between threads; it
		// formats in the default time zone.
		SimpleDateFormat df = new SimpleDateFormat(format == null ? "yyyy-MM-dd" : format);
		// Seconds times 1000 gives Date's milliseconds: "86400" becomes 1970-01-02 in UTC; text
		// that is no number throws NumberFormatException.
		return df.format(new Date(Long.parseLong(timestamp) * 1000));
	}

	/**
	 * A JSON object as a map; arrays become lists of maps. Null when the text is no JSON object.
	 */
	public static Map<String, Object> stringToMap(String json) {
		try {
			return toMap(new JSONObject(json));
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Walks the object recursively: arrays must hold only objects, since getJSONObject throws on
	 * any other element and stringToMap then returns null; numbers and booleans keep their JSON
	 * types.
	 */
	private static Map<String, Object> toMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = object.get(key);
			if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < array.length(); i++) {
					list.add(toMap(array.getJSONObject(i)));
				}
				value = list;
			} else if (value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			} else if (value == JSONObject.NULL) {
				// JSON null becomes an empty string, so later toString calls give "" and not
				// "null".
				value = "";
			}
			map.put(key, value);
		}
		return map;
	}

	/**
	 * One bean per row, in row order; a row whose bean can't be made adds null.
	 */
	public static List<Object> ListToBean(List<Map<String, Object>> list, Class<?> clazz) {
		List<Object> beans = new ArrayList<Object>();
		for (Map<String, Object> map : list) {
			beans.add(MapToBean(map, clazz));
		}
		return beans;
	}

	/**
	 * Copies each value whose key names a String field of the bean; null when the bean can't be made.
	 */
	public static Object MapToBean(Map<String, Object> map, Class<?> clazz) {
		try {
			// Needs a no-argument constructor it can reach; the bean classes here rely on the
			// default one.
			Object bean = clazz.newInstance();
			for (Field field : clazz.getDeclaredFields()) {
				Object value = map.get(field.getName());
				// Only non-static String fields are set, so serialVersionUID is skipped; any value
				// becomes its toString, so 3 becomes "3"; keys with no field of that name are
				// ignored and fields with no key stay null.
				if (value != null && field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
					// The bean fields are private, so access must be opened before set.
					field.setAccessible(true);
					field.set(bean, value.toString());
				}
			}
			return bean;
		} catch (Exception e) {
			return null;
		}
	}
}
