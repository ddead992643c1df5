/*
 * Handles push-service broadcasts, choosing a branch by the integer action in their extras. A byte
 * payload holding JSON is saved to shared preferences as a pending notification's module, action
 * and params. A client id triggers a registration with the push host on a worker thread, skipped
 * when the same id is already registered. A cell value is only logged. PushLoginThread reads the
 * context and preferences fields that onReceive stores, so those must be set before it starts.
 */
package com.ny33333.sdprice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.ny33333.sdprice.bean.PostData;
import com.ny33333.sdprice.common.Common;
import com.ny33333.sdprice.model.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class GexinSdkMsgReceiver extends BroadcastReceiver {

	protected Context context;
	protected SharedPreferences sp;
	protected SharedPreferences.Editor editor;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		Bundle bundle = intent.getExtras();
		Log.d("nimei", "onReceive() action=" + bundle.getInt("action"));
		switch (bundle.getInt("action")) {

		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");
			if (payload != null) {
				try {
					Log.d("nimei", "push数据：" + new String(payload));
					
					JSONObject jsonObject = new JSONObject(new String(payload));

					// JSONObject.get throws JSONException for a missing key, so a payload without
					// m reaches the catch and stores nothing.
					if (jsonObject.get("m") != null) {
						sp = context.getSharedPreferences(Common
								.getSharedPreferencesFile(), Context.MODE_PRIVATE);
						editor = sp.edit();
						
						editor.putString("notify_module", jsonObject.get("m").toString());
						// A missing a defaults to index, and a missing id to an empty string.
						editor.putString("notify_action", jsonObject.opt("a") != null ? jsonObject
								.opt("a").toString()
								: "index");
						editor.putString("notify_params", jsonObject.opt("id") != null ? jsonObject
								.opt("id").toString()
								: "");
						editor.commit();
						Log.d("nimei", "写入通知");
					}
				} catch (JSONException e) {
					Log.d("nimei", "擦它奶奶的异常");
				}

				String data = new String(payload);
				Log.d("nimei", "Got Payload:" + data);
				Log.d("nimei", "推送消息");
			}
			break;

		case 10002:
			// 获取ClientID(CID)，并上报到推送服务器
			String cid = bundle.getString("clientid");
			Log.d("nimei", "Got ClientID:" + cid);
			
			sp = context.getSharedPreferences(Common.getSharedPreferencesFile(),
					Context.MODE_PRIVATE);
			String clientId = sp.getString("clientId", "");
			String act = "insert";
			// Already registered with this same id, so there is nothing to send.
			if(sp.getBoolean("pushLogin", false)&&cid.equals(clientId)){
				break;
			}
			// Registered before under another id, so the server record is updated rather than
			// inserted.
			if(sp.getBoolean("pushLogin", false)&&!cid.equals(clientId))
				act = "update";
			
            if (Common.netwrokChecking(context)) {
            	Thread thread = new Thread(new PushLoginThread(cid,act));
    			thread.start();
            }
			
			break;

		case 10004:
			// 绑定手机号状态

			Log.d("nimei", "Consts.BIND_CELL_STATUS");
			String cell = bundle.getString("cell");
			Log.d("nimei", "BIND_CELL_STATUS:" + cell);
			break;
		default:
			break;
		}
	}

	class PushLoginThread implements Runnable {

		String cid = null;

		String act = null;

		public PushLoginThread(String cid, String act) {
			this.cid = cid;
			this.act = act;
		}

		public void run() {
			Model mModel = new Model(context, true);

			PostData postData = new PostData();
			mModel.setAccessURL(Common.getPushHost());
			mModel.select(postData.add("m", "Public").add("a", "pushLogin")
					.add("appkey", "YOUR_PUSH_APP_KEY").add("act", act)
					.add("device_id", Common.getIMEI(context)).add(
							"devicetoken", cid).add("os_version",
							Build.VERSION.RELEASE));

			// Only on status 1 is the id saved and pushLogin set, so a failed attempt is tried
			// again on the next client-id broadcast.
			if (mModel.getStatus() == 1) {
				editor = sp.edit();
				editor.putString("clientId", cid);
				editor.putBoolean("pushLogin", true);
				editor.commit();
			}
		}
	}
}
