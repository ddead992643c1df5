/*
 * A product price-entry screen where each row of the inherited result list can be edited in a
 * dialog, saved on its own, or sent together with the other rows in one batch. Row edits go
 * through openRecordDialog and RecordsThread, and the batch goes through the submit button and
 * SubmitThread. Both background runnables report back through the shared handler, which refreshes
 * the adapter. The hasRecord value of a row drives the flow: null rows cannot be edited, "1" marks
 * a saved entry, "2" marks an entry being saved, and any other value is left for the batch submit.
 */
package com.ny33333.sdprice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ny33333.sdprice.adapter.ProductAdapter;
import com.ny33333.sdprice.bean.PostData;
import com.ny33333.sdprice.common.Common;
import com.ny33333.sdprice.decorator.ComponentFactory;
import com.ny33333.sdprice.decorator.TopMenuHeader;
import com.ny33333.sdprice.model.Model;
import com.ny33333.sdprice.model.ProductModel;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONStringer;

public class ProductListActivity extends MyListActivity {

	/**
	 * Row index of the dialog opened last; openRecordDialog sets it, and onActivityResult writes
	 * into that row.
	 */
	private int pt =0;  //当前position
	/**
	 * Row count taken at batch submit time; sendMsg compares its counter against it.
	 */
	int productSize=0; //列表大小
	int count = 0; //测试网络是否提交成功
	Dialog recordDialog; //提示窗口
	TextView search_kw;  //搜索框
	ImageView search_btn;//搜索按钮
	private static long lastClickTime = 0;
	
