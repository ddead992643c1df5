/*
 * Sends a PostData as a form-encoded POST to accessURL, parses the JSON reply with
 * Common.stringToMap and keeps status, info and the data rows for screens to read. updateData adds
 * the page number and page size before select, and subclasses add their module and action first;
 * update() then notifies the observing screen. Requests use HttpURLConnection, so they carry the
 * cookie held by Session's cookie store.
 */
package com.ny33333.sdprice.model;

import android.content.Context;

import com.ny33333.sdprice.R;
import com.ny33333.sdprice.bean.PostData;
import com.ny33333.sdprice.common.Common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * Posts a PostData to the server and keeps its reply: status (1 is success), info and the rows in
 * "data". Observers are told by update() when the rows have changed.
 */
public class Model extends Observable {

	protected Context context;
	protected boolean networkState;
	/**
	 * setAccessURL points the same model at another address.
	 */
	protected String accessURL = Common.getApiPath();
	protected int status = 0;
	protected String info = "";
	/**
	 * select replaces this list, while clear empties the current one in place.
	 */
	protected List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Incremented before each request, so the first updateData asks for p=1.
	 */
	protected int page = 0;
	protected int listRows = 10;

	public Model(Context context, boolean networkState) {
		this.context = context;
		this.networkState = networkState;
	}

	/**
	 * @return the whole reply, empty when there is none
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> select(PostData postData) {
		// Reset before any request, so an offline, failed or unreadable reply leaves status 0, an
		// error info and no rows.
		status = 0;
		info = context.getString(R.string.network_error);
		list = new ArrayList<Map<String, Object>>();
		if (!networkState) {
			return new HashMap<String, Object>();
		}
		Map<String, Object> map;
		try {
			map = Common.stringToMap(post(postData));
		} catch (IOException e) {
			return new HashMap<String, Object>();
		}
		if (map == null) {
			info = context.getString(R.string.data_error);
			return new HashMap<String, Object>();
		}
		// The reply must carry status; for example status 1 with a data array fills list with that
		// array's rows.
		status = Integer.parseInt(map.get("status").toString());
		info = map.get("info") == null ? "" : map.get("info").toString();
		// Only an array in data becomes the row list; any other value leaves the list empty.
		if (map.get("data") instanceof List) {
			list = (List<Map<String, Object>>) map.get("data");
		}
		return map;
	}

	public Map<String, Object> insert(PostData postData) {
		return select(postData);
	}

	/**
	 * Loads the next page of rows.
	 */
	public void updateData(PostData postData) {
		// The page advances even when the request fails, and clear does not reset it; the second
		// call asks for p=2 with listRows=10.
		page++;
		select(postData.add("p", String.valueOf(page)).add("listRows", String.valueOf(listRows)));
	}

	public void update() {
		// Observable notifies only after setChanged, so without it no observer is called.
		setChanged();
		notifyObservers();
	}

	public void clear() {
		list.clear();
	}

	private String post(PostData postData) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : postData.getMap().entrySet()) {
			// Null values are left out; keys and values are URL-encoded as UTF-8, so a space in a
			// value is sent as +.
			if (entry.getValue() != null) {
				body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(accessURL).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		// For an HTTP error status getInputStream throws IOException, which select reports as a
		// network error.
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			reply.write(buffer, 0, len);
		}
		in.close();
		return reply.toString("UTF-8");
	}

	public int getStatus() {
		return status;
	}

	public String getInfo() {
		return info;
	}

	public List<Map<String, Object>> getList() {
		return list;
	}

	public int getPage() {
		return page;
	}

	public int getListRows() {
		return listRows;
	}

	public void setAccessURL(String accessURL) {
		this.accessURL = accessURL;
	}
}
