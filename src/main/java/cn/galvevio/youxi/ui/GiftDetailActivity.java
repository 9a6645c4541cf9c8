package cn.galvevio.youxi.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.cache.CacheStore;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.util.AppMetaUtil;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.MD5Util;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.RequestSender;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.ResponseListener;
import cn.galvevio.youxi.util.StringUtils;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 礼包详情界面。
 */
public class GiftDetailActivity extends Activity{
    
	public static String htmlStyle = "<style>* {font-size:16px;line-height:20px;}p {color:#FFFFFF;}</style>";
	
	String giftDetailHeader = "<font color=\"#FFFFFF\">礼包明细：</font></br>";
	
	String giftRulesHeader = "</br><font color=\"#FFFFFF\">领取规则：</font></br>";
	
	/**
	 * 开启礼包的详情传递进来。
	 */
	private HashMap giftData;
	RequestSender requestSender;
	/** 礼包ID */
	String giftId;
	private final String receiveCacheKey = "giftDetailReceive";
	boolean isDownloadable = true;
	
	/** 预约接口的缓存数据。 */
    private String bookResponse = null;
    /** 领取接口的缓存数据。 */
    private String receiveResponse = null;
    
	/** 礼包标题。 */
	private String giftTitle;
	/** 返回按钮 */
    private ImageView backButton;
	/** 标题。 */
	private TextView titleText;
    /** 礼包名称。 */
    TextView titleView;
    /** 礼包剩余TextView。 */
    TextView contentView;
    /** logo图。 */
    ImageView logoImage;
    /** 礼包详情显示。 */
    WebView detailWebView;
    String detailHtml = "";
    /** 活动介绍。 */
    WebView actIntroWebView;
    String actIntroHtml = "";
    /** 领取按钮。 */
    private Button getButton;
    /** 预约按钮。 */
    Button bookButton;
    /** 菜单按钮区域。 */
    View bottomLayout;
    /** 下载按钮。 */
    private Button downloadButton;
    
    /** 加载对话框。 */
    ProgressDialog progressDialog;
    
    /** 图片下载。 */
    ImageLoader imageLoader;
    
    /** 页面的数据是否已经加载正常 */
    boolean loaded = false;

	View scrollView;
    View loadingView;
    View noDataView;
    View noNetView;
    
	/** 礼包详细信息获取的回调接口。 */
	ResponseListener cardInfoListener = new CardInfoListener(this);
	ResponseListener cardActionListener = new CardActionListener(this);
	private final int CODE_FAILED = -1;
	private final int CODE_NO_NET = -2;
	private final int CODE_OK = 0;
    private final int CODE_LOADING = 1;
    private final int CODE_NOT_LOGGED_IN = -11;
    private final int CODE_SERVER_ERROR = -12;
	private final int MIN_SDK_LAYER_TYPE = 10;
	private final int MIN_SDK_LEVEL = 11;
	
	private View bottomBar;
	
