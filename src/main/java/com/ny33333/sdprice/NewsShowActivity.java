/*
 * Shows one news article in detail. The article either arrives whole as a serialized News extra
 * and is bound at once, or only its id arrives. In that case a progress dialog is shown and
 * DataThread fetches the article on a background thread, stores it in the news field and signals
 * the handler, which binds it on the UI thread. bind() fills the header, title, date, an optional
 * image with a tap-to-enlarge overlay, and the HTML body.
 */
package com.ny33333.sdprice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ny33333.sdprice.adapter.AsyncImageLoader;
import com.ny33333.sdprice.bean.News;
import com.ny33333.sdprice.bean.PostData;
import com.ny33333.sdprice.common.Common;
import com.ny33333.sdprice.common.URLImageParser;
import com.ny33333.sdprice.decorator.ComponentFactory;
import com.ny33333.sdprice.decorator.TopMenuHeader;
import com.ny33333.sdprice.model.Model;

public class NewsShowActivity extends MyActivity {
	private TextView title;
	private ImageView news_image,news_image_full;
	private ProgressBar mProgressBar;
	private TextView body;
	private TextView create_date;
	private LinearLayout layout_image_full;
	
	News news;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.news_show_activity);
		
		uMengSetting();
		
		Intent intent 			= getIntent();
		news 					= (News) intent.getSerializableExtra("news");
		String newsId  			= intent.getStringExtra("newsId");
		// When both extras are missing, neither branch runs and the screen stays unbound.
		if(news!=null){
			bind();
		}else if(newsId!=null){
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("数据加载中..");
			progressDialog.show();
			
			Thread thread = new Thread(new DataThread(newsId));
			thread.start();
		}
		
	}

	public void bind(){
		
		ComponentFactory cf = new ComponentFactory(this);
		TopMenuHeader topMenu = cf.getTopMenuHeader();
		topMenu.topMenuTitle.setText(getResources().getString(R.string.detail));
		topMenu.topMenuRight.setVisibility(View.GONE);
		topMenu.topMenuLeft.setVisibility(View.VISIBLE);
		
		topMenu.topMenuLeft.setOnClickListener(new View.OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 				NewsShowActivity.this.finish();
 			}
         });
		
		title 		= (TextView) this.findViewById(R.id.title);
		title.setText(news.getTitle());
		
		create_date = (TextView) this.findViewById(R.id.create_date);
		create_date.setText(Common.TimeStampDate(news.getCreated().toString(), null));
		
		// The image view, its progress bar and the overlay listeners are set up only when the
		// article has a non-empty image URL.
		if (news.getImage()!=null && !news.getImage().equals("")) {
			news_image = (ImageView) findViewById(R.id.news_image);
			mProgressBar = (ProgressBar) findViewById(R.id.mProgressBar);
			mProgressBar.setVisibility(View.VISIBLE);
			mProgressBar.setIndeterminate(false);
			AsyncImageLoader imageLoader = new AsyncImageLoader();
	
	    	// The requested URL is the image address with the newsShowImgSize string resource
	    	// appended.
	    	imageLoader.loadDrawable(NewsShowActivity.this,news.getImage()+this.getResources().getString(R.string.newsShowImgSize), new AsyncImageLoader.ImageCallback(){   
	
	            public void imageLoaded(Drawable imageDrawable, String imageUrl) {   
	            	// A null drawable, or one without a positive width, leaves the progress bar
	            	// showing and the image unset.
	            	if(imageDrawable!=null&&imageDrawable.getIntrinsicWidth()>0){
	            		news_image.setImageDrawable(imageDrawable);   
	            		mProgressBar.setVisibility(View.GONE);
	            	}
	            }   
	        });
	    	
	    	layout_image_full = (LinearLayout) this.findViewById(R.id.layout_image_full);
	    	news_image_full = (ImageView) findViewById(R.id.news_image_full);
	    	
	    	news_image.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			layout_image_full.setVisibility(View.VISIBLE);
	    			// The overlay copies whatever drawable the small view holds at the moment of
	    			// the tap, so a tap before loading finishes shows no article image.
	    			news_image_full.setImageDrawable(news_image.getDrawable());
	    		}
	    	});
	    	
	    	news_image_full.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			layout_image_full.setVisibility(View.INVISIBLE);
	    		}
	    	});
	    	
	    	layout_image_full.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			layout_image_full.setVisibility(View.INVISIBLE);
	    		}
	    	});
		}
		
		
		
		
		body 		= (TextView) this.findViewById(R.id.body);
		
		URLImageParser u = new URLImageParser(this, body);
		// URLImageParser serves as the image getter for img tags in the HTML content and is given
		// the body view the text goes into.
		Spanned content = Html.fromHtml(news.getContent(), u, null);
		title.invalidate();
		body.setText(content);
	}
	
	class DataThread implements Runnable{
		String news_id = null;
				
		public DataThread(String news_id) {
			this.news_id = news_id;
		}
		
		@Override
		public void run() {
			// mModel is replaced on this background thread, and the handler later reads getInfo()
			// from it for the failure toast.
			mModel = new Model(NewsShowActivity.this, true);
			PostData postData = new PostData();
			mModel.select(postData.add("m", "News").add("id", news_id));
					
			// Success needs status 1 and at least one row, and only the first row is mapped into
			// news.
			if(mModel.getStatus()==1 && mModel.getList().size()>0){
				news = (News)Common.MapToBean(mModel.getList().get(0), News.class);
				handler.sendEmptyMessage(1);
			}else{
				handler.sendEmptyMessage(0);
			}
		}
	}
	
	/**
	 * This dialog is created only in the newsId path of onCreate, which is also the only path that
	 * starts DataThread. That is why handleMessage always finds it set.
	 */
	protected ProgressDialog progressDialog;
	
	/**
	 * Built with the activity on the main thread, this Handler delivers DataThread's messages
	 * there. A what of 1 binds the article; any other value shows the model's info.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if(msg.what==1){
				bind();
			}else{
				Toast.makeText(NewsShowActivity.this, mModel.getInfo(), Toast.LENGTH_LONG).show();
			}
		}
	};
	
}
