/*
 * Binds product rows and category header rows from maps, on top of SimpleAdapter. getView inflates
 * and binds each position once, keeps the finished row in viewMap and returns it on later calls,
 * ignoring convertView. bindView uses the hasRecord key to decide whether a row is a category or a
 * product, and styles it to match. notifyDataSetChanged and reinitialize drop the cache so rows
 * are rebuilt from current data.
 */
package com.ny33333.sdprice.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ny33333.sdprice.R;
import com.ny33333.sdprice.common.Common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductAdapter extends SimpleAdapter {
    protected LayoutInflater mInflater;
    protected String[] mFrom;
    protected ViewBinder mViewBinder;
    protected List<? extends Map<String, ?>> mData;
    protected int mResource;
    protected int[] mTo;
    protected Context context;
    protected String imgSize = "";
    /**
     * Holds one row per position and never shares rows between positions; bindView applies
     * category styling without ever resetting it, so shared rows would carry header styling into
     * product rows.
     */
    private Map<Integer, View> viewMap = new HashMap<Integer, View>();

    public ProductAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        mData = data;
        mResource = resource;
        mFrom = from;
        mTo = to;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = viewMap.get(position);
        if (v == null) {
            v = mInflater.inflate(mResource, null);
            int[] to = mTo;
            int count = to.length;
            // Keeps the child view found for each id in mTo, in the same order, so bindView pairs
            // holder[i] with mFrom[i] without searching again; an id not found leaves a null slot
            // that bindView skips.
            final View[] holder = new View[count];
            for (int i = 0; i < count; i++) {
                holder[i] = v.findViewById(to[i]);
            }
            v.setTag(holder);
            bindView(position, v);
            viewMap.put(position, v);
        }
        return v;
    }

    private void bindView(int position, View v) {
        final Map dataSet = mData.get(position);
        // A null map at this position leaves the row's views as they were inflated.
        if (dataSet == null) {
            return;
        }

        int isCategory = 0;
        // A row counts as a category when hasRecord is absent or mapped to null.
        if (dataSet.get("hasRecord")==null)  isCategory = 1;

        final ViewBinder binder = mViewBinder;
        final View[] holder = (View[]) v.getTag();
        final String[] from = mFrom;
        final int[] to = mTo;
        int count = to.length;

        for (int i = 0; i < count; i++) {
            final View view = holder[i];
            if (view != null) {
                Object data = dataSet.get(from[i]);
                String text = data == null ? "" : data.toString();
                boolean bound = false;
                // A binder that returns true takes over the view, and the default text handling
                // below is skipped.
                if (binder != null) {
                    bound = binder.setViewValue(view, data, text);
                }
                if (!bound) {
                    if (view instanceof TextView) {

                        // Category styling expects the name view to sit in a LinearLayout inside a
                        // RelativeLayout and the row to have a layoutRecord LinearLayout; any
                        // other layout fails with ClassCastException or NullPointerException.
                        if (from[i].equals("name")) {
                            // 没有 hasRecord，是分类
                            if (isCategory ==1) {
                                ((RelativeLayout)((LinearLayout) ((TextView)view).getParent()).getParent()).setBackgroundResource(R.drawable.category_bg);
                                ((TextView)view).setTextColor(context.getResources().getColor(R.color.white));
                                ((TextView)view).getPaint().setFakeBoldText(true);
                                ((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, Common.dip2px(context,16));

                                // 宽度改为填满
                                ((LinearLayout)((TextView)view).getParent()).getLayoutParams().width = LinearLayout.LayoutParams.FILL_PARENT;

                                // 记录 不显示
                                ((LinearLayout)v.findViewById(R.id.layoutRecord)).setVisibility(View.INVISIBLE);
                            } else {
                                // Product names are trimmed and cut to three characters plus "..":
                                // "Cabbage" becomes "Cab..", while "Pea" stays as it is.
                                text = text.trim();
                                text = text.length() > 3 ? text.substring(0,3)+".." : text;
                                ((TextView)view).setPadding(Common.dip2px(context,15),0,0,0);
                            }
                        } else if (from[i].equals("hasRecord") && dataSet.get("hasRecord")!=null) {
                            // Status codes are compared as strings: "1" shows the first label in
                            // red, "2" the second label, and any other value the third.
                            if (dataSet.get("hasRecord").toString().equals("1")) {
                                text = "已提交";
                                ((TextView)view).setTextColor(context.getResources().getColor(R.color.red));
                            } else if (dataSet.get("hasRecord").toString().equals("2")) {
                                text = "提交中";
                            } else {
                                text = "未提交";
                            }
                        }
                        setViewText((TextView) view, text);
                    } else {
                        // A target that is not a TextView, with no binder to handle it, is an
                        // error, since this adapter has no other way to show the value.
                        throw new IllegalStateException(view.getClass().getName() + " is not a " + " view that can be bounds by this SimpleAdapter");
                    }
                }
            }
        }
    }


    @Override
    public void notifyDataSetChanged() {
        // Clearing first makes getView rebuild every row from the changed data instead of
        // returning the old cached rows.
        viewMap.clear();
        super.notifyDataSetChanged();
    }

    public void reinitialize() {
        // Drops the cached rows without notifying the list; each row is rebuilt from mData only
        // when getView is next called for its position.
        viewMap.clear();
    }
}
