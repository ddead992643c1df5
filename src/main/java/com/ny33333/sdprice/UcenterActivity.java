/*
 * Shows the logged-in user's profile details and offers a way to change the password. Every value
 * is read from Session.getUserInfo(), so a user must be in the session when this screen is
 * created; a null result would make the first setText line throw.
 */
package com.ny33333.sdprice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ny33333.sdprice.decorator.ComponentFactory;
import com.ny33333.sdprice.decorator.TopMenuHeader;

public class UcenterActivity extends MyActivity {
    TextView account;
    TextView nickname;
    TextView phone;
    TextView cpName;
    TextView lastLoginTime;
    TextView loginCount;
    Button changePwd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.ucenter_activity);

        final ComponentFactory cf = new ComponentFactory(this);
        final TopMenuHeader topMenu = cf.getTopMenuHeader();
        // The header is reduced to a title and a left button that closes this screen, returning to
        // whichever screen started it.
        topMenu.topMenuTitle.setText(R.string.ucenter);
        topMenu.topMenuRight.setVisibility(View.GONE);
        topMenu.topMenuLeft.setVisibility(View.VISIBLE);
        topMenu.topMenuLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this.account = (TextView) this.findViewById(R.id.account);
        this.nickname = (TextView) this.findViewById(R.id.nickname);
        this.phone = (TextView) this.findViewById(R.id.phone);
        this.cpName = (TextView) this.findViewById(R.id.cpName);
        this.lastLoginTime = (TextView) this.findViewById(R.id.lastLoginTime);
        this.loginCount = (TextView) this.findViewById(R.id.loginCount);
        this.changePwd = (Button) this.findViewById(R.id.changePwd);

        // Each value gets a fixed label prefix and is read afresh from the session; they are set
        // once here and are not refreshed if the session changes while the screen is open.
        account.setText("登录名："+Session.getUserInfo().getAccount());
        nickname.setText("姓    名："+Session.getUserInfo().getNickname());
        phone.setText("负责监测点："+Session.getUserInfo().getCpName());
        cpName.setText("手    机："+Session.getUserInfo().getPhonenum());
        lastLoginTime.setText("最后登陆时间："+Session.getUserInfo().getLastLoginTime());
        loginCount.setText("登陆次数："+Session.getUserInfo().getLoginCount());


        // Opens the change-password screen on top of this one, so this screen stays in place to
        // return to.
        this.changePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(UcenterActivity.this,ChangePwdActivity.class));
            }
        });
    }

}
