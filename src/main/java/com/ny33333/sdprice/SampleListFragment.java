/*
 * Builds a seven-entry menu list inside a support ListFragment and turns taps into screen
 * launches. onActivityCreated fills a SampleAdapter with SampleItem entries in a fixed order, and
 * onListItemClick maps the tapped position back to an activity, so the order of the add calls and
 * the switch cases must stay in step.
 */
package com.ny33333.sdprice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class SampleListFragment extends ListFragment {

    /**
     * Supplies the fragment's own layout from R.layout.list in place of the default ListFragment
     * view; that layout must contain a ListView with the id android:id/list, or ListFragment fails
     * when it looks for the list to attach the adapter to.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      View v = inflater.inflate(R.layout.list, null);

      return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Entries are added in the order the click switch expects: the first item added is
        // position 0 and the sixth is position 5.
        SampleAdapter adapter = new SampleAdapter(getActivity());
        adapter.add(new SampleItem("信息录入", android.R.drawable.ic_menu_search));
        adapter.add(new SampleItem("拍照取证", android.R.drawable.ic_menu_search));
        adapter.add(new SampleItem("最新消息", android.R.drawable.ic_menu_search));
        adapter.add(new SampleItem("意见征集", android.R.drawable.ic_menu_search));
        adapter.add(new SampleItem("电话直拨", android.R.drawable.ic_menu_search));
        adapter.add(new SampleItem("个人中心", android.R.drawable.ic_menu_search));
        adapter.add(new SampleItem("退出登陆", android.R.drawable.ic_menu_search));

        setListAdapter(adapter);
    }


    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
      // 当前位置
      Log.d("nimei","当前 " +  position);
      Intent intent;
        // Positions 0 to 5 open, in order, the product list, photo, news list, feedback, phone and
        // user-center activities, each started on top of the current one.
        switch(position){
            case 0:
                intent = new Intent(getActivity(), ProductListActivity.class);
                startActivity(intent);
                break;
            case 1:
                intent = new Intent(getActivity(), PhotoActivity.class);
                startActivity(intent);
                break;
            case 2:
                intent = new Intent(getActivity(), NewsListActivity.class);
                startActivity(intent);
                break;
            case 3:
                intent = new Intent(getActivity(), FeedbackActivity.class);
                startActivity(intent);
                break;
            case 4:
                intent = new Intent(getActivity(), PhoneActivity.class);
                startActivity(intent);
                break;
            case 5:
                intent = new Intent(getActivity(), UcenterActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }

    }

    /**
     * Renders SampleItem entries with its own row layout; only the title text is filled in from
     * each item's tag.
     */
    public class SampleAdapter extends ArrayAdapter<SampleItem> {

      public SampleAdapter(Context context) {
        // Resource id 0 is passed because getView below inflates R.layout.list_adapter_1 itself,
        // so ArrayAdapter's own row inflation is never used.
        super(context, 0);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list offers one and inflates a new one only otherwise;
        // either way the title is reset for the current position.
        if (convertView == null) {
          convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_adapter_1, null);
        }
        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

        TextView title = (TextView) convertView.findViewById(R.id.text_1);
        title.setText(getItem(position).tag);

        return convertView;
      }

    }

    /**
     * Holder for one menu entry: the label shown as the row title and a drawable resource id.
     */
    private class SampleItem {
      public String tag;
      public int iconRes;
      public SampleItem(String tag, int iconRes) {
        this.tag = tag;
        this.iconRes = iconRes;
            }
        }

}
