/*
 * Shows a fixed help list of contact names and phone numbers under a header whose back button
 * closes the screen.
 */
package com.ny33333.sdprice;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.ny33333.sdprice.adapter.PhoneAdapter;
import com.ny33333.sdprice.decorator.ComponentFactory;
import com.ny33333.sdprice.decorator.TopMenuHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneActivity extends MyActivity {
    private String[] names = new String[] { "物价科①", "物价科②"};
    /**
     * Paired with names by index. The loop runs over names.length, so this array must be at least
     * as long.
     */
    private String[] call=new String[]{"075700000001","075700000002"};
    private List<Map<String, Object>> listItems;
    private Button back;
    
    @Override
    public void onStart() {
        // Layout, header and list are rebuilt in onStart, so each return to the screen sets a
        // fresh content view and adapter.
        super.onStart();
        setContentView(R.layout.phone_activity);

        
        ComponentFactory cf = new ComponentFactory(this);
		TopMenuHeader topMenu = cf.getTopMenuHeader();
		topMenu.topMenuTitle.setText(R.string.help);
		topMenu.topMenuRight.setVisibility(View.GONE);
		topMenu.topMenuLeft.setVisibility(View.VISIBLE);
		topMenu.topMenuLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PhoneActivity.this.finish();
			}
		});
        // 生成动态数组，加入数据
        listItems = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < names.length; i++) {
            Map<String, Object> listItem = new HashMap<String, Object>();
            // personname and personphone are the keys each row map carries into PhoneAdapter.
            listItem.put("personname", names[i]);
            listItem.put("personphone", call[i]);
            listItems.add(listItem);
        }
        // 生成适配器的Item和动态数组对应的元素
        PhoneAdapter phoneAdapter=new PhoneAdapter(this, listItems);
        
        
        ListView list = (ListView) findViewById(R.id.list);

        // 添加并且显示
        list.setAdapter(phoneAdapter);

    }
 }
