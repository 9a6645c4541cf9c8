/*
 * Shows one guide as a vertical list of text and image views built from the server's "content"
 * array. loadGuide builds a Bundle of the guide id and a pipe-joined device string. It posts a
 * cached response if one exists and the "GuideDetail" cache time is still valid; otherwise it
 * fetches, provided the network is available. Every outcome reaches GuideDetailHandler as
 * MSG_NO_NET, MSG_LOADED or MSG_ERROR, and MSG_LOADED clears the layout and rebuilds it through
 * showGuide. GuideResponseListener caches only responses that carry a "content" array and stamps
 * the same key that the validity check reads.
 */
package cn.galvevio.youxi.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.cache.CacheUtils;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.WyxAsyncRunner;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.ResponseListener;
import cn.galvevio.youxi.util.StringUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 攻略详情界面。
 */
public class GuideDetailActivity extends Activity{
    
    TextView titleText;
	private ImageView backButton;
    
    LinearLayout contentLayout;
    
    ImageLoader imageLoader;
    
    /** View：加载布局。 */
    View loadingView;
    
    /** View：没有数据布局。 */
    View noDataView;
    
    /** View：没有网络布局。 */
    View noNetView;
    
    /**
     * Shared by the isCacheInvalid check in loadGuide and the setCacheTime call in
     * GuideResponseListener; both must use the same key.
     */
    private final String cacheKey = "GuideDetail";
    
    private final int MSG_NO_NET = 0;
    private final int MSG_LOADED = 1;
    private final int MSG_ERROR = -1;
    
    /** 攻略的ID。 */
	private String guideId;
	
	private String guideTitle;
	
	private WyxAsyncRunner requestSender;
	
    
    /**
     * Created on the main thread during field initialisation, so its messages update views on the
     * UI thread.
     */
    Handler handler = new GuideDetailHandler(this);
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(CommonUtils.getLayout(this, "gamehall_guide_detail"));
		
		requestSender = new WyxAsyncRunner(this);
		
		imageLoader = new ImageLoader(this, CommonUtils.getDrawable(this, "gamehall_guide_detail_loading"));
		
		// A missing "id" or "title" extra leaves the field null; the null id is still put into the
		// request Bundle.
		Intent intent = getIntent();
		if(intent.hasExtra("id")){
			guideId = intent.getStringExtra("id");
		}
		if(intent.hasExtra("title")){
			guideTitle = intent.getStringExtra("title");
		}
		
		titleText = (TextView) this.findViewById(CommonUtils.getId(this, "gamehall_detail_title_text"));
        titleText.setText(guideTitle);
        
        contentLayout = (LinearLayout) findViewById(CommonUtils.getId(this, "gamehall_guide_detail_layout"));
        
        loadingView = findViewById(CommonUtils.getId(this, "gamehall_guide_datail_loading"));
        noNetView = findViewById(CommonUtils.getId(this, "gamehall_guide_datail_nonet"));
        noDataView = findViewById(CommonUtils.getId(this, "gamehall_guide_datail_nodata"));
        
        backButton = (ImageView) findViewById(CommonUtils.getId(this, "gamehall_feedback_button_back"));
        backButton.setOnClickListener(new GuideBackClickListener(this));
        
        noNetView.setOnClickListener(new GuideRetryClickListener(this));
        