	/**
	 * Wires the header buttons and search before building the model and adapter; init() runs last,
	 * after mModel, mAdapter and postData are assigned.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_list_activity);
		ComponentFactory cf = new ComponentFactory(ProductListActivity.this);
		TopMenuHeader topMenu=cf.getTopMenuHeader();
		topMenu.topMenuTitle.setBackgroundResource(R.drawable.btn_import);
		topMenu.topMenuTitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// For every row not yet saved ("1"), copies prev_price into price; rows with null
				// hasRecord are skipped.
				int size = result.size();
				for(int i=0;i<size;i++){
					Map<String, Object> map = result.get(i);
					if (map.get("hasRecord") != null) { //原始数据
						if (!map.get("hasRecord").toString().equals("1")) { //1已输入
							map.put("price", map.get("prev_price"));
						}
					}
				}
				// A message with what 1 only dismisses the progress dialog and redraws the list.
				handler.sendEmptyMessage(1);
			}
		});
		
		topMenu.topMenuLeft.setVisibility(View.VISIBLE);
		topMenu.topMenuLeft.setBackgroundResource(R.drawable.back);
		topMenu.topMenuLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ProductListActivity.this.finish();
			}
		});
		
		topMenu.topMenuRight.setVisibility(View.VISIBLE);
		topMenu.topMenuRight.setBackgroundResource(R.drawable.submit);
		topMenu.topMenuRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ignores a second tap within one second, so one batch is not posted twice.
				if( isFastDoubleClick()){
					return;
				}
				progressDialog.setMessage("数据提交中..");
				progressDialog.show();
				productSize = result.size();
				JSONStringer jsonArray = new JSONStringer();
				try {
					jsonArray.array();
				} catch (JSONException e1) {
					Log.d("nimei","异常1");
					e1.printStackTrace();
				}
				
				for (int i = 0; i < productSize; i++) {
					Map<String, Object> map = result.get(i);
					// Only rows with non-null hasRecord that are not already "1" go into the
					// batch; saved rows were already sent one by one.
					if(map.get("hasRecord") != null){ //原始数据 
						if(!map.get("hasRecord").toString().equals("1")){ //1已输入
							JSONStringer jsonObject = new JSONStringer();
							try {
								jsonObject.object()
										.key("price").value(map.get("price").toString())
										.key("sales").value(map.get("sales").toString())
										.key("remark").value(map.get("remark").toString())
										.key("pid").value(map.get("pid").toString())
										.endObject();
								jsonArray.value(jsonObject);
							} catch (JSONException e) {
								Log.d("nimei","异常2");
								e.printStackTrace();
							}
						}
					}			
				}
				try {
					jsonArray.endArray();
				} catch (JSONException e) {
					Log.d("nimei","异常");
					e.printStackTrace();
				}
				// The network post runs off the UI thread; SubmitThread reports through the
				// handler, which closes the progress dialog.
				Thread thread = new Thread(new SubmitThread(jsonArray.toString()));
				thread.start();
			}
		});
		
		search_kw=(EditText) this.findViewById(R.id.search_kw);
		search_btn = (ImageView) this.findViewById(R.id.search_btn);
		search_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String kw =search_kw.getText().toString().trim();
				if(kw.length()>0){
					int size = result.size();
					for(int i=0;i<size;i++){
						// lastIndexOf > -1 is a plain "contains" test; the first matching row is
						// scrolled to. For example, "ab" matches the name "cab".
						if(result.get(i).get("name").toString().lastIndexOf(kw)>-1){
							mListView.setSelection(i);
							Log.d("nimei", "当前位置"+i);
							break;
						}						
					}
				}
				
				// Hides the keyboard whether or not a match was found, and also when the keyword
				// is empty.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
                imm.hideSoftInputFromWindow(search_kw.getWindowToken(), 0);
			}
		});
		
		// One shared builder shows short error messages with just a Confirm button.
		builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(R.string.Confirm, null);
		mModel = new ProductModel(this, networkState);
		mModel.addObserver(this);
		super.mAdapter = new ProductAdapter(this, result, R.layout.product_list_adapter_2, new String[] {
				"name", "price", "sales", "hasRecord"}, new int[] { R.id.product_name, R.id.price, R.id.sales, R.id.result });
		postData.add("a", "index2").add("m", "Product");
		this.init();
	}
	
	 
   @Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {		
		// Rows without hasRecord are not editable, so a tap on them does nothing.
		if(result.get(position).get("hasRecord") != null)
			openRecordDialog(position);
	}	
 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Acts only when requestCode and resultCode are both 0 and the intent carries extras;
		// status 1 puts the returned price into row pt and then reloads the model.
		if ((intent != null) && (requestCode == 0) && (resultCode == 0)) {
			Bundle data = intent.getExtras();
			int status = data.getInt("status");
			if(pt>-1){
			if(status==1){
				result.get(pt).put("price", data.getString("price"));
				mModel.clear();
				mModel.update();
				Log.d("nimei", "数据更新了"+pt+" "+result.get(pt).get("hasRecord").toString());
			}
			}
		}
	}	

	@Override
	protected ListView getListView() {
		return (ListView) findViewById(R.id.mListView);
	}
	
	/**
	 * 录入数据对话框
	 * @param position
	 */
    AlertDialog.Builder builder;
	/**
	 * The dialog is filled from the row map, so unit, price, sales and remark must all be non-null
	 * there.
	 */
	void openRecordDialog(int position){
		// Kept for onActivityResult, which writes into this same row.
		pt = position;
		final int position_=position;
		final Map<String, Object> map=result.get(position);
              
        AlertDialog.Builder recordBuilder = new AlertDialog.Builder(this);
        recordBuilder.setTitle(map.get("name").toString());
        
        View view = LayoutInflater.from(this).inflate(R.layout.records_dialog, null);
        final TextView unit = (TextView) view.findViewById(R.id.unit);
        final EditText price = (EditText) view.findViewById(R.id.price);
        final EditText sales = (EditText) view.findViewById(R.id.sales);
       final  EditText remark = (EditText) view.findViewById(R.id.remark);
      //默认数据
  	  unit.setText(map.get("unit").toString()); 
  	  price.setText(map.get("price").toString());
  	  // Puts the cursor after the current price so typing extends it.
  	  price.setSelection(map.get("price").toString().length());//光标移到最后
  	  sales.setText(map.get("sales").toString());
  	  remark.setText(map.get("remark").toString());
        
      price.requestFocus();//默认点
      // Shows the keyboard 300 ms later, once the dialog has opened; the timer cancels itself
      // after its single run.
      Timer timer = new Timer();//计时器:系统弹出软键盘需要时间
  	  //默认弹出软键盘
      timer.schedule(new TimerTask() {
			public void run() {
			InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputManager.showSoftInput(price, InputMethodManager.SHOW_FORCED);
			inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			timer.cancel();
			}
	},300);        
        recordBuilder.setView(view);
        String actionName = "确定";
        // A row saved before ("1") shows an edit label, and the save becomes an update in
        // RecordsThread.
        if(map.get("hasRecord").toString().equals("1")){
        	actionName = "修改";
        }

        recordBuilder.setPositiveButton(actionName, new DialogInterface.OnClickListener() {
            @Override
		    public void onClick(final DialogInterface dialog, int which) {
            // Accepts digits with an optional dot and decimals: "12", "12." and "12.50" pass,
            // while ".5", "" and "1,2" fail.
            Pattern pattern = Pattern.compile("[0-9]+(\\.[0-9]*)?");
            if(pattern.matcher(price.getText().toString()).matches() == false){
            	builder.setMessage("价格格式错误");
            	builder.create().show();
            	try {
					// Clearing mShowing on the dialog's superclass keeps the dialog open after a
					// bad price, so the user can correct it.
					Field field = dialog.getClass().getSuperclass().getDeclaredField( "mShowing" );
					field.setAccessible( true );
					field.set(dialog, false); //设置false对话框就不会消失
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
            }else{
            try {
				// A valid price restores mShowing, which an earlier bad price cleared, so the
				// dialog closes after this click.
				Field field = dialog.getClass().getSuperclass().getDeclaredField( "mShowing" );
				field.setAccessible( true );
				field.set(dialog, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
            // With no network, the row keeps its hasRecord value and only an error message
            // appears.
            if(Common.netwrokChecking(ProductListActivity.this)){
	            Thread t = new Thread(new RecordsThread(map.get("hasRecord").toString(),map.get("pid").toString(),price.getText().toString(),sales.getText().toString(),remark.getText().toString(),position_));
	            // Built with new Message(), so what is 0 and the handler reads arg1. Value 3 marks
	            // the row "2" at once, before the request starts. RecordsThread later sets it to
	            // "1" on success, or back to the old hasRecord value on failure.
	            Message msg = new Message();
				msg.arg1 = 3;
				msg.arg2 = position_;
				handler.handleMessage(msg);
	            t.start();
            } else {
            	builder.setMessage("网络错误"); //网络错误
            	builder.create().show();
            }
		    }
          }
        });

        recordBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
		    public void onClick(DialogInterface dialog, int which) {
    			try {
    				// Restores mShowing, because an earlier bad price may have cleared it and kept
    				// the dialog open.
    				Field field = dialog.getClass().getSuperclass().getDeclaredField( "mShowing" );
    				field.setAccessible( true );
    				field.set(dialog, true); //设置true对话框就消失了
    			} catch (NoSuchFieldException e) {
    				e.printStackTrace();
    			} catch (IllegalArgumentException e) {
    				e.printStackTrace();
    			} catch (IllegalAccessException e) {
    				e.printStackTrace();
    			}
		    }
        });

        // recordDialog holds the shown dialog.
        recordDialog = recordBuilder.show();
	}
	
	  /**
	   * Created on the UI thread, so messages sent from the worker runnables are handled there.
	   * Every message dismisses the progress dialog and ends with an adapter refresh. Messages
	   * built with new Message() carry what 0 and are routed by arg1.
	   */
	  private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				if(msg.what == 1){ //局部刷新
					
				} else {
					if(msg.arg1 == 3){ //本地录入
						// Marks the row as being saved ("2") until RecordsThread reports back.
						result.get(msg.arg2).put("hasRecord", "2");
						
					}else if(msg.arg1 == -1){ //提示信息  跟修改有关
						// A failed single save shows the server info as a toast.
						Toast.makeText(ProductListActivity.this,msg.obj.toString(), Toast.LENGTH_LONG).show();
					
					}else if(msg.arg1 == 2 || msg.arg1 == -2){ //提示信息 总提交
						AlertDialog.Builder bl = new AlertDialog.Builder(ProductListActivity.this);
						bl.setTitle("温馨提示");
						bl.setMessage(msg.obj.toString());
						bl.setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ProductListActivity.this.init(); //刷新原始数据
							}
						});
						bl.show();	
					}
				}
				mAdapter.notifyDataSetChanged();
			}
			
	  };	
	  
	  /**
	   * 修改录入数   使用runnable 
	   */
	 class RecordsThread implements Runnable {
		 	/**
		 	 * The row's hasRecord value taken before it was set to "2"; it chooses insert or
		 	 * update and is restored on failure.
		 	 */
		 	String action="";
		 	String pid,price,sales,remark;
		 	int position=0;
			public RecordsThread(String action ,String pid,String price,String sales,String remark,int position) {
				this.action=action;
				this.pid=pid;
				this.price=price;
				this.sales=sales;
				this.remark=remark;
				this.position = position;
			}
	        /**
	         * Runs on a worker thread. The post goes out with module Records, the user's cpid and
	         * the entered values.
	         */
	        public void run() {
	            Model recordsModel  = new Model(ProductListActivity.this, networkState);
	    	    PostData postData = new PostData();
	    	    String a = "insert";
	    	    // "1" means the row already has a saved record, so it is updated; any other value
	    	    // inserts a new one.
	    	    if(action.equals("1"))
	    	    	a = "update";
	    	    postData.add("m", "Records").add("a", a).add("cpid", Session.getUserInfo().getCpid()+"")
	 			.add("pid", pid)
	 			.add("price", price)
	 			.add("sales", sales)
	 			.add("remark", remark)
	 			;
	    	    recordsModel.insert(postData);
	    	    // On status 1, the entered values are copied into the row and it is marked "1".
	    	    // Otherwise hasRecord goes back to action, so the row is no longer "2" and the
	    	    // server info is shown.
	    	    if(recordsModel.getStatus() == 1){
	    	    	Map<String, Object> map = result.get(position);
	    	    	map.put("price",price);
	    	    	map.put("sales",sales);
	    	    	map.put("remark",remark);
	    	    	map.put("hasRecord","1");
	    	        handler.sendEmptyMessage(1);
	    	    } else {
	    	    	result.get(position).put("hasRecord",action);
	            	Message msg = new Message();
	        		msg.arg1 = -1;
	        		msg.obj = recordsModel.getInfo();
	        		handler.sendMessage(msg);
	    	    }
	    	
	        }
	    } 
	    /**
		   * 所有录入 使用runnable 
		   */
		 class SubmitThread implements Runnable {
			 	String data="";
				public SubmitThread(String data) {
					this.data=data;
				}
		        /**
		         * Posts the whole JSON array as one "submit" request with the user's cpid. Status
		         * 1 reports arg1 2, anything else reports -2, and both carry the server info.
		         */
		        public void run() {
		            Model recordsModel  = new Model(ProductListActivity.this, networkState);
		    	    PostData postData = new PostData();
		    	    postData.add("m", "Records").add("a", "submit").add("data", data)
		    	    .add("cpid", Session.getUserInfo().getCpid()+"")
		    	    ;
		    	    recordsModel.insert(postData);
		    	    if(recordsModel.getStatus() == 1){
		            Message msg = new Message();
		    		msg.arg1 = 2;
		    		msg.obj = recordsModel.getInfo();
		    		handler.sendMessage(msg);
		    	    }else{
		    	    	Message msg = new Message();
			    		msg.arg1 = -2;
			    		msg.obj = recordsModel.getInfo();
			    		handler.sendMessage(msg);
		    	    }
		    	
		        }
		  } 	  
	 
	 /**
	  * Each call raises count until it equals productSize, and the call after that sends the
	  * refresh. With productSize 3, calls 1 to 3 raise count to 3 and call 4 sends message 1.
	  * count is never reset here.
	  */
	 private synchronized void sendMsg() {
		   if(count == productSize){
			    handler.sendEmptyMessage(1);
		   }else{
			   count++;
		   }
	   }
	 
	  /**
	   * lastClickTime is static, so the window is shared by every instance. A rejected click does
	   * not move the window. With clicks at 0 ms, 600 ms and 1100 ms, only the click at 600 ms is
	   * rejected as fast: the click at 1100 ms is 1100 ms after the click at 0 ms, the last one
	   * accepted. A zero or negative difference counts as a normal click.
	   */
	  public static boolean isFastDoubleClick() {
		        long time = System.currentTimeMillis();   
		        long timeD = time - lastClickTime;
		        if ( 0 < timeD && timeD < 1000) {   
		            return true;   
		        }   
		        lastClickTime = time;   
		        return false;   
		    }  
}
