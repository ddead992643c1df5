/*
 * Posts one file as a single multipart/form-data part named file, typed image/jpeg whatever its
 * content, and returns the reply body as UTF-8 text. The body is written straight to the
 * connection; reading the response code then completes the request.
 */
package com.ny33333.sdprice.common;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one file as a multipart POST.
 */
public class Upload {

	/**
	 * Must not occur in the file's bytes; it frames the one part.
	 */
	private static final String BOUNDARY = "----sdpriceUploadBoundary";

	/**
	 * @return the server's reply text
	 */
	public static String post(String url, String filePath) throws IOException {
		File file = new File(filePath);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		// Part header: boundary line, disposition with the file's name, type, then a blank line
		// before the bytes.
		out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
				+ file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
		FileInputStream in = new FileInputStream(file);
		copy(in, out);
		in.close();
		// The closing boundary ends in -- to mark the last part.
		out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		out.close();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		// Error replies come from the error stream, so a server's refusal text is returned just
		// like a success.
		InputStream is = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		copy(is, reply);
		is.close();
		conn.disconnect();
		return reply.toString("UTF-8");
	}

	/**
	 * Copies until the end of the stream and closes neither stream; callers close them.
	 */
	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}
}
