/*
 * Binds a list of maps to the rows of an activity detail screen, one inflated row per map, each
 * with a description text and an optional picture. Rows are recycled through a ViewHolder kept in
 * the row's tag, and isEnabled makes every row inert to taps.
 */
package cn.galvevio.youxi.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ActDetailAdapter extends BaseAdapter {
    
    private Activity mInstance = null;
    private ImageLoader mImageLoader        = null;
    
    private ArrayList<HashMap<String, String>> mList = null;
    
    public ActDetailAdapter(Activity instance, ArrayList<HashMap<String, String>> list) {
        mInstance = instance;
        mList = list;
        // The default drawable is handed to the loader, which is shared by all rows of this
        // adapter.
        mImageLoader = new ImageLoader(instance, CommonUtils.getDrawable(instance, "gamehall_avtivity_def_large"));
    }
    
    /**
     * Only the reference is swapped; the list view sees the new rows once notifyDataSetChanged is
     * called.
     */
    public void setData(ArrayList<HashMap<String, String>> list) {
        mList = list;
    }

    public int getCount() {
        return mList.size();
    }

    public Object getItem(int position) {
        return mList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        final HashMap<String,String> item = mList.get(position);
        // A new row is inflated only when there is no view to reuse; otherwise the holder stored
        // in the tag gives the child views without another lookup.
        if (convertView == null) {
            convertView = LayoutInflater.from(mInstance).inflate(CommonUtils.getLayout(mInstance, "gamehall_activity_detail_item"), null);
            viewHolder = new ViewHolder();
            viewHolder.contentView = (TextView) convertView.findViewById(CommonUtils.getId(mInstance, "textView"));
            viewHolder.logoView = (ImageView) convertView.findViewById(CommonUtils.getId(mInstance, "imageView"));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        viewHolder.contentView.setText(MapUtils.getString(item, "imgdesc"));

        String file_path = MapUtils.getString(item, "file_path");
        // Both branches set the visibility because a reused row may still be hidden or shown from
        // its previous item.
        if(!TextUtils.isEmpty(file_path)) {
            viewHolder.logoView.setVisibility(View.VISIBLE);
            // The first argument to displayImage is "activity" followed by the item's "id", so
            // every row of one item passes the same value.
            mImageLoader.displayImage("activity" + MapUtils.getString(item, "id"), file_path, viewHolder.logoView);
        } else {
            viewHolder.logoView.setVisibility(View.GONE);
        }

        return convertView;
    }
    
    class ViewHolder {
        public TextView contentView;
        public ImageView logoView;
    }

    /**
     * Returning false for every position keeps rows from being clicked or highlighted.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
