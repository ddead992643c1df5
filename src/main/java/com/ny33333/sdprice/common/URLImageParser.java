/*
 * Supplies images for HTML text shown through Html.ImageGetter. getDrawable returns a URLDrawable
 * placeholder at once, holding the loading image, and starts an asynchronous load through
 * AsyncImageLoader. When the image arrives, the callback scales it to fit a box 80% of the display
 * width by 300 pixels, centres it horizontally, swaps it into the placeholder and invalidates the
 * host view so the text redraws. get43DrawableByPath and drawableToBitmap separately rescale a
 * drawable to the box width through a bitmap copy.
 */
package com.ny33333.sdprice.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.View;

import com.ny33333.sdprice.R;
import com.ny33333.sdprice.adapter.AsyncImageLoader;

import java.util.ArrayList;
import java.util.List;

public class URLImageParser implements Html.ImageGetter {
	private Activity context;
	AsyncImageLoader imageLoader = new AsyncImageLoader();
	List<URLDrawable> list = new ArrayList<URLDrawable>();
	private View view;
	/**
	 * Width of the box images are fitted into, set in the constructor to 8/10 of the display
	 * width; viewH caps the height at 300.
	 */
	int viewW;
	int viewH = 300;
	
	public URLImageParser(Activity context, View view) {
		this.context = context;
		this.view = view;
		Display display =  context.getWindowManager().getDefaultDisplay();
        viewW = (display.getWidth() * 8 / 10);
	}
	
	@Override
	public Drawable getDrawable(String source) {
		// Declared final so the load callback can replace its drawable later.
		final URLDrawable d = new URLDrawable();
		//Configure default image background
		d.drawable = context.getResources().getDrawable(R.drawable.loading);
		// Download Images from nets
		imageLoader.loadDrawable(context, source, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				// Null results and drawables without an intrinsic width are ignored, leaving the
				// loading image in place.
				if (imageDrawable != null && imageDrawable.getIntrinsicWidth() > 0) {
					Log.d("business", "image not null:" + imageDrawable);
					int imageWidth = 0;
	        		int imageHeight = 0;
	        		int left = 0;
	        		int top = 0;
	        		imageWidth = imageDrawable.getIntrinsicWidth();
	                imageHeight = imageDrawable.getIntrinsicHeight();
	                // With viewW 384, a 768x600 image becomes 384x300 with left 0, while a 200x100
	                // image keeps its size and is centred with left 92.
	                if (imageWidth > viewW) {
	                	imageHeight = viewW * imageHeight / imageWidth;
	                	imageWidth = viewW;
	                } else {
	                	left = (viewW - imageWidth) / 2;
	                }
	                // This second pass caps the height: with viewW 384, a 300x600 image becomes
	                // 150x300 and left is recomputed to 117 so it stays centred.
	                if (imageHeight > viewH) {
	                	imageWidth = viewH * imageWidth / imageHeight;
	                	left = (viewW - imageWidth) / 2;
	                	imageHeight = viewH;
	                }
	                
	                Log.d("nimei", "3 " + imageWidth + " " + imageHeight + " " + left + " " + top);
	                // These bounds place the image inside the placeholder's 0,0,viewW,viewH area
	                // set below.
	                imageDrawable.setBounds(left, top, imageWidth + left, imageHeight + top);
					d.drawable = imageDrawable;
					view.invalidate();
				}
			}
		});
		//set the placeholder bounds until the image is loaded
		d.setBounds(0, 0, viewW, viewH); 
		
		//Return reference to URLDrawable where I can loading image from network
		return d;
	} 
	
	 /**
     * 
     * @param imageDrawable 原图片
     * @return 按显示宽度缩放后的BitmapDrawable类
     */
    public BitmapDrawable get43DrawableByPath(Drawable imageDrawable) {
           Bitmap imageBitMap = drawableToBitmap(imageDrawable);
           // One factor maps the bitmap width onto viewW and is applied to both axes, so the
           // aspect ratio is kept and viewH is ignored; a 192-wide image at viewW 384 doubles in
           // size.
           float scaleWidth = (float) viewW/imageBitMap.getWidth();
           Log.d("nimei", "1: " + viewW + " " + viewH + " " + imageBitMap.getWidth() + " " + imageBitMap.getHeight() + " " + scaleWidth);
           // CREATE A MATRIX FOR THE MANIPULATION
           Matrix m = new Matrix();
           m.postScale(scaleWidth, scaleWidth);
  
           Bitmap resizedBitmap = Bitmap.createBitmap(imageBitMap, 0, 0, imageBitMap.getWidth(), imageBitMap.getHeight(), m, true);
  
           BitmapDrawable bitMapDrawable = new BitmapDrawable(resizedBitmap);
           Log.d("nimei", "2: " + bitMapDrawable.getIntrinsicWidth() + " " + bitMapDrawable.getIntrinsicHeight());
           return bitMapDrawable;
    }
    
    /**
     * 将Drawable转化为Bitmap
     */
    public Bitmap drawableToBitmap(Drawable drawable){
            // Draws the drawable into a new bitmap of its intrinsic size, using ARGB_8888 unless
            // it reports itself opaque; a zero or negative intrinsic size makes createBitmap
            // throw, and setBounds overwrites any bounds the caller set.
            Bitmap bitmap = Bitmap.createBitmap(
                            drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight(),
                            drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            return bitmap;
    }
    
}
