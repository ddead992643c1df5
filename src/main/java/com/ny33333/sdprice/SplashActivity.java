/*
 * Shows the splash screen and then routes the user onward. If a pending notification for the News
 * module is stored, it opens that news item at once and clears the stored notification. Otherwise
 * it waits for two events, the end of an auto-login (run on a background thread only when
 * networkState is true) and a two-second delay, each reporting through sendMsg. The second report
 * sends the message that picks the login or index screen from the session.
 */
package com.ny33333.sdprice;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class SplashActivity extends MyActivity{
    Handler handler = null;
    private String mDeviceID;
    private TextView textView;
    
    int status=1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.splash_activity);
        Log.d("nimei","重新创建Splash");

        String module = sp.getString("notify_module", "");
        Log.d("nimei","读取通知");
        // An empty notify_module means no pending notification; a module other than News, or an
        // exception while reading it, falls through to the normal splash flow.
        if (!module.equals("")) {
            Log.d("nimei","module is: "+module);
            try {
                @SuppressWarnings("unused")
                String action = sp.getString("notify_action", "index");
                String params = sp.getString("notify_params", "");
                if (module.equals("News")) {
                    Intent it = new Intent(SplashActivity.this, NewsShowActivity.class);
                    it.putExtra("newsId",params);
                    startActivity(it);
                    // The three notify keys are removed and committed before finishing, so the
                    // same notification is not replayed on the next launch.
                    editor.remove("notify_module");
                    editor.remove("notify_action");
                    editor.remove("notify_params");
                    editor.commit();
                    finish();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("nimei","你妹的异常");
            }

        }

        textView = (TextView) findViewById(R.id.install_tip);
        // Created in onCreate on the main thread, so handleMessage runs there; a null user in the
        // session once both waits are over means the login screen, otherwise the index screen.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Intent intent;
                if (Session.getUserInfo()==null) {
                    intent = new Intent(SplashActivity.this,LoginActivity.class);
                } else {
                    intent = new Intent(SplashActivity.this,IndexActivity.class);
                    intent.setFlags(0);
                }

                startActivity(intent);
                SplashActivity.this.finish();
            }
        };

        if (networkState) {
            textView.setVisibility(View.VISIBLE);
            Runnable runLogin = new Runnable() {
                @Override
                public void run() {
                    autoLogin(true);
                    sendMsg();
                }
            };
            Thread t = new Thread(runLogin);
            t.start();

        } else {
            sendMsg();
        }

        // 登录完成与最短展示时间都到达后才跳转
        handler.postDelayed(new Shandler(), 2000);
    }

    /**
     * Counts arrivals: status starts at 1, so the first call only raises it to 2, and the second
     * call sees 2, sends the message and raises it to 3. Synchronized because the login thread and
     * the delayed runnable may call it at the same moment.
     */
    private synchronized void sendMsg() {
        if (status == 2) handler.sendEmptyMessage(1);
        status++;
    }

    class Shandler implements Runnable {
        @Override
        public void run() {
            sendMsg();
        }
    }
}
