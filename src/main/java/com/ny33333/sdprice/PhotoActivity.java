/*
 * Captures a photo with the system camera, shows a shrunk copy and uploads it. startCamera picks a
 * timestamped file on the SD card and has the camera write there. onActivityResult scales the
 * result to the screen width, displays it and overwrites the file with that scaled JPEG. The
 * upload button posts the file on a background thread, and the handler reports the outcome on the
 * UI thread, deleting the file on success. The file field is the state shared by these steps, and
 * it is kept across recreation through the saved instance state.
 */
package com.ny33333.sdprice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ny33333.sdprice.common.Common;
import com.ny33333.sdprice.common.Upload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class PhotoActivity extends MyActivity {

	private ImageView img;
	private TextView remake;
	private TextView upload;
	/**
	 * Null until a capture starts. It is reset to null after a successful upload or an
	 * out-of-memory failure, after which an upload tap is only logged.
	 */
	private File file = null;
	//拍照的请求标志
	private static final int TAKE_PHOTO_ID = 1;


	/**
	 * The user's cpid is appended to this URL for each upload.
	 */
	private static final String FILE_UPLOADER_URL = "http://upload.example/Api/File/upload/cpid/";
	
	ProgressDialog progressDialog;
	
	/**
	 * A rejected upload replaces this with the server's info text, and every failure outcome shows
	 * it, so a later network failure repeats the last server message.
	 */
	private String errorTip = "图片上传失败,请重试!!";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_activity);

		img 	= (ImageView) findViewById(R.id.img);
		remake	= (TextView)findViewById(R.id.remake);
		remake.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCamera();
			}
		});
		upload	= (TextView)findViewById(R.id.upload);
		upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Upload starts only when the capture file exists as a regular file.
				if(file!=null && file.exists() && !file.isDirectory()){
					progressDialog.setMessage("图片上传中..");
					progressDialog.show();
					Thread t = new Thread(uploadThread);
					t.start();
				}else{
					Log.d("nimei", "图片不存在");
				}
			}
		});
		
		progressDialog = new ProgressDialog(this);
		
		Log.d("nimei", "onCreate");
		
		// A screen rebuilt while the camera is open keeps waiting for that capture's file.
		if(savedInstanceState == null){
			startCamera();
		}else{
			file = (File) savedInstanceState.getSerializable("file");
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// File is Serializable, so the pending capture path survives recreation; null is stored
		// when no capture is pending.
		outState.putSerializable("file", file);
	}

	
	//定义调用系统摄像头的回调事件
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		super.onActivityResult(requestCode, resultCode, data);
		if(TAKE_PHOTO_ID==requestCode && resultCode == Activity.RESULT_OK
				&& file != null){
			try{
				Drawable   drawable = Drawable.createFromPath(file.toString());
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				// widthOfScreen sets the target width, and resizeBitmap derives the height from
				// the aspect ratio.
				bitmap = resizeBitmap(bitmap, widthOfScreen);
				
				img.setImageBitmap(bitmap);
				//保存图片
				saveBitmap(bitmap);
			}catch(OutOfMemoryError msg){
				Toast.makeText(PhotoActivity.this, "内存不足，请释放后再重试!!", Toast.LENGTH_LONG).show();
				file.delete();
				file = null;
			}
		}
	}
	
	//定义处理消息事件
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// A what of 1 is success. 0 means the server rejected the file, and -1 means no
			// parsable reply or an IO error; both show errorTip.
			if(msg.what==1){
				file.delete();
				file = null;
				Toast.makeText(PhotoActivity.this, "图片上传成功", Toast.LENGTH_SHORT).show();
			}else if(msg.what==2){
				Toast.makeText(PhotoActivity.this, errorTip, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(PhotoActivity.this, errorTip, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	Runnable uploadThread = new Runnable(){
		@Override
		public void run() {
			try {
				// Runs off the UI thread and reports only through handler messages. Each path that
				// ends normally sends a single message, since both status branches return right
				// after sending.
				String result = Upload.post(FILE_UPLOADER_URL+Session.getUserInfo().getCpid(),file.toString()); 
				Log.d("nimei", "结果: "+result);
				Map<String, Object> resultList = Common.stringToMap(result);
				if(resultList!=null){
					if(resultList.get("status")!=null && resultList.get("status").toString().equals("1")){
						//上传成功
						handler.sendEmptyMessage(1);
						return;
					}else{
						errorTip = resultList.get("info")!=null?resultList.get("info").toString():"图片上传失败!";
						handler.sendEmptyMessage(0);
						return;
					}
				}
			} catch (IOException e) {
				Log.d("nimei", "文件上传时异常");
				e.printStackTrace();
			}
			
			handler.sendEmptyMessage(-1);
		}
	};
	
	//启动照相操作
	void startCamera(){
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){//判断SD卡是否存在
			Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			Log.d("nimei", " File.separator "+File.separator);
			SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");//设置日期格式
			String dateSfx =	df.format(new Date()); 
			// The yyMMddHHmmss stamp yields twelve digits plus .jpg, so two captures within the
			// same second share one file name.
			file				= new File(Common.getsdCardPath("/sdprice/photo/").toString()+File.separator+dateSfx+".jpg");
			Log.d("nimei", "file is : "+file.toString());
			// With EXTRA_OUTPUT the camera writes the full image to this file, and
			// onActivityResult reads it from there rather than from the returned intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(intent, TAKE_PHOTO_ID); 
		}else{
			Toast.makeText(PhotoActivity.this, "请插入SD卡", Toast.LENGTH_LONG).show();
		}
	}
	
	//保存到SD卡上
	void saveBitmap(Bitmap bitmap){
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    // The JPEG is written at quality 100, and the bytes overwrite the original camera
		    // file, so the upload sends the scaled version.
		    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		    byte[] photoBytes = baos.toByteArray();
		    
		    FileOutputStream fos = new FileOutputStream(file);
			try{
				fos.write(photoBytes);
			}finally{
				// The stream is closed even when write throws. Errors are only printed, and the
				// method returns normally.
				fos.close();
			}
			Log.d("info", "onPictureTaken - wrote bytes: " + photoBytes.length);
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 对bitmap进行等比例缩放，并回收原来的bitmap
	 * 
	 */
	public Bitmap resizeBitmap(Bitmap bitmap, int newWidth)
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float temp = (float)height / (float)width;
		// Example: a 3264×2448 image with newWidth 720 gives temp 0.75 and newHeight 540, so both
		// scale factors are about 0.2206.
		int newHeight = (int)((float)newWidth * temp);//根据新的宽度，等比例的计算高度的缩放值
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float)newHeight) / height;
		Matrix matrix = new Matrix();//创建操作图片的matrix对象
		matrix.postScale(scaleWidth, scaleHeight);//缩放图片动作
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width,height, matrix, true);//创建新的图片对象
		// The input bitmap is recycled unless it is the one returned (no scaling needed), so callers
		// must use only the returned one.
		if(resizedBitmap != bitmap) bitmap.recycle();
		return resizedBitmap;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if ((this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)){
			
		}else if((this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)){
			
		}
		super.onConfigurationChanged(newConfig);
	}
	
	
	
	
}
