/*
 * Shows one level of a news category tree. The parent id from the launching intent goes into the
 * request data, and a NewsCatModel is created and observed. Rows are displayed by cat_name.
 * Tapping a row either opens another instance of this screen one level deeper or, for a leaf,
 * opens the news list for that category.
 */
package com.ny33333.sdprice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.ny33333.sdprice.adapter.SearchAdapter;
import com.ny33333.sdprice.decorator.ComponentFactory;
import com.ny33333.sdprice.decorator.TopMenuHeader;
import com.ny33333.sdprice.model.NewsCatModel;

/*
 * 新闻分类
 */
public class NewsCateActivity extends MyListActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.categories);
        
        Intent intent 	= getIntent();
        // parentId and parentName are the extras this screen reads here and also writes in
        // onItemClick when drilling down.
        postData.add("parent_id", intent.getStringExtra("parentId"));
        
        ComponentFactory cf = new ComponentFactory(this);
        TopMenuHeader topMenu 		= cf.getTopMenuHeader();
        topMenu.topMenuTitle.setText(intent.getStringExtra("parentName"));
        topMenu.topMenuLeft.setVisibility(View.GONE);
        topMenu.topMenuRight.setVisibility(View.GONE);
        

    	mModel 	= new NewsCatModel(this, networkState);
    	mModel.addObserver(this);

    	mAdapter = new SearchAdapter(this, result, R.layout.categories_listview, 
    			new String[]{"cat_name"},
    			new int[]{R.id.cat_name});
   
    	// init() comes last, after the request data, model, observer and adapter are all in place.
    	init();
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
		// A child value of "1" opens a deeper level. Every row must carry child, cat_id and
		// cat_name, since toString() is called on each.
		if(result.get(position).get("child").toString().equals("1")){
			Intent intent = new Intent(this, NewsCateActivity.class);
			intent.putExtra("parentId", result.get(position).get("cat_id").toString());
			intent.putExtra("parentName", result.get(position).get("cat_name").toString());
			startActivity(intent);
		}else{
			Intent intent = new Intent(this, NewsListActivity.class);
			// cat_id and cat_name are the extra names NewsListActivity reads in its onCreate.
			intent.putExtra("cat_id", result.get(position).get("cat_id").toString());
			intent.putExtra("cat_name", result.get(position).get("cat_name").toString());
			startActivity(intent);
		}
    }
	
		
}
