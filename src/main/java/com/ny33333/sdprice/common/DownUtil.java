/*
 * Splits one remote file into threadNum byte ranges, each fetched with an HTTP Range request and
 * written at its own offset into one preallocated file. Call getFileSize first, since download
 * sizes the file and the ranges from fileSize; then poll getCompleteRate, which sums the bytes
 * each thread has written, and call stop to end the loops.
 */
package com.ny33333.sdprice.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file in several threads, each fetching its own byte range into the target file.
 */
public class DownUtil {

	private String path;
	private String targetFile;
	private int threadNum;
	private DownThread[] threads;
	private int fileSize;
	/**
	 * volatile so every DownThread sees stop() at its next loop test.
	 */
	private volatile boolean stopped = false;

	public DownUtil(String path, String targetFile, int threadNum) {
		this.path = path;
		this.targetFile = targetFile;
		this.threadNum = threadNum;
		// Slots stay null until download starts the threads.
		threads = new DownThread[threadNum];
	}

	public int getFileSize() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		// -1 when the server sends no length.
		fileSize = conn.getContentLength();
		conn.disconnect();
		return fileSize;
	}

	public void download() throws IOException {
		RandomAccessFile file = new RandomAccessFile(targetFile, "rw");
		// Sizing the file first lets each thread seek to its offset and write in any order.
		file.setLength(fileSize);
		file.close();
		// The +1 makes the parts cover the whole file: 10 bytes over 3 threads gives parts of 4 at
		// offsets 0, 4 and 8, the last cut to 2 by the min below.
		int partSize = fileSize / threadNum + 1;
		for (int i = 0; i < threadNum; i++) {
			int start = i * partSize;
			// A start past the end gives a size of 0 or less, and that thread returns at once: 4
			// bytes over 3 threads gives parts of 2, 2 and 0.
			threads[i] = new DownThread(start, Math.min(partSize, fileSize - start));
			threads[i].start();
		}
	}

	public double getCompleteRate() {
		int done = 0;
		for (DownThread thread : threads) {
			if (thread != null) {
				done += thread.length;
			}
		}
		// A fraction from 0 to 1, read while the threads are still writing.
		return done * 1.0 / fileSize;
	}

	public void stop() {
		stopped = true;
	}

	private class DownThread extends Thread {
		private int start;
		private int partSize;
		/**
		 * Bytes written so far; volatile, since getCompleteRate reads it from another thread.
		 */
		volatile int length;

		DownThread(int start, int partSize) {
			this.start = start;
			this.partSize = partSize;
		}

		@Override
		public void run() {
			if (partSize <= 0) {
				return;
			}
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
				// The range end is inclusive, hence the -1: start 4 and size 4 ask for bytes 4-7.
				conn.setRequestProperty("Range", "bytes=" + start + "-" + (start + partSize - 1));
				InputStream in = conn.getInputStream();
				RandomAccessFile part = new RandomAccessFile(targetFile, "rw");
				part.seek(start);
				byte[] buffer = new byte[4096];
				int len;
				// Ends on stop(), once the part is full, or at the end of the stream.
				while (!stopped && length < partSize && (len = in.read(buffer)) != -1) {
					part.write(buffer, 0, len);
					length += len;
				}
				part.close();
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
