/*
 * Home screen shown after login. onCreate sizes a two-column grid of six tiles from the screen
 * width and wires each tile to start another activity. It also sets up a logout confirmation that
 * clears the stored credentials and returns to LoginActivity. onResume requires a user in Session
 * and tries autoLogin before sending the user back to the login screen, and onKeyDown needs two
 * back presses within two seconds to end the process. The one-time update flag lives in the
 * Session application object and the press timer in a static field, so both outlast recreation of
 * this activity.
 */
package com.ny33333.sdprice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.slavesdk.MessageManager;
import com.ny33333.sdprice.bean.UserInfo;
import com.ny33333.sdprice.common.Common;
import com.ny33333.sdprice.decorator.ComponentFactory;
import com.ny33333.sdprice.decorator.TopMenuHeader;
import com.ny33333.sdprice.model.AdModel;
import com.umeng.update.UmengUpdateAgent;

/**
 * 首页
 *
 */
public class IndexActivity extends MyActivity{
	private int uid = 0;
	private String key = "";
	
	LinearLayout center;
	TextView entering;
	TextView recognition;
	TextView news;
	TextView feedback;
	TextView call;
	TextView ucenter;
	
	ImageView logout;
	
	AlertDialog.Builder builder = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.index_activity);
        
        /**
         * 当按过home/power off键后，重新打开该程序，会调用本方法
         */
        Log.d("nimei", "重新创建Index");
        // Clearing the static timestamp means a back press made before the activity was recreated
        // cannot count as the first of a double press.
        lastClickTime = 0;
        
        // The flag is kept in the Session application object, so the update check runs only while
        // it is still 0 and a network was found in MyActivity.onCreate; after that, recreations of
        // this screen skip it.
        int flag = session.getUpdate();
        //检查版本更新
		if(networkState && flag == 0){
			//检查程序是否有升级
			UmengUpdateAgent.setUpdateOnlyWifi(false);
			UmengUpdateAgent.update(this);
			session.setUpdate(1);
		}
        
        mModel = new AdModel(this, networkState);
        Display display = getWindowManager().getDefaultDisplay();
        int screen_width = display.getWidth();
        ComponentFactory cf = new ComponentFactory(this);
        TopMenuHeader topMenu = cf.getTopMenuHeader();
        topMenu.topMenuLeft.setVisibility(View.GONE);
        topMenu.topMenuRight.setVisibility(View.GONE);
        topMenu.topMenuTitle.setText("顺德物价局价格监测移动采集系统");
        topMenu.topMenuTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Common.dip2px(this, 11));
        
        
        LinearLayout  left = (LinearLayout)findViewById(R.id.linearlayout_left);
        // The side columns collapse to zero width and the center column takes the full screen
        // width, in raw pixels from the Display.
        left.getLayoutParams().width = 0;
        
        LinearLayout right = (LinearLayout)findViewById(R.id.linearlayout_right);
        right.getLayoutParams().width = 0;
        
        LinearLayout _center = (LinearLayout)findViewById(R.id.linearlayout_center);
        _center.getLayoutParams().width = screen_width;
        
        //设置win8风格 start
        center = (LinearLayout)findViewById(R.id.center);
        ViewGroup.LayoutParams p = center.getLayoutParams();
        RelativeLayout logout_rly = (RelativeLayout)findViewById(R.id.rly_logout);
        // The tile area is the screen width minus the logout column's layout width, so that column
        // needs a fixed pixel width in the layout; a match or wrap constant is negative and would
        // make the area wider than the screen.
        int temp = screen_width - logout_rly.getLayoutParams().width;
        p.width = temp;
        
        // Two tiles share a row with a 10dp gap, and each tile keeps a 130 wide to 123 high ratio.
        // Example: a 720px screen with an 80px logout column gives 640; if 10dp is 20px, the width
        // is (640-20)/2 = 310 and the height is (int)(310*123/130) = 293.
        int width = (temp-Common.dip2px(this, 10))/2;
        
        int height = (int)(width * 123f/130);
        
        entering = (TextView)findViewById(R.id.entering);
        entering.getLayoutParams().width = width;
        entering.getLayoutParams().height = height;
        // Each tile only starts another activity, so this screen stays on the back stack beneath
        // it.
        entering.setOnClickListener(new View.OnClickListener() {
        	 @Override
             public void onClick(View v) {
                 Intent intent = new Intent(IndexActivity.this, ProductListActivity.class);
                 startActivity(intent);
             }
        });
        
        recognition = (TextView)findViewById(R.id.recognition);
        recognition.getLayoutParams().width = width;
        recognition.getLayoutParams().height = height;
        recognition.setOnClickListener(new View.OnClickListener() {
       	 @Override
            public void onClick(View v) {
                Intent intent = new Intent(IndexActivity.this, PhotoActivity.class);
                startActivity(intent);
            }
       });
        
        news = (TextView)findViewById(R.id.news);
        news.getLayoutParams().width = width;
        news.getLayoutParams().height = height;
        news.setOnClickListener(new View.OnClickListener() {
        	 @Override
             public void onClick(View v) {
                 Intent intent = new Intent(IndexActivity.this, NewsListActivity.class);
                 // NewsListActivity receives the news title string under cat_name.
                 intent.putExtra("cat_name", getResources().getString(R.string.news));
                 startActivity(intent);
             }
        });
        
        feedback = (TextView)findViewById(R.id.feedback);
        feedback.getLayoutParams().width = width;
        feedback.getLayoutParams().height = height;
        feedback.setOnClickListener(new View.OnClickListener() {
        	 @Override
             public void onClick(View v) {
                 Intent intent = new Intent(IndexActivity.this, FeedbackActivity.class);
                 // parentId and parentName are passed as strings for the target screen to read.
                 intent.putExtra("parentId", "2");
                 intent.putExtra("parentName", 
                 		IndexActivity.this.getResources().getString(R.string.feedback));
                 startActivity(intent);
             }
        });
        
        call = (TextView)findViewById(R.id.call);
        call.getLayoutParams().width = width;
        call.getLayoutParams().height = height;
        call.setOnClickListener(new View.OnClickListener() {
        	 @Override
             public void onClick(View v) {
                 Intent intent = new Intent(IndexActivity.this, PhoneActivity.class);
                 intent.putExtra("parentId", "3");
                 intent.putExtra("parentName",
                 		IndexActivity.this.getResources().getString(R.string.call));
                 startActivity(intent);
             }
        });

        ucenter = (TextView)findViewById(R.id.ucenter);
        ucenter.getLayoutParams().width = width;
        ucenter.getLayoutParams().height = height;
        ucenter.setOnClickListener(new View.OnClickListener() {
        	 @Override
             public void onClick(View v) {
                 Intent intent = new Intent(IndexActivity.this, UcenterActivity.class);
                 // The user-center tile sends the same parentId and call title as the call tile.
                 intent.putExtra("parentId", "3");
                 intent.putExtra("parentName",
                 		IndexActivity.this.getResources().getString(R.string.call));
                 startActivity(intent);
             }
        });

        
        logout = (ImageView)findViewById(R.id.logout);
        logout.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		builder = new AlertDialog.Builder(IndexActivity.this);  
        		builder.setTitle(R.string.tip);//设置警告对话框的标题  
        		// The positive button carries the Cancel label and only closes the dialog; logout
        		// happens on the negative button, which carries the Confirm label.
        		builder.setMessage("确定要退出登陆吗??").setCancelable(false).
        		setPositiveButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {									
        			@Override
        			public void onClick(DialogInterface dialog, int id) {
        				dialog.cancel();
        			}
        		}).
        		setNegativeButton(getResources().getString(R.string.Confirm), new DialogInterface.OnClickListener() {//退出按钮  
        			@Override
        			public void onClick(DialogInterface dialog, int id) {
        				// With the Session user and both stored credential keys cleared, autoLogin
        				// later finds empty strings, so the next guarded screen ends at the login
        				// screen instead of signing back in.
        				Session.setUserInfo(null);
        				editor.remove("username");
        				editor.remove("password");
        				editor.commit();
        				
        				Intent intent = new Intent(IndexActivity.this, LoginActivity.class);
        				startActivity(intent);//返回登录界面  
        				// finish() keeps back from LoginActivity from returning to this screen.
        				finish();
        			}
        		});
        		builder.create().show();//创建AlertDialog对象并显示 
        	}
        });
        //设置win8风格 end
        
        cf.setFooterNavigation();
        //启动个推
        MessageManager.getInstance().initialize(this.getApplicationContext());
        
    }		
    
	@Override
	protected void onResume() {
		super.onResume();
		// super.onResume runs first so MyActivity's analytics resume is recorded. With no user in
		// Session, autoLogin(true) tries the saved credentials without redirecting on its own. If
		// that fails, this screen opens LoginActivity with code "0", finishes and returns at once.
		UserInfo userInfo = Session.getUserInfo();
		if(userInfo == null){
			if(!autoLogin(true)){
				//此时没法自动登陆
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("code", "0");
				startActivity(intent);
				finish();
				return;
			}
		}
	}

	/**
	 * 是否再按一次退出
	 */
    private static long lastClickTime = 0;
    /**
     * Keys other than back get default handling. A back press within 2000 ms of the recorded one
     * finishes the activity and kills the process; otherwise the time is stored, a hint toast is
     * shown and false is returned. Example: presses at 10000 and 11500 ms differ by 1500 and exit,
     * while presses at 10000 and 12500 differ by 2500 and only restart the window. Because
     * lastClickTime starts at 0, the first press gives a huge difference and never exits.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event);
    	boolean flag = false;
        long currentTime = System.currentTimeMillis();  
        long timeD = currentTime - lastClickTime;  
        // The lower bound also rejects a difference of zero or less, such as after the clock moved
        // backwards.
        if (0 < timeD && timeD < 2000) {
            this.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            flag = super.onKeyDown(keyCode, event);
        } else {
        	lastClickTime = currentTime;
        	Toast.makeText(this, "再按一次即可退出", Toast.LENGTH_SHORT).show();
		}
        return flag;
    }
    
}
