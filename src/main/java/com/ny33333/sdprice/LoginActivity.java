/*
 * Login screen: builds the form and raises the soft keyboard shortly after focus lands on the
 * username field. On the login button it validates input, posts a checkLogin request through
 * Model, and on success stores the returned user in Session and opens IndexActivity. When remember
 * is ticked, the credentials are saved in Base64 form under the keys that MyActivity.autoLogin
 * reads and IndexActivity's logout removes.
 */
package com.ny33333.sdprice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.ny33333.sdprice.bean.PostData;
import com.ny33333.sdprice.bean.UserInfo;
import com.ny33333.sdprice.common.Common;
import com.ny33333.sdprice.common.MyDES;
import com.ny33333.sdprice.decorator.ComponentFactory;
import com.ny33333.sdprice.decorator.TopMenuHeader;
import com.ny33333.sdprice.model.Model;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends MyActivity{
	
	private EditText username;
	private EditText password;
	private CheckBox remmber;
	private Button login;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// MyActivity.onCreate already requested this feature; both requests come before
		// setContentView in login(), as the framework requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		login();
	}
	
	private void login(){
		setContentView(R.layout.login_activity);
		
		
		// This encode and decode round trip only feeds a log line; its result plays no part in the
		// login below.
		String encode ="";
		try {
			encode = MyDES.encode("business", "abc123!@#");
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("nimei", "加密错误");
		}
		
		String decode = MyDES.decodeValue("business", encode);
		Log.d("nimei", "encode: " + encode + " - decode: " + decode + " - " + MyDES.decodeValue("business", "pHhsgQqtwoTFquVn8y6iGA=="));

		/**
		 * 导航菜单 BEGIN
		 */
		ComponentFactory cf = new ComponentFactory(this);
		TopMenuHeader topMenu = cf.getTopMenuHeader();
		topMenu.topMenuTitle.setText(R.string.login);
		topMenu.topMenuRight.setVisibility(View.GONE);
		topMenu.topMenuLeft.setVisibility(View.GONE);
		
		username = (EditText)findViewById(R.id.username);
		username.requestFocus();
		//软键盘延迟弹出
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager)
				LoginActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(username , InputMethodManager.SHOW_FORCED);
				inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				timer.cancel();
			}
		}, 300);
		password = (EditText)findViewById(R.id.password);
		remmber = (CheckBox)findViewById(R.id.remmber);
		login = (Button)findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserInfo _userInfo = null;
				// Connectivity is checked again at tap time rather than relying on networkState
				// from onCreate.
				if(!Common.netwrokChecking(LoginActivity.this)){
					Toast.makeText(LoginActivity.this,R.string.network_error, Toast.LENGTH_LONG).show();
				}else{
					String u = username.getText().toString().trim();
					String p = password.getText().toString().trim();
					// Both fields are trimmed first, so input made only of spaces counts as empty.
					if(u.length()==0 || u.equals("")){
						username.setFocusable(true);
						Toast.makeText(LoginActivity.this,"用户名不能为空", Toast.LENGTH_LONG).show();
					}else if(p.length()==0 || p.equals("")){
						password.setFocusable(true);
						Toast.makeText(LoginActivity.this,"密码不能为空", Toast.LENGTH_LONG).show();
					}else{
						AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
						mModel = new Model(LoginActivity.this,networkState);
						
						// The status and list are read right after select returns, so this handler
						// depends on select finishing its request before returning.
						mModel.select(new PostData().add("m", "Public")
								.add("a", "checkLogin")
								.add("account", u)
								.add("password", p)
								.add("deviceId", Common.getIMEI(LoginActivity.this)));
						
						// Status 1 means success. The first converted bean becomes the Session
						// user, or null when the list is empty, and the screen still moves on to
						// IndexActivity, whose onResume then tries autoLogin.
						if(mModel.getStatus()==1){//验证数据成功
							List<Map<String,Object>> data = mModel.getList();
							
							//将数据转换成bean
							List<Object> list = Common.ListToBean(data,UserInfo.class); 
							_userInfo = list.size() > 0?(UserInfo)list.get(0):null;
							Session.setUserInfo(_userInfo);
							
							if(remmber.isChecked()){//把用户用记住
								// The flag values given to Base64.encode must stay equal to those
								// MyActivity.autoLogin decodes with, or saved logins stop working.
								editor.putString("username", new String(Base64.encode(u.getBytes(),10086)));//用户名
								editor.putString("password", new String(Base64.encode(p.getBytes(),10010)));//用户密码
								editor.commit();
							}
							
							//跳转到首页
							Intent intent = new Intent(LoginActivity.this,IndexActivity.class);
							LoginActivity.this.startActivity(intent);
							// finish() drops the login screen so back from the home screen does
							// not return here.
							LoginActivity.this.finish();
						}else{//验证数据错误
							builder.setTitle("登录失败");
							// The server's info text is shown as the failure reason.
							builder.setMessage(mModel.getInfo()); 
							builder.setNegativeButton(R.string.Confirm, null);
							builder.show();
						}
					}
				}
			}							
		});  
	
	}
	
}
