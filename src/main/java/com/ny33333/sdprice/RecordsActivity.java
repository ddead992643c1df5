/*
 * Lets the user enter a price, sales figure and remark for the product passed in the launching
 * intent's "product" extra, posts them on a background thread and reports the outcome. Submit
 * validates the price, shows the progress dialog and starts RecordsThread, which calls the model's
 * insert and sends LOADED to the shared handler. The handler shows the model's info in the shared
 * builder. On success, confirming that dialog calls ret, which hands status and the trimmed price
 * back to the caller and finishes.
 */
package com.ny33333.sdprice;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ny33333.sdprice.bean.PostData;
import com.ny33333.sdprice.bean.Product;
import com.ny33333.sdprice.common.Common;
import com.ny33333.sdprice.decorator.ComponentFactory;
import com.ny33333.sdprice.decorator.TopMenuHeader;
import com.ny33333.sdprice.model.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * @Description 录入价格
 *
 */

public class RecordsActivity extends MyActivity{
	
	Model mModel;
	
	SimpleAdapter adapter;
	
	TextView productName,unit,sales,price,remark;
	
	ProgressDialog progressDialog;
	
	AlertDialog.Builder builder;
	
	List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
	
	Model recordsModel;
	
	/**
	 * Message codes for handler: LOADED follows a record insert, and LOADING follows appending
	 * product rows to list.
	 */
	protected static final int LOAD=0,LOADED=1,LOADING=2;
	
	protected int firstItem,lastItem,mark=1; 
	
	/**
	 * Becomes 1 only when the insert reports status 1; ret returns it to the caller as the
	 * "status" extra.
	 */
	int status=0;
		// 事件
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every message first dismisses the progress dialog that submit opened.
			if(progressDialog.isShowing())progressDialog.dismiss();
			if (msg.what == LOADING){
				adapter.notifyDataSetChanged();
				mark=1;
			}
			else if(msg.what==LOADED){
				// On success the dialog cannot be cancelled, so the user leaves only through
				// Confirm, which calls ret.
				if(recordsModel.getStatus()==1){status=1;
					builder.setMessage(recordsModel.getInfo()).setCancelable(false).setPositiveButton(getResources().getString(R.string.Confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							ret();
						}
					});
				}else{
					// On failure the dialog keeps the Confirm button set in onCreate, which only
					// closes it; an empty info is replaced by a generic send-failed text.
					builder.setMessage(recordsModel.getInfo().equals("")?"发送失败":recordsModel.getInfo());
				}
				builder.setTitle(R.string.tip);
				builder.show();
			}
		}
	};
	
	protected Product product;
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		product=(Product)getIntent().getSerializableExtra("product");
		
		// Without a product there is nothing to record, so the activity warns the user and closes
		// before any layout is set.
		if(product==null || product.equals("")){
			Toast.makeText(this, "请选择一个产品", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
	    // Window features must be requested before setContentView, or the platform throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
	    setContentView(R.layout.records_activity);
	    
	    ComponentFactory cf=new ComponentFactory(this);
	    TopMenuHeader topMenu=cf.getTopMenuHeader();
	    
	    topMenu.topMenuTitle.setText(R.string.addRecords);
	    topMenu.topMenuLeft.setVisibility(View.GONE);
	    topMenu.topMenuRight.setText("返回");
	    topMenu.topMenuRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ret();
			}
		});
		progressDialog=new ProgressDialog(this);
		builder = new AlertDialog.Builder(this);
		// Default button for the shared builder; validation and network dialogs reuse it, so their
		// Confirm only closes them.
		builder.setPositiveButton(R.string.Confirm, null);
		
		productName=(TextView)findViewById(R.id.productName);
		productName.setText("产品："+product.getName());
		price=(TextView)findViewById(R.id.price);
		unit=(TextView)findViewById(R.id.unit);
		unit.setText(product.getUnit());
		sales=(TextView)findViewById(R.id.sales);
		remark=(TextView)findViewById(R.id.remark);
		
		recordsModel=new Model(this, networkState);
		
		Button submit=(Button)findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(price.getText().toString().trim().length()==0){
					price.setText("");
					builder.setMessage("价格不能为空");
					builder.create().show();
				}else{
					// Digits with an optional dot and optional decimals: "12", "12." and "12.5"
					// match, while ".5" and "1,5" do not. The untrimmed text is matched, so
					// surrounding spaces fail here.
					Pattern pattern = Pattern.compile("[0-9]+(\\.[0-9]*)?");
					if(!pattern.matcher(price.getText().toString()).matches()){
						builder.setMessage("价格格式错误");
						builder.create().show();
					}else if(Common.netwrokChecking(RecordsActivity.this)){
						progressDialog.setMessage("数据提交中..");
						progressDialog.show();
						Thread t=new Thread(new RecordsThread());
						t.start();
					}else{
						builder.setMessage("网络错误");
						builder.create().show();
					}
				}
			}
		});
		price.requestFocus();
	    // Forces the soft keyboard open on the price field 300 ms after creation, then cancels the
	    // timer so its thread ends.
	    Timer timer = new Timer();    
	    timer.schedule(new TimerTask() {    
	        public void run() {
	        	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(price, InputMethodManager.SHOW_FORCED);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
				timer.cancel();
	        }    
	    }, 300);    
	}
	
	/**
	 * Uses result code 0 in every case, so the caller tells success apart by the "status" extra.
	 * Reusing the launching intent sends its "product" extra back too.
	 */
	void ret(){
		Intent intent=getIntent();
		Bundle data=new Bundle();
		data.putInt("status", status);
		data.putString("price", price.getText().toString().trim());
		intent.putExtras(data);
		setResult(0,intent);
		finish();
	}
	
    class RecordsThread implements Runnable {
 		public void run() {
 			// Builds a new model for each submission and posts module Records, action insert, the
 			// session's cpid and the product's pid, with price, sales and remark as typed.
 			recordsModel=new Model(RecordsActivity.this, networkState);
 			PostData postData=new PostData();
 			postData.add("m", "Records")
 					  .add("a", "insert")
 					  .add("cpid", Session.getUserInfo().getCpid()+"")
 					  .add("pid",product.getPid()+"")
 					  .add("price",price.getText().toString())
 					  .add("sales",sales.getText().toString())
 					  .add("remark",remark.getText().toString());
 				recordsModel.insert(postData);
 			// Sent whatever the outcome; the handler reads the result from recordsModel.
 			handler.sendEmptyMessage(LOADED);
 		}
 	}
	
	class ProductThread implements Runnable {
		public void run() {
			mModel.select(new PostData().add("m", "Product")
									.add("cpid", Session.getUserInfo().getCpid()+""));
			// Appends without clearing list; LOADING then makes the handler refresh adapter and
			// reset mark to 1.
			list.addAll(mModel.getList());
			handler.sendEmptyMessage(LOADING);
		}
	}
}
