/*
 * Base activity for the app's screens. onCreate sets full-screen window flags, reads the Session
 * application object, probes connectivity, registers analytics error reporting, measures the
 * screen and opens the shared preferences that hold saved credentials. Subclasses rely on the
 * protected fields it fills, so super.onCreate must run before they use session, networkState, sp
 * or editor. autoLogin replays stored credentials through Model and either returns the outcome or
 * sends the user to LoginActivity.
 */
package com.ny33333.sdprice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.ny33333.sdprice.bean.PostData;
import com.ny33333.sdprice.bean.Templates;
import com.ny33333.sdprice.bean.UserInfo;
import com.ny33333.sdprice.common.Common;
import com.ny33333.sdprice.model.Model;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;

/**
 *Activity Global code encapsulation
 */
public class MyActivity extends Activity {
	
	protected Model mModel;
	protected PostData postData;
	protected ListFragment mFrag;
	private int mTitleRes;
	protected boolean restart = false;//标记该activity对象是否已经调用了onRestart()
	protected Templates templates;
	protected int widthOfScreen = 0;
	protected int heightOfScreen = 0;
	protected DisplayMetrics dm;
	/**
	 * Set by checkNetworkState and false until onCreate has run it.
	 */
	protected boolean networkState = false;
	/**
	 * checkNetworkState writes this only when the active network's type is WIFI; otherwise it
	 * keeps its earlier value, initially empty.
	 */
	protected String networkName = "";
	
	protected SharedPreferences sp;
	protected SharedPreferences.Editor editor;
	protected Session session;
	
	Toast toast;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去除标题（必须在setContentView前面），全面屏
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		//键盘默认不出现
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		session = getSession();
		//监测网络
		checkNetworkState();
		//友盟配置
		uMengSetting();
		//获取屏幕的尺寸
		dm = new DisplayMetrics();
		// A failure here is only logged, and the sizes read below then come from whatever dm
		// holds.
		try{
			getWindowManager().getDefaultDisplay().getMetrics(dm);
		}catch(Exception e){
			Log.d("business", "get the Metrics Error!");
		}
		Log.d("business", "densityDpi:"+dm.densityDpi);
		heightOfScreen = dm.heightPixels;
		widthOfScreen = dm.widthPixels;
		// The file name comes from Common; the same file holds the saved username and password
		// that autoLogin reads.
		sp = getSharedPreferences(Common.getSharedPreferencesFile(), MODE_PRIVATE);
		editor = sp.edit();
		templates = new Templates(sp);
		postData = new PostData();
		toast = new Toast(this);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		UserInfo userInfo = Session.getUserInfo();//获取登陆用户信息
	}
	
	public void onRestart(){
		super.onRestart();
		// Set once the activity returns from being stopped, so subclasses can tell a restart from
		// a first start.
		restart = true;
	}
	
	/**
	 * 定义一个友盟分析全局配置
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * 检测网络状态
	 */
	public boolean checkNetworkState() {
		boolean flag = false;
		ConnectivityManager manager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		// A missing or unavailable active network clears networkState and shows a toast; this runs
		// in every screen's onCreate.
		if (networkinfo == null || !networkinfo.isAvailable()) {
			// 当前网络不可用处理
			Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();
			flag = false;
			networkState = false;
		} else {
			flag = true;
			networkState = true;
			if(networkinfo.getTypeName().equals("WIFI")){
				networkName = networkinfo.getTypeName();
			}
			// 当前网络可用处理
		}
		return flag;
	}
	
	/**
	 * 进行友盟设置
	 */
	public void uMengSetting(){
		//当出现crash或者error错误时，发送数据
		MobclickAgent.onError(this);
	}
	
	public Session getSession(){
		// The cast holds only when the manifest's application class is Session.
		return (Session)getApplication();
	}
	
	/**
	 * 
	 * @param flag true不跳转  false跳转
	 */
	public boolean autoLogin(boolean flag){
		// When both saved values are present, they are Base64-decoded with the same flag values
		// used when saving and posted to checkLogin with an empty deviceId. Status 1 with a
		// non-empty list puts the first user in Session and yields true, and missing values yield
		// false without a request. When flag is false and login failed, LoginActivity is opened
		// with code "0" and this activity finishes.
		boolean result = false;
		String name = sp.getString("username", "");
		String pwd = sp.getString("password", "");
		if(name!=null && name.length()>0 && pwd!=null && pwd.length()>0){
			name = new String(Base64.decode(name.getBytes(), 10086));
			pwd = new String(Base64.decode(pwd.getBytes(), 10010));
			Model model = new Model(MyActivity.this,networkState);
			model.select(new PostData().add("m", "Public").add("a", "checkLogin").add("account", name).add("password", pwd).add("deviceId", ""));
			if (model.getStatus() == 1) {
				List<Map<String, Object>> data = model.getList();
				// 将数据转换成bean
				List<Object> list = Common.ListToBean(data, UserInfo.class);
				if (list != null && list.size() > 0) {
					Log.d("nimei", this.getClass().getSimpleName());
					Session.setUserInfo((UserInfo) list.get(0));
					result = true;
				}
			}
		}
		if(result || flag){
			return result;
		}
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("code", "0");
		startActivity(intent);
		finish();
		return result;
		
	}
	
}