	Handler handler = new GiftDetailHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestSender = new RequestSender(this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindowManager().getDefaultDisplay().getWidth();
		imageLoader = new ImageLoader(this, CommonUtils.getDrawable(this, "gamehall_gift_loading"));
		setContentView(CommonUtils.getLayout(this, "gamehall_gift_detail"));
		
		scrollView = findViewById(CommonUtils.getId(this, "gamehall_gift_scrollview"));
		bottomBar = findViewById(CommonUtils.getId(this, "gamehall_gift_bottom"));
		
        loadingView = findViewById(CommonUtils.getId(this, "gamehall_gift_loading"));
        noDataView = findViewById(CommonUtils.getId(this, "gamehall_gift_nodata"));
        noNetView = findViewById(CommonUtils.getId(this, "gamehall_gift_nonet"));
        
		logoImage = (ImageView) findViewById(CommonUtils.getId(this, "gamehall_gift_detail_logo"));
		titleView = (TextView) findViewById(CommonUtils.getId(this, "gamehall_gift_detail_title"));
		contentView = (TextView) findViewById(CommonUtils.getId(this, "gamehall_gift_detail_content"));
		bottomLayout = findViewById(CommonUtils.getId(this, "gamehall_gift_bottom"));
		detailWebView = (WebView) this.findViewById(CommonUtils.getId(this, "gamehall_detail_web"));
		actIntroWebView = (WebView) this.findViewById(CommonUtils.getId(this, "gamehall_act_intro_web"));
		titleText = (TextView) this.findViewById(CommonUtils.getId(this, "gamehall_detail_title_text"));
		getButton = (Button) this.findViewById(CommonUtils.getId(this, "gamehall_gift_get"));
		bookButton = (Button) this.findViewById(CommonUtils.getId(this, "gamehall_gift_book"));
		downloadButton = (Button) this.findViewById(CommonUtils.getId(this, "gamehall_gift_download"));
		progressDialog = new ProgressDialog(this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage("loading...");
		
		backButton = (ImageView) findViewById(CommonUtils.getId(this, "gamehall_feedback_button_back"));
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        
		if(MIN_SDK_LAYER_TYPE < Integer.valueOf(Build.VERSION.SDK)){
			detailWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			actIntroWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// 设置字符集为UTF-8。
		detailWebView.setBackgroundColor(0);
		detailWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		detailWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		detailWebView.getSettings().setJavaScriptEnabled(true);
		
		actIntroWebView.setBackgroundColor(0);
		actIntroWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		actIntroWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		actIntroWebView.getSettings().setJavaScriptEnabled(true);
		
		// 有传入的礼包数据时直接使用，否则向服务器请求。
		if(getIntent().hasExtra("map")){
			giftData = (HashMap) getIntent().getSerializableExtra("map");
			if (giftData != null) {
			    titleView.setText((CharSequence) giftData.get("name"));
			    imageLoader.displayImage("", giftData.get("photo").toString(), logoImage);
				giftId = giftData.get("id").toString();
				contentView.setText("礼包剩余：" + giftData.get("card_left").toString() + "个");
				
				if(giftData.get("type").equals("4")){
					isDownloadable = true;
					bottomLayout.setVisibility(View.VISIBLE);
					downloadButton.setOnClickListener(new DownloadClickListener(this, giftData));
				}else{
					isDownloadable = false;
					bottomLayout.setVisibility(View.GONE);
				}
				
				this.bindActionButtons(giftData.get("id").toString(), giftData.get("appkey").toString());
				
				detailHtml = htmlStyle + giftDetailHeader + giftData.get("detail").toString();
				actIntroHtml = htmlStyle + giftRulesHeader + giftData.get("act_intro").toString();
				detailWebView.loadDataWithBaseURL(null, detailHtml, "text/html", "UTF-8", null);
				actIntroWebView.loadDataWithBaseURL(null, actIntroHtml, "text/html", "UTF-8", null);
				
				if(Boolean.valueOf(giftData.get("isbooked").toString())){
					bookButton.setText(CommonUtils.getString(this, "gamehall_gift_booked"));
					bookButton.setEnabled(false);
				}else{
					bookButton.setText(CommonUtils.getString(this, "gamehall_gift_book"));
					bookButton.setEnabled(true);
				}
				
				this.loadGiftDetail(giftData.get("id").toString(), giftData.get("name").toString());
			}
		} else {
		    giftId = getIntent().getStringExtra("id");
	        giftTitle = getIntent().getStringExtra("title");
	        
	        loadingView.setVisibility(View.VISIBLE);
	        scrollView.setVisibility(View.GONE);
	        bottomLayout.setVisibility(View.GONE);
	        
	        titleText.setText(giftTitle);
	        
	        Bundle params = createRequestBundle();
	        params.putString("cardid", giftId);
	        
	        noNetView.setOnClickListener(new RetryClickListener(this, params));
	        // 向服务器发送请求。
	        requestSender.send("http://game.example/appsvc/sdksvc/sdk1/card/info", params, cardInfoListener);
		}
	}
	
	/**
	 * 绑定“领取”、“预约”按钮。
	 * @param id 礼包ID
	 * @param appKey 游戏的appKey
	 */
	final void bindActionButtons(String id, String appKey){
		getButton.setOnClickListener(new ReceiveClickListener(this, id));
		bookButton.setOnClickListener(new BookClickListener(this, id, appKey));
	}
	
	/**
	 * 根据礼包ID和名称，加载礼包。
	 * @param id 礼包ID
	 * @param name 礼包名称
	 */
	final void loadGiftDetail(String id, String name){
		titleText.setText(name);
		
		Bundle map = createRequestBundle();
		map.putString("cardid", id);
		// 从缓存读取领取、预约的数据。
		receiveResponse = CacheStore.load(this, "http://game.example/appsvc/sdksvc/sdk1/card/receive", map);
		bookResponse = CacheStore.load(this, "http://game.example/appsvc/sdksvc/sdk1/card/book", map);
		
		if (!StringUtils.isBlank(receiveResponse)) {
		    // 领取缓存保存超过一天即视为过期。
		    long now = System.currentTimeMillis();
		    String cacheTime = CacheStore.getCacheTime(this, receiveCacheKey);
		    boolean expired;
		    if (TextUtils.isEmpty(cacheTime)) {
		        expired = true;
		    } else {
		        long elapsed = now - Long.parseLong(cacheTime);
		        if (elapsed >= 86400000L) {
		            expired = true;
		        } else {
		            Log.i("CacheUtils", receiveCacheKey + "，不需要下载，时间差：" + elapsed);
		            expired = false;
		        }
		    }
		    // 解析JSON，判断是否已经领取过。
            if (!expired && JSONUtils.parse2JSONObject(receiveResponse) != null && 
                    JSONUtils.getString(JSONUtils.parse2JSONObject(receiveResponse), "result").equals("succ")) {
                getButton.setEnabled(false);
                getButton.setText(CommonUtils.getString(this, "gamehall_gift_received"));

                JSONObject json = JSONUtils.getJSONObject(JSONUtils.parse2JSONObject(receiveResponse), "data");
                String code = new StringBuilder("</br>").append("<font color=\"#FF0000\">卡号：")
                        .append(JSONUtils.getString(json, "active_code")).append("</font>").toString();
                actIntroWebView.loadDataWithBaseURL(null, actIntroHtml + code, "text/html", "UTF-8", null);
            } 
        }
        
        if (!StringUtils.isBlank(bookResponse)) {
            // 解析JSON，判断是否已经预约过。
            if (JSONUtils.getString(JSONUtils.parse2JSONObject(bookResponse), "result").equals("succ")) {
                bookButton.setEnabled(false);
                bookButton.setText(CommonUtils.getString(this, "gamehall_gift_booked"));
            }
        }
	}
	
	/**
	 * 使用适合礼包详情的参数，创建请求的Bundle。
	 * @return Bundle 供RequestSender使用的urlParams。
	 */
	final Bundle createRequestBundle(){
        Bundle params = new Bundle();
        String IMEI = PhoneUtils.getIMEI(this);
        String IMEIBase64 = new String(Base64.encode(IMEI.getBytes(), Base64.DEFAULT));
        String callbackKey = AppMetaUtil.getMetaData(this, "WYX_APPKEY");
        String UID = Wyx.getInstance(this).getLoginUID(this);
        

        params.putString("uid", UID);
        params.putString("token", Wyx.getInstance(this).getToken());
        params.putString("machineid", MD5Util.encrypt(IMEI));
        params.putString("machineidbase64", IMEIBase64);
        params.putString("appkey", callbackKey);
        params.putString("channelid", ChannelUtils.getChannelID(this));
        
        return params;
	}
	
	/**
	 * 用服务器返回的礼包信息刷新界面。
	 * @param activity 礼包详情界面
	 * @param json 礼包信息
	 */
	static void showGiftInfo(GiftDetailActivity activity, JSONObject json){
	    float leftPercent = Float.valueOf(JSONUtils.getString(json, "left_percent"));
	    String leftText = new DecimalFormat("##0.00").format(leftPercent * 100.0F);
	    activity.contentView.setText("礼包剩余：" + leftText + "%");
	    activity.imageLoader.displayImage("", JSONUtils.getString(json, "photo"), activity.logoImage);
	    activity.titleView.setText(JSONUtils.getString(json, "name"));
	    activity.bottomLayout.setVisibility(View.GONE);
	    activity.bindActionButtons(JSONUtils.getString(json, "id"), JSONUtils.getString(json, "appkey"));
	    
	    activity.detailHtml = htmlStyle + activity.giftDetailHeader + JSONUtils.getString(json, "award_detail");
	    activity.actIntroHtml = htmlStyle + activity.giftRulesHeader + JSONUtils.getString(json, "act_intro");
	    activity.detailWebView.loadDataWithBaseURL(null, activity.detailHtml, "text/html", "UTF-8", null);
	    activity.actIntroWebView.loadDataWithBaseURL(null, activity.actIntroHtml, "text/html", "UTF-8", null);
	    
	    if(JSONUtils.getBoolean(json, "isbooked")){
	        activity.bookButton.setText(CommonUtils.getString(activity, "gamehall_gift_booked"));
	        activity.bookButton.setEnabled(false);
	    }else{
	        activity.bookButton.setText(CommonUtils.getString(activity, "gamehall_gift_book"));
	        activity.bookButton.setEnabled(true);
	    }
	    
	    activity.loadGiftDetail(JSONUtils.getString(json, "id"), JSONUtils.getString(json, "name"));
	}
}
