/*
 * Base for paged list screens. init starts a background HandlerThread whose handler runs
 * mModel.updateData, while a main-thread handler shows and hides the progress views around that
 * work. onScroll requests the next load when the last visible row reaches the end of the current
 * page, and the Observer callback update appends mModel's list to result and refreshes mAdapter.
 * Subclasses must set mModel, postData and mAdapter and provide a layout with mListView before
 * calling init. mark keeps a second load from starting while one is running.
 */
package com.ny33333.sdprice;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ny33333.sdprice.common.Common;
import com.ny33333.sdprice.dialog.ProDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * (1)对BaseAdapter,ListView,AbsListView.OnScrollListener,AdapterView.OnItemClickListener对象的一般性初始化
 * (2)对于事件的处理
 * (3)对于数据的填充改变
 */
public class MyListActivity extends MyActivity implements AdapterView.OnItemClickListener,AbsListView.OnScrollListener,Observer{
	
	protected static final int LOAD=0;
	protected static final int LOADED=1;
	protected static final int LOADING=2;
	protected static final int FULL=3;
	/**
	 * ERROR shares the value 0 with LOAD; LOAD goes to the worker handler and ERROR to the main
	 * one.
	 */
	protected static final int ERROR=0;
	protected MyHandler myHandler;
	/**
	 * 1 means no load is pending; onScroll sets 2 when it queues a load, and LOADED resets it to
	 * 1.
	 */
	protected int mark = 1;
	/**
	 * Rows shown so far: init clears it and update appends to it.
	 */
	protected List<Map<String,Object>> result= new ArrayList<Map<String,Object>>();
	protected int lastItem;
	protected int firstItem;
	protected ProgressBar pbar;
	protected TextView loading;
	protected TextView nodata;
	protected LinearLayout loading_footer;
	protected BaseAdapter mAdapter;
	protected ListView mListView;
	protected ProgressDialog progressDialog;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = ProDialog.setProgressDialog(this);
	}
	
	/**
	 * all data task pack in sub thread
	 */
	protected class MyHandler extends Handler {
		public MyHandler(Looper looper){
			super(looper);
		}
		
		/**
		 * Runs on the getData thread, so updateData works off the main thread, while LOADING
		 * before and LOADED after are posted to the main-thread handler for the view changes.
		 */
		public void handleMessage(Message msg){
			synchronized(this){
				switch (msg.what){
					case LOAD:
						handler.sendEmptyMessage(LOADING);
						mModel.updateData(postData);
						handler.sendEmptyMessage(LOADED);
						break;
					default:
						break;
				}
			}
										
		}
	}
	
	/**
	 * Created with the activity on the main thread, so its messages run where views may be
	 * touched.
	 */
	private Handler handler = new Handler(){			
		public void handleMessage(Message msg) {  
			super.handleMessage(msg);
			switch(msg.what){
				case LOADED:
					mark = 1;
					pbar.setVisibility(View.GONE);
					loading.setVisibility(View.GONE);
					// mModel.update() is called on the main thread once the background fetch has
					// finished.
					mModel.update();
					break;
				case LOADING:
					progressDialog.show();
					pbar.setVisibility(View.VISIBLE);
					loading.setVisibility(View.VISIBLE);
					break;
				case FULL:
					pbar.setVisibility(View.GONE);
					loading.setVisibility(View.GONE);
					Toast.makeText(MyListActivity.this, MyListActivity.this.getResources().getString(R.string.nodata), 
							Toast.LENGTH_LONG).show();
					break;
				case ERROR:
					Log.d("business", "error,missing data");
					break;
				default:
					break;
			}
			// Any message other than LOADING closes the progress dialog, so it stays up only while
			// a load runs.
			if(progressDialog.isShowing() && msg.what != LOADING){
				progressDialog.dismiss();
			}
			
	    }
	};
	
	/*
	 * 当进入列表项时
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		Log.d("business","firstVisibleItem:"+firstVisibleItem);
		Log.d("business","visibleItemCount:"+visibleItemCount);
		Log.d("business","totalItemCount:"+totalItemCount);
		
		// Example: with rows 5 to 14 visible, firstVisibleItem is 5 and visibleItemCount is 10,
		// which gives lastItem 14.
		lastItem = firstVisibleItem+visibleItemCount-1;
		firstItem = firstVisibleItem;
		
		//在转变过程中可能有几个进程同时进入到这里并且都为true，重复加载，导致显示效果不佳
		//故在这里只能是该进程才能进入进行标记运行
		if(lastItem==mModel.getPage()*mModel.getListRows()-1 && mModel.getList().size()>=
		mModel.getListRows() && mark == 1){
			mark = 2;//当该变量为2时说明滚动条已经移动到了最后一位
			myHandler.sendEmptyMessage(LOAD);
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Log.d("business", "onScrollStateChanged");
		Log.d("business", "scrollState:"+scrollState);
		Log.d("business", "lastItem:"+lastItem+",firstItem:"+firstItem);
		
	}
	
	
	/**
	 * Hook for subclasses to rewrite row values; the base returns the list unchanged.
	 */
	protected List<Map<String,Object>> changeListValue(List<Map<String,Object>> list){
		//特需更改数据值，可重载该方法，返回list即可
		return list;
	}
	
	public void init(){
		
		result.clear();
		
		// Quitting the previous looper ends the earlier worker thread, so calling init again
		// leaves only one thread fetching.
		if(myHandler != null) myHandler.getLooper().quit(); //上一次的加载线程结束
		HandlerThread ht = new HandlerThread("getData");
		ht.start();
		myHandler = new MyHandler(ht.getLooper());
		
		LayoutInflater inflater = LayoutInflater.from(this);
		loading_footer=(LinearLayout)inflater.inflate(R.layout.loading_progress_bar, null);
		pbar = (ProgressBar)loading_footer.findViewById(R.id.mProgressBar);
		loading = (TextView)loading_footer.findViewById(R.id.loading);
		
		mListView = getListView();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
				
		// The first page loads at once; later pages come from onScroll.
		myHandler.sendEmptyMessage(LOAD);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the worker thread together with the activity.
		if(myHandler != null) myHandler.getLooper().quit();
	}
	
	protected ListView getListView(){
		return (ListView)findViewById(R.id.mListView);
	}
	
	/**
	 * Sets v's height to the screen height minus 60px and the status bar, and minus 90px more when
	 * a navigation view exists. Example: an 800px screen with a 25px status bar gives 715, or 625
	 * with navigation.
	 */
	public void setViewHeight(View v){
		Display display_new = this.getWindowManager().getDefaultDisplay();
		int screen_height_new = display_new.getHeight();
		if(findViewById(R.id.navigation) == null){
			v.getLayoutParams().height = screen_height_new-60-Common.getStatusBarHeight(this);
		}else{
			v.getLayoutParams().height = screen_height_new-90-60-Common.getStatusBarHeight(this);
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Appends rather than replaces, so each finished load adds its rows to those already
		// shown.
		result.addAll(mModel.getList());
		mAdapter.notifyDataSetChanged();
        progressDialog.dismiss();
		Log.d("business", "come to update");
	}
	
	
	
}
