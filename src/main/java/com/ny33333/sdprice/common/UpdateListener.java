/*
 * Drives an offline data update. onClick builds a progress dialog and starts CheckUpdateThread,
 * which asks the server through Model whether newer image or data timestamps exist. UpdateHandler
 * then reacts to numbered messages: it starts the download on a worker thread, repaints progress
 * polled by a Timer every 100 ms, and on completion either moves a downloaded business.db3 into
 * the database directory or saves the new timestamps and unzips the image archive on another
 * thread. Every ending dismisses the dialog through setLoading, and the early exits and the
 * database path also notify the optional caller handler.
 */
package com.ny33333.sdprice.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ny33333.sdprice.R;
import com.ny33333.sdprice.bean.PostData;
import com.ny33333.sdprice.model.Model;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UpdateListener {
	
	private Activity context;
	private Dialog dialog;
	private RelativeLayout rel_loading;
	private TextView txt_tip;
	private TextView txt_percent;
	private ProgressBar bar;
	
	/**
	 * Percentage written by the timer thread and read by the handler on message 291.
	 */
	private int mDownStatus = 0;
	private DownUtil downUtil;
	/**
	 * Set by update() to the sdprice folder on the SD card or the app data directory, with a
	 * trailing slash; moveFile and UnzipThread rely on it being set first.
	 */
	private String filePath;
	/**
	 * Switched to business.db3 when the server status is 1, so the same download and move code
	 * handles the database.
	 */
	private String fileName = "image.zip";
	private Timer timer;
	
	private SharedPreferences preferences;
	private Handler handler;
	
	/**
	 * Timestamps sent with the check and replaced by the server's answer; they are saved to
	 * preferences only after a download completes.
	 */
	private int imgLastUpdateTime = 0;
	private int dataLastUpdateTime = 0;
	
	/**
	 * Optional caller handler, sent message 2 when the process ends early or a database download
	 * finishes.
	 */
	private Handler h = null;
	
	private String downloadUrl = "http://apidata.example/Public/Uploads/zip/e712fc17eae6ff5b47ef60d5eada2c57/image.zip";
	/**
	 * Server status from the check: 1 sends the download into moveFile instead of unzipping, 3
	 * also calls moveFile for business.db3 after unzipping, and 0 or below ends the process.
	 */
	private int status = 0;
	
	/**
	 * When false the dialog is still created, so setLoading can dismiss it, but it is never shown.
	 */
	private Boolean showDialog = true;
	
	private String action = "checkAll";
	
	/**
	 * Creating UpdateHandler here binds it to the constructing thread's Looper, which must exist
	 * or the Handler constructor throws.
	 */
	public UpdateListener(Activity context) {
		this.context = context;
		preferences = context.getSharedPreferences("config" ,Context.MODE_WORLD_READABLE);
		handler = new UpdateHandler();
	}
	
	public void setAction(String action) {
		this.action = action;
	}
	
	public void setShowDialog(Boolean bl) {
		this.showDialog = bl;
	}
	
	public void setHandler(Handler h) {
		this.h = h;
	}
	
	
	// 把下载的文件移动到数据库文件目录
	private void moveFile(String fileName) {
		// A rename into the path getDatabasePath gives for the same name is tried first; if it
		// fails, for example across storage volumes, the file is copied and the source deleted,
		// and a missing source is skipped.
		File oldFile = new File(filePath + fileName);
		if (oldFile.isFile() && oldFile.exists()) {
			File newFile = new File(this.context.getDatabasePath(oldFile.getName()).toString());
			if(!oldFile.renameTo(newFile)){
				try {
					copyFile(oldFile, newFile);
					// 删除原文件
					oldFile.delete();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * @param sourceFile 源文件
	 * @param targetFile 复制到的新文件
	 */
	public static void copyFile(File sourceFile, File targetFile) throws IOException {
		// The finally block closes both streams even when reading or writing throws, and the
		// exception still reaches the caller, so moveFile keeps the source on failure.
		BufferedInputStream inBuff = null;
		BufferedOutputStream outBuff = null;
		try {
			// 新建文件输入流并对它进行缓冲
			inBuff = new BufferedInputStream(new FileInputStream(sourceFile));
			// 新建文件输出流并对它进行缓冲
			outBuff = new BufferedOutputStream(new FileOutputStream(targetFile));
			// 缓冲数组
			byte[] b = new byte[1024 * 5];
			int len;
			while ((len = inBuff.read(b)) != -1) {
				outBuff.write(b, 0, len);
			}
			// 刷新此缓冲的输出流
			outBuff.flush();
		} finally {
			// 关闭流
			if (inBuff != null)
				inBuff.close();
			if (outBuff != null)
				outBuff.close();
		}
	}
	
	public void onClick() {
		// The thread is created first but started only after the dialog and its views exist,
		// because the messages it triggers update those views.
		Thread checkThread = new Thread(new CheckUpdateThread());
		  
		  AlertDialog.Builder alert = new AlertDialog.Builder(context);
		  rel_loading = (RelativeLayout) this.context.getLayoutInflater().inflate(R.layout.updateing, null);
		  alert.setView(rel_loading);  
		  alert.setTitle(this.context.getResources().getString(R.string.offline_bag_download));
		  alert.setIcon(R.drawable.icon);
		  txt_tip = (TextView) rel_loading.findViewById(R.id.txt_tip);
		  txt_percent = (TextView) rel_loading.findViewById(R.id.txt_percent);
		  bar = (ProgressBar) rel_loading.findViewById(R.id.bar);
		  bar.setProgress(0);
		  
		  alert.setNegativeButton(this.context.getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {  
		    @Override  
		    public void onClick(DialogInterface dialog, int which) {
		    	// Cancel stops the download and its progress timer once they exist; for the check
		    	// thread only a log line is written.
		    	if (downUtil != null) {
		    		downUtil.stop();
		    		if (timer != null) {
		    			timer.cancel();
		    		}
		    		Log.d("nimei", "downUtil.stop");
		    	}
		    	if (checkThread != null) {
		    		Log.d("nimei", "checkThread.stop");
		    	}
		    }
		  });
		  this.dialog = alert.create();
		  if (this.showDialog) {
			  this.dialog = alert.show();
		  }
		  checkThread.start();
	}
	
	
	//检查更新线程
	class CheckUpdateThread implements Runnable {  
	    @Override  
	    public void run() {
	    	// Stored timestamps default to 0 when none were saved.
	    	imgLastUpdateTime = preferences.getInt("imgLastUpdateTime", 0);
	    	dataLastUpdateTime = preferences.getInt("dataLastUpdateTime", 0);
	    	Model model = new Model(context, true);
	    	// The blocking request runs off the UI thread; the reply's timestamp fields replace
	    	// the local ones only when present and non-empty.
	    	Map<String, Object> map = model.select(
	    			new PostData().add("m", "Public")
	    					.add("a", action)
	    					.add("imgLastUpdateTime", String.valueOf(imgLastUpdateTime))
	    					.add("dataLastUpdateTime", String.valueOf(dataLastUpdateTime))
	    			);
	    	
	    	status = model.getStatus();
	    	if (status > 0) {
	    		if (map.get("imgLastUpdateTime") != null && !map.get("imgLastUpdateTime").toString().equals("")) {
	    			imgLastUpdateTime = Integer.parseInt(map.get("imgLastUpdateTime").toString());
	    		}
	    		if (map.get("dataLastUpdateTime") != null && !map.get("dataLastUpdateTime").toString().equals("")) {
	    			dataLastUpdateTime = Integer.parseInt(map.get("dataLastUpdateTime").toString());
	    		}
	    		// Message 273 makes the handler start the download; on failure, 289 sets the bar
	    		// to 50 while the dialog is dismissed and the caller told.
	    		handler.sendEmptyMessage(273);
	    	} else {
	    		handler.sendEmptyMessage(289);
				setLoading();
				sendMsgToActivity();
	    	}
	    	Log.d("nimei", model.getInfo());
	    }  
	}
	
	//下载完成后处理文件的线程
	class UnzipThread implements Runnable {  
	    @Override  
	    public void run() {
	    	// Extracts into an image folder under the SD card sdprice folder, or under the app
	    	// data directory when no card path is returned.
	    	File f = Common.getsdCardPath("/sdprice/");
	    	String unPath;
	    	if (f != null) {
	    		unPath = f + "/image/"; 
	    	} else {
	    		unPath = context.getCacheDir().getParentFile() + "/image/";
	    	}
	    	
	    	try {
	    		ZipInputStream zipIn = new ZipInputStream(new FileInputStream(filePath + fileName));
	    		ZipEntry entry;
	    		// Directory entries are created and skipped; file entries get their parent folders
	    		// made first, then the current entry is copied in 5 KB chunks.
	    		while ((entry = zipIn.getNextEntry()) != null) {
	    			File target = new File(unPath + entry.getName());
	    			if (entry.isDirectory()) {
	    				target.mkdirs();
	    				continue;
	    			}
	    			target.getParentFile().mkdirs();
	    			BufferedOutputStream outBuff = new BufferedOutputStream(new FileOutputStream(target));
	    			byte[] b = new byte[1024 * 5];
	    			int len;
	    			while ((len = zipIn.read(b)) != -1) {
	    				outBuff.write(b, 0, len);
	    			}
	    			outBuff.close();
	    		}
	    		zipIn.close();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    	if (status == 3) {
	    		moveFile("business.db3");
	    	}
	    	Log.d("nimei", "图片解压完毕");
	    	// The archive is deleted and 275 dismisses the dialog even when extraction threw part
	    	// way, because the exception is only printed.
	    	File file = new File(filePath + fileName);
	    	file.delete();
	    	handler.sendEmptyMessage(275);
	    }  
	}
	
	class UpdateHandler extends Handler {  
	    @Override  
	    public void handleMessage(Message msg) {  
	        // 291 refreshes the progress bar and percentage from mDownStatus.
	        if (msg.what == 291) {
	        	bar.setProgress(mDownStatus);
	        	txt_percent.setText(mDownStatus + "%");
	        } else if (msg.what == 801) {
	        	// 801 arrives once the download reaches 100%; a status 1 download is moved as the
	        	// database and only the data timestamp saved, otherwise both timestamps are saved
	        	// before unzipping.
	        	if (status == 1) {// 同步下载
	        		moveFile(fileName);
	        		SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("dataLastUpdateTime", dataLastUpdateTime);
					editor.commit();
	        		sendMsgToActivity();
	        		setLoading();
	        	} else {// 更新下载
	        		SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("imgLastUpdateTime", imgLastUpdateTime);
					editor.putInt("dataLastUpdateTime", dataLastUpdateTime);
					editor.commit();
		        	txt_tip.setText(context.getResources().getString(R.string.data_processing));
		        	Thread unzipThread = new Thread(new UnzipThread());
		        	unzipThread.start();
	        	}
	        	
	        } else if (msg.what == 273) {
	        	//如果是同步下载则改下载地址和文件名
	        	if (status == 1) {
	        		downloadUrl = Common.getDBDownPath();
	        		fileName = "business.db3";
	        	}
	        	txt_tip.setText(context.getResources().getString(R.string.downloading));
	        	// update() runs on its own thread, keeping DownUtil's size lookup and download
	        	// start off the handler's thread.
	        	new Thread(new Runnable() {
	        		public void run() {
	        			update();
	        		}
	        	}).start();
	        } else if (msg.what == 289) {
	        	bar.setProgress(50);
	        } else if (msg.what == 275){
	        	setLoading();
	        }
	    }  
	} 
	
	private void update() {
		// The app data directory is the default, replaced by the SD card sdprice folder when
		// Common returns one.
		filePath = context.getCacheDir().getParentFile().toString() + "/";
		File f = Common.getsdCardPath("/sdprice/");
		boolean sdCardStatus = true;
		if(f != null) {
			filePath = f.toString() + "/";
		} else {
			sdCardStatus = false;
		}
		downUtil = new DownUtil(downloadUrl, filePath + fileName, 10);
		try {
			int fileSize = downUtil.getFileSize();
			if (!sdCardStatus) {
				Log.d("nimei", "sdCard不可以用");
				// Without an SD card the file must fit twice into free internal memory: a 40 MB
				// file needs more than 80 MB free, or the update stops with a toast shown on the
				// UI thread.
				if (fileSize * 2 >= MemoryStatus.getAvailableInternalMemorySize()) {// 粗略作一次空间是否足够
					setLoading();
					sendMsgToActivity();
					context.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(context, "手机存储空间不足,无法完成同步", Toast.LENGTH_LONG).show();
						}
					});
					return;
				}
			}
			downUtil.download();
		} catch (Exception e1) {
			Log.d("nimei", "文件读取失败");
			e1.printStackTrace();
			setLoading();
			sendMsgToActivity();
			return;
		}
        
        // Progress is polled every 100 ms on the timer thread: a rate of 0.457 becomes 45 and is
        // sent as 291, and at 100 or more the timer cancels itself so 801 is sent once.
        timer = new Timer();
		timer.schedule(new TimerTask() {  
            @Override
            public void run() {  
                double completeRate = downUtil.getCompleteRate();
                mDownStatus = (int)(100 * completeRate);  
                handler.sendEmptyMessage(291);  
                if (mDownStatus >= 100) {  
                    timer.cancel();  
                    handler.sendEmptyMessage(801);  
                    Log.d("nimei", downUtil.getCompleteRate() + "");
                }  
            }  
        }, 0, 100);
	}
	
	/**
	 * Dismisses the dialog created in onClick, so onClick must run first; any exception from
	 * dismiss, including a null dialog, is caught and printed.
	 */
	public void setLoading() {
		Log.d("nimei", "dialog.dismiss()");
		try {
			dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Does nothing when setHandler was never called.
	 */
	private void sendMsgToActivity() {
		if (h != null) {
			h.sendEmptyMessage(2);
		}
	}
}