        // Shown before loading starts; the handler hides it whatever the message code.
        loadingView.setVisibility(View.VISIBLE);
        loadGuide();
	}
	
	final void loadGuide(){
	    // This same Bundle instance is handed to GuideResponseListener, so the response is saved
	    // under exactly the parameters used to look it up here.
	    Bundle map = new Bundle();
	    map.putString("id", guideId);
	    map.putString("sinasdkparams", buildDeviceParams(this));
	    
	    String response = CacheUtils.getCache(this, "http://portal.example/api/guidedetail", map);
	    // A blank cache or an invalid cache time forces a fetch; otherwise the cached text goes
	    // through the handler like a fresh response.
	    if(StringUtils.isBlank(response) || CacheUtils.isCacheInvalid(this, cacheKey)){
    	    // With no network, the request is skipped and the retryable no-network view is shown.
    	    if(!NetWorkHelper.isNetAvailable(this)){
    	        handler.sendEmptyMessage(MSG_NO_NET);
            }else{
        	    requestSender.request("http://portal.example/api/guidedetail", map, new GuideResponseListener(this, map));
            }
	    }else{
	        // Sent as a message rather than drawn directly, so the cached text is drawn after
	        // onCreate returns, like a fresh response.
	        Message msg = Message.obtain();
	        msg.what = MSG_LOADED;
	        msg.obj = response;
	        handler.sendMessage(msg);
	    }
	}
	
	/**
	 * Only the values are sent, joined by "|" in insertion order (LinkedHashMap), so the server
	 * reads fields by position. A value that itself contains "|" would shift every later field.
	 */
	private static String buildDeviceParams(Context context){
	    Map<String, String> paramsMap = new LinkedHashMap<String, String>();
        paramsMap.put("imei", PhoneUtils.getIMEI(context));
        paramsMap.put("manufacturer", Build.MANUFACTURER);
        paramsMap.put("model", Build.MODEL);
        paramsMap.put("version", Build.VERSION.RELEASE);
        paramsMap.put("channel", ChannelUtils.getChannelID(context));
        paramsMap.put("package", context.getPackageName());
        paramsMap.put("appKey", Wyx.getInstance(context).getAppKey());
        
        StringBuffer params = new StringBuffer();
        for (Iterator iterator = paramsMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry e = (Map.Entry) iterator.next();
            // Each value gets a "|" after it, so the buffer ends with one; trimTail is given that
            // same character.
            params.append((String)e.getValue()).append("|");
        }
        
        StringUtils.trimTail(params, '|');
        return params.toString();
	}
	
	/**
	 * 解析攻略详情，按内容依次添加文字和图片。
	 * @param activity 攻略详情界面
	 * @param response 服务器返回的JSON字符串
	 */
	static void showGuide(GuideDetailActivity activity, String response){
	    // Appends to contentLayout without clearing it; the handler calls removeAllViews first so
	    // a reload does not duplicate content.
	    JSONObject json = JSONUtils.parse2JSONObject(response);
	    activity.titleText.setText(JSONUtils.getString(json, "title"));
	    List list = JSONUtils.toList(JSONUtils.getJSONArray(json, "content"));
	    
	    // One LayoutParams instance is shared by every added view: centered, with 5-pixel top and
	    // bottom margins.
	    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
	            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    layoutParams.gravity = Gravity.CENTER;
	    layoutParams.setMargins(0, 5, 0, 5);
	    
	    for (int i = 0; i < list.size(); i++) {
	        JSONObject item = (JSONObject) list.get(i);
	        // An item with both "txt" and "img" adds the text first and then the image; an item
	        // with neither adds nothing.
	        if (item.has("txt")) {
	            String text = JSONUtils.getString(item, "txt");
	            TextView textView = (TextView) activity.getLayoutInflater()
	                    .inflate(CommonUtils.getLayout(activity, "gamehall_guide_detail_textview"), null);
	            textView.setText(text);
	            activity.contentLayout.addView(textView, layoutParams);
	        }
	        if (item.has("img")) {
	            String imageUrl = JSONUtils.getString(item, "img");
	            ImageView imageView = (ImageView) activity.getLayoutInflater()
	                    .inflate(CommonUtils.getLayout(activity, "gamehall_guide_detail_imageview"), null);
	            activity.imageLoader.displayImage("", imageUrl, imageView);
	            activity.contentLayout.addView(imageView, layoutParams);
	        }
	    }
	}

	/**
	 * 0：无网络；1：攻略内容在msg.obj；-1：没有取到内容
	 */
	static class GuideDetailHandler extends Handler {
		private final GuideDetailActivity activity;

		GuideDetailHandler(GuideDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			activity.loadingView.setVisibility(View.GONE);
			// Each message sets both error views, so a later result hides an earlier error.
			activity.noNetView.setVisibility(msg.what == activity.MSG_NO_NET ? View.VISIBLE : View.GONE);
			activity.noDataView.setVisibility(msg.what == activity.MSG_ERROR ? View.VISIBLE : View.GONE);
			if (msg.what == activity.MSG_LOADED) {
				activity.contentLayout.removeAllViews();
				showGuide(activity, (String) msg.obj);
			}
		}
	}

	static class GuideBackClickListener implements View.OnClickListener {
		private final GuideDetailActivity activity;

		GuideBackClickListener(GuideDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.finish();
		}
	}

	static class GuideRetryClickListener implements View.OnClickListener {
		private final GuideDetailActivity activity;

		GuideRetryClickListener(GuideDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Without a network, only a toast is shown and the no-network view stays in place.
			if (!NetWorkHelper.isNetAvailable(activity)) {
				Toast.makeText(activity, CommonUtils.getString(activity, "gamehall_network_null"), Toast.LENGTH_SHORT).show();
				return;
			}
			activity.noNetView.setVisibility(View.GONE);
			activity.loadingView.setVisibility(View.VISIBLE);
			activity.loadGuide();
		}
	}

	/**
	 * 有内容的攻略存入缓存再显示
	 */
	static class GuideResponseListener implements ResponseListener {
		private final GuideDetailActivity activity;
		private final Bundle params;

		GuideResponseListener(GuideDetailActivity activity, Bundle params) {
			this.activity = activity;
			this.params = params;
		}

		@Override
		public void onComplete(String response) {
			// Both a body that cannot be parsed and one missing the "content" array lead to the
			// no-data view and are not cached.
			if (JSONUtils.getJSONArray(JSONUtils.parse2JSONObject(response), "content") == null) {
				activity.handler.sendEmptyMessage(activity.MSG_ERROR);
				return;
			}
			CacheUtils.saveCache(activity, "http://portal.example/api/guidedetail", params, response);
			// Stamps the cache time right after saving, so isCacheInvalid in loadGuide judges this
			// response's age.
			CacheUtils.setCacheTime(activity, activity.cacheKey);
			activity.handler.obtainMessage(activity.MSG_LOADED, response).sendToTarget();
		}

		@Override
		public void onFail(Exception e) {
			activity.handler.sendEmptyMessage(activity.MSG_NO_NET);
		}
	}
}
