/*
 * Lists the news items of one category. The cat_id extra goes into the request data, a NewsModel
 * is created and observed, and each row shows title, created and label. The back button closes the
 * screen. Tapping a row opens NewsShowActivity with that row converted to a News object.
 */
package com.ny33333.sdprice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ny33333.sdprice.adapter.SearchAdapter;
import com.ny33333.sdprice.bean.News;
import com.ny33333.sdprice.common.Common;
import com.ny33333.sdprice.decorator.ComponentFactory;
import com.ny33333.sdprice.decorator.TopMenuHeader;
import com.ny33333.sdprice.model.NewsModel;

/*
 * 价格列表
 */
public class NewsListActivity extends MyListActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.news_list_activity);
        Intent intent 	= getIntent();
        // cat_id and cat_name are the extras NewsCateActivity sets when a leaf category is tapped.
        postData.add("cat_id", intent.getStringExtra("cat_id"));
        ComponentFactory cf = new ComponentFactory(this);
        TopMenuHeader topMenu 		= cf.getTopMenuHeader();
        topMenu.topMenuTitle.setText(intent.getStringExtra("cat_name"));
        topMenu.topMenuRight.setVisibility(View.GONE);
        topMenu.topMenuLeft.setVisibility(View.VISIBLE);
        
        topMenu.topMenuLeft.setOnClickListener(new View.OnClickListener() {
        	
 			@Override
 			public void onClick(View v) {
 				NewsListActivity.this.finish();
 			}
         });
        
    	mModel 	= new NewsModel(this, networkState);
    	mModel.addObserver(this);
    	
    	mAdapter = new SearchAdapter(this, result, R.layout.news_list, 
    			new String[]{"title","created","label"},
    			new int[]{R.id.title ,R.id.created ,R.id.label});
    	
    	init();
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
		Intent intent = new Intent(this, NewsShowActivity.class);
		// MapToBean turns the row map into a News. When it returns null, the detail screen gets
		// neither a news nor a newsId extra, so neither of its onCreate branches runs.
		News news= (News) Common.MapToBean(result.get(position), News.class);
		if(news!=null){
			intent.putExtra("news", news);
		}
		startActivity(intent);
    }
	
	@Override
	protected ListView getListView(){
		// The list lives at R.id.mListView inside news_list_activity, so it is looked up by that
		// id here.
		return (ListView) findViewById(R.id.mListView);
	}
		
}
