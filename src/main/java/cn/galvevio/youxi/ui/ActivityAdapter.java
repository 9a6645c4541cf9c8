/*
 * Builds the rows of the activity list from a list of activity maps and an optional forecast map.
 * setData flattens both into mList and records the header positions in mTagList. getItemViewType
 * then sorts each position into a header, the forecast picture or an activity row, and getView
 * inflates and binds the layout for that type. Tapping the forecast or an activity opens
 * ActDetailActivity with the item's id and then sends a click statistic built from the same row.
 */
package cn.galvevio.youxi.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.MapUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ActivityAdapter extends BaseAdapter {
    
    /**
     * View types: 0 is the large forecast picture, 1 an ordinary activity row, 2 a section header.
     * The list view needs them to stay between 0 and getViewTypeCount() minus 1.
     */
    final int TYPE_0 = 0;
    final int TYPE_1 = 1;
    final int TYPE_2 = 2;
    
    /**
     * Adapter positions of header rows, kept as strings; getItemViewType looks each position up
     * here.
     */
    private ArrayList<String> mTagList = new ArrayList<String>();
    
    /**
     * Set by setData; whether it is null decides if headers and the forecast row exist at all.
     */
    private HashMap<String, String> mForecastItem        = null;
    private ArrayList<HashMap<String, String>> mList    = null;
    private Activity mInstance                          = null;
    private ImageLoader mImageLoader                    = null;

    public ActivityAdapter(Activity instance, ArrayList<HashMap<String, String>> list, HashMap<String, String> forecastItem) {
        mInstance = instance;
        mImageLoader = new ImageLoader(instance, CommonUtils.getDrawable(instance, "gamehall_avtivity_def_large"));
        setData(list, forecastItem);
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
    
    /**
     * A forecast with three activities gives six rows: header at 0, forecast at 1, header at 2 and
     * activities at 3 to 5. A forecast with no activities gives only the first two rows. With no
     * forecast, mList holds just the activities, with no headers.
     */
    public void setData(ArrayList<HashMap<String, String>> list, HashMap<String, String> forecastItem) {
        mList = new ArrayList<HashMap<String, String>>();
        mForecastItem = forecastItem;
        
        // Header rows are plain maps whose only key is "text", which the TYPE_2 branch of getView
        // reads.
        HashMap<String, String> forecastHeader = new HashMap<String, String>();
        forecastHeader.put("text", "活动预告");

        HashMap<String, String> listHeader = new HashMap<String, String>();
        listHeader.put("text", "全部活动");
        
        if(mForecastItem != null) {
            if(list!=null && list.size() > 0) {
                // "0" and "2" match the header positions created below: forecastHeader at 0, the
                // forecast at 1, listHeader at 2.
                mTagList.add("0");//预告头
                mTagList.add("2");//标题头
                mList.add(forecastHeader);//预告头
                mList.add(forecastItem);
                mList.add(listHeader);//标题头
            } else {
                mTagList.add("0");
                mList.add(forecastHeader);
                mList.add(forecastItem);
            }
        } else   {
            // Without a forecast there are no headers, so no position may be read as one.
            mTagList.clear();
        }
        
        // A null list adds nothing; with a forecast, mList still holds the forecast rows.
        if(list != null) {
            mList.addAll(list);
        }
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder0 holder0 = null;
        ViewHolder1 holder1 = null;
        ViewHolderTag holderTag = null;
        final HashMap<String,String> item = mList.get(position);
        final int index = position;
        
        int type = getItemViewType(position);
        
        // The list view only hands back a row of the same view type, so the tag cast in the else
        // branch matches the holder created here.
        if (convertView == null) {
            switch(type) {
                case TYPE_0:
                    convertView = LayoutInflater.from(mInstance).inflate(CommonUtils.getLayout(mInstance, "gamehall_activity_topitem_view"), null);
                    holder0 = new ViewHolder0();
                    holder0.imageView = (ImageView) convertView.findViewById(CommonUtils.getId(mInstance, "imageView"));
                    convertView.setTag(holder0);
                    break;
                case TYPE_1:
                    convertView = LayoutInflater.from(mInstance).inflate(CommonUtils.getLayout(mInstance, "gamehall_activity_item_view"), null);
                    holder1 = new ViewHolder1();
                    holder1.titleView = (TextView) convertView.findViewById(CommonUtils.getId(mInstance, "title"));
                    holder1.descView = (TextView) convertView.findViewById(CommonUtils.getId(mInstance, "desc"));
                    holder1.dateView = (TextView) convertView.findViewById(CommonUtils.getId(mInstance, "date"));
                    holder1.indicatorView = (ImageView) convertView.findViewById(CommonUtils.getId(mInstance, "indicator"));
                    holder1.logoView = (ImageView) convertView.findViewById(CommonUtils.getId(mInstance, "logoView"));
                    convertView.setTag(holder1);
                    break;
                case TYPE_2:
                    convertView = LayoutInflater.from(mInstance).inflate(CommonUtils.getLayout(mInstance, "gamehall_activity_tagitem_view"), null);
                    holderTag = new ViewHolderTag();
                    holderTag.textView = (TextView) convertView.findViewById(CommonUtils.getId(mInstance, "tagView"));
                    convertView.setTag(holderTag);
                    break;
            }
        } else {
            switch(type) {
                case TYPE_0:
                    holder0 = (ViewHolder0) convertView.getTag();
                    break;
                case TYPE_1:
                    holder1 = (ViewHolder1) convertView.getTag();
                    break;
                case TYPE_2:
                    holderTag = (ViewHolderTag) convertView.getTag();
                    break;
            }
        }
        
        switch(type) {
            case TYPE_0:
                // The forecast row shows only its large picture, taken from "largepicfullpath";
                // the small "picfullpath" is used for ordinary rows.
                mImageLoader.displayImage("activity" + MapUtils.getString(item, "id"), MapUtils.getString(item, "largepicfullpath"), holder0.imageView);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDetails(index, MapUtils.getString(item, "id"));
                    }
                });
                break;
            case TYPE_1:
                holder1.titleView.setText(MapUtils.getString(item, "evtname"));
                holder1.descView.setText(MapUtils.getString(item, "evtdesc"));
                // This text is overwritten a few lines below by the formatted start or end status.
                holder1.dateView.setText(MapUtils.getString(item, "validfrom"));
                
                mImageLoader.displayImage("activity" + MapUtils.getString(item, "id"), MapUtils.getString(item, "picfullpath"), holder1.logoView);
                
                String validfrom = MapUtils.getString(item, "validfrom");
                String validto = MapUtils.getString(item, "validto");

                // Both dates go through getFormatStr, which picks the one to show based on the
                // current time.
                holder1.dateView.setText(getFormatStr(validfrom, validto));
                // The listener is set on every bind because a reused row would otherwise open the
                // item it showed before.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDetails(index, MapUtils.getString(item, "id"));
                    }
                });
                break;
            case TYPE_2:
                holderTag.textView.setText(MapUtils.getString(item, "text"));
                // Header rows get no click action.
                convertView.setOnClickListener(null);
                break;
        }
        
        return convertView;
    }

    /**
     * activityIndex is the adapter position, so it counts the header and forecast rows; eventid is
     * the only item value the detail screen receives.
     */
    private void showDetails(int activityIndex, String eventid) {
        Intent intent = new Intent();
        intent.putExtra("title", "活动详情");
        intent.putExtra("eventid", eventid);
        intent.setClass(mInstance, ActDetailActivity.class);
        mInstance.startActivity(intent);
        // The statistic is sent after startActivity has been called, using the row at the same
        // position.
        addStatLog(activityIndex);
    }

    /**
     * 添加活动统计数据
     */
    private void addStatLog(int activityIndex) {
        // With a forecast and a list present, the first activity sits at position 3, so 3 is sent
        // as "activityIndex", not 0.
        HashMap<String,String> item = mList.get(activityIndex);
        int activityId = MapUtils.getInteger(item, "id");
        // LinkedHashMap keeps the parameters in the order they are put.
        LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
        paramMap.put("type", "activityClick");
        paramMap.put("activityId", String.valueOf(activityId));
        paramMap.put("activityIndex", String.valueOf(activityIndex));
        paramMap.put("currentTime", DateUtils.getCurrentTime());
        // The user id is read at the moment of the click, so it reflects the login at that time.
        paramMap.put("uid", Wyx.getInstance(mInstance).getLoginUID(mInstance));
        StatClickAgent.onEvent(mInstance, paramMap);
    }
    
    class ViewHolderTag {
        public TextView textView;
    }
    
    class ViewHolder0 {
        public ImageView imageView;
    }

    class ViewHolder1 {
        public TextView titleView;
        public TextView dateView;
        public TextView descView;
        public ImageView logoView;
        public ImageView indicatorView;
    }
    
    @Override
    public int getItemViewType(int position) {
        // Tag positions are checked before position 1, so headers are found first; with no
        // forecast every row is an activity row.
        if(mForecastItem != null) {
            if(mTagList.contains(String.valueOf(position))) {
                return TYPE_2;
            }
            
            if(position == 1){
                return TYPE_0;
            }
            return TYPE_1;
        }
        return TYPE_1;
    }

    /**
     * 3 covers the forecast image, activity and header rows. With no forecast, only activity rows
     * exist, but the count stays 3: a list view reads it once, when the adapter is set, and
     * setData may add a forecast later.
     */
    @Override
    public int getViewTypeCount() {
        if(mForecastItem != null) {
            return 3;
        }
        return 3;
    }
    
    /**
     * string 转Calendar
     * @param date
     * @return
     */
    private Calendar getCalendar(String date) {
        // Dates are parsed with the "yyyy-MM-dd HH:mm:ss" pattern before being placed in a
        // Calendar in the default time zone.
        Date parsedDate = DateUtils.str2Date(date, "yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parsedDate);
        return calendar;
    }
    
    /**
     * 起始日期
     * @param validfrom
     * @param validto
     * @return
     */
    private String getFormatStr(String validfrom, String validto) {
        // Both dates are parsed even though only one of them is printed.
        Calendar from = getCalendar(validfrom);
        Calendar to = getCalendar(validto);
        
        long toTime = to.getTimeInMillis();
        
        StringBuffer sb = new StringBuffer();
        // Once the current time is past validto, the end date is shown with "已结束". Otherwise the
        // start date is shown, with "开始" if it lies ahead or "已开始" if it has passed.
        if(System.currentTimeMillis() - toTime > 0){
            // Calendar.MONTH counts from 0, hence the +1. Parts are not zero-padded, so month
            // index 2 and day 5 print as "3" and "5".
            sb.append(to.get(Calendar.YEAR)).append("-").append((to.get(Calendar.MONTH)+1))
            .append("-").append(to.get(Calendar.DAY_OF_MONTH)).append(" ")
            .append("已结束");
        }else{
            sb.append(from.get(Calendar.YEAR)).append("-").append((from.get(Calendar.MONTH)+1))
            .append("-").append(from.get(Calendar.DAY_OF_MONTH)).append(" ")
            .append(System.currentTimeMillis() < from.getTimeInMillis() ? "开始" : "已开始");
        }
        
        return sb.toString();
    }
}
