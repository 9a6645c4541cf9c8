/*
 * Shows one gift pack, lets the user receive or book it, and shows the active code once it has
 * been received. onCreate either fills the screen from a HashMap passed as the "map" extra, or
 * requests card info from the server. In the server case, CardInfoListener posts the JSON to
 * GiftDetailHandler, and the handler passes it to showGiftInfo. Both paths end in loadGiftDetail,
 * which reads cached receive and book responses to set the button states. The receive and book
 * buttons share one CardActionListener. It caches successful responses under the same request
 * Bundle that loadGiftDetail reads back, and every network result reaches the UI only through the
 * handler.
 */
package cn.galvevio.youxi.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.Toast;

import cn.galvevio.youxi.cache.CacheUtils;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.util.AppMetaUtil;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.MD5Util;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.WyxAsyncRunner;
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
    
	/**
	 * Static and shared by both WebViews: it is prepended to the detail and rules HTML so the text
	 * renders at 16px in white over the transparent WebView background.
	 */
	public static String htmlStyle = "<style>* {font-size:16px;line-height:20px;}p {color:#FFFFFF;}</style>";
	
	String giftDetailHeader = "<font color=\"#FFFFFF\">礼包明细：</font></br>";
	
	String giftRulesHeader = "</br><font color=\"#FFFFFF\">领取规则：</font></br>";
	
	/**
	 * 开启礼包的详情传递进来。
	 */
	private HashMap giftData;
	/**
	 * Created in onCreate before any request is sent; CardActionListener and RetryClickListener
	 * also send through this instance.
	 */
	WyxAsyncRunner requestSender;
	/** 礼包ID */
	String giftId;
	/**
	 * Key under which the time of the last successful receive is stored; loadGiftDetail treats a
	 * cached receive result older than one day as expired.
	 */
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
    /**
     * Kept as a field so loadGiftDetail can reload the rules WebView with actIntroHtml plus the
     * active code without rebuilding the page.
     */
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

	/**
	 * scrollView, loadingView, noDataView and noNetView are the page states; the handler checks
	 * whether scrollView is visible to choose between swapping in an error page and showing a
	 * toast.
	 */
	View scrollView;
    View loadingView;
    View noDataView;
    View noNetView;
    
	/** 礼包详细信息获取的回调接口。 */
	ResponseListener cardInfoListener = new CardInfoListener(this);
	/**
	 * A single instance serves both the receive and book buttons; each send overwrites its url and
	 * params, and onComplete caches under the latest ones.
	 */
	ResponseListener cardActionListener = new CardActionListener(this);
	/**
	 * CODE_OK, CODE_FAILED, CODE_NO_NET, CODE_NOT_LOGGED_IN and CODE_SERVER_ERROR all dismiss the
	 * progress dialog in the handler; only CODE_LOADING shows it.
	 */
	private final int CODE_FAILED = -1;
	private final int CODE_NO_NET = -2;
	private final int CODE_OK = 0;
    private final int CODE_LOADING = 1;
    private final int CODE_NOT_LOGGED_IN = -11;
    private final int CODE_SERVER_ERROR = -12;
	/**
	 * setLayerType is called only when the SDK level is above 10, since View.setLayerType exists
	 * from API 11.
	 */
	private final int MIN_SDK_LAYER_TYPE = 10;
	private final int MIN_SDK_LEVEL = 11;
	
	private View bottomBar;
	
	/**
	 * Built during field initialisation, which runs on the main thread, so messages posted from
	 * request callbacks are handled on the UI thread.
	 */
	Handler handler = new GiftDetailHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must exist before either branch below sends a request.
		requestSender = new WyxAsyncRunner(this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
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
		// Shown only when the handler gets CODE_LOADING, which happens when a receive or book
		// request starts.
		progressDialog = new ProgressDialog(this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage("loading...");
		
		backButton = (ImageView) findViewById(CommonUtils.getId(this, "gamehall_feedback_button_back"));
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
		// Build.VERSION.SDK is a string, so it is parsed first; Integer.valueOf throws if it is
		// not numeric.
		if(MIN_SDK_LAYER_TYPE < Integer.valueOf(Build.VERSION.SDK)){
			detailWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			actIntroWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// 设置字符集为UTF-8。
		detailWebView.setBackgroundColor(Color.TRANSPARENT);
		detailWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		detailWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		detailWebView.getSettings().setJavaScriptEnabled(true);
		
		actIntroWebView.setBackgroundColor(Color.TRANSPARENT);
		actIntroWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		actIntroWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		actIntroWebView.getSettings().setJavaScriptEnabled(true);
		
		// 有传入的礼包数据时直接使用，否则向服务器请求。
		if(getIntent().hasExtra("map")){
			// Every key read below (name, photo, id, card_left, type, appkey, detail, act_intro,
			// isbooked) must be present, because toString() is called on each value.
			giftData = (HashMap) getIntent().getSerializableExtra("map");
			if (giftData != null) {
			    titleView.setText((CharSequence) giftData.get("name"));
			    imageLoader.displayImage("", giftData.get("photo").toString(), logoImage);
				giftId = giftData.get("id").toString();
				contentView.setText("礼包剩余：" + giftData.get("card_left").toString() + "个");
				
				// The Object value is compared with the String "4", so only a String "4" matches;
				// an Integer 4 would fall into the else branch and hide the download bar.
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
				
				// Boolean.valueOf yields true only for "true" in any letter case; any other text
				// leaves booking enabled.
				if(Boolean.valueOf(giftData.get("isbooked").toString())){
					bookButton.setText(CommonUtils.getString(this, "gamehall_gift_booked"));
					bookButton.setEnabled(false);
				}else{
					bookButton.setText(CommonUtils.getString(this, "gamehall_gift_book"));
					bookButton.setEnabled(true);
				}
				
				// Runs last so that a cached receive or book result can override the button states
				// just set from the map.
				this.loadGiftDetail(giftData.get("id").toString(), giftData.get("name").toString());
			}
		} else {
		    giftId = getIntent().getStringExtra("id");
	        giftTitle = getIntent().getStringExtra("title");
	        
	        // Content stays hidden until the handler gets the card info or an error code.
	        loadingView.setVisibility(View.VISIBLE);
	        scrollView.setVisibility(View.GONE);
	        bottomLayout.setVisibility(View.GONE);
	        
	        titleText.setText(giftTitle);
	        
	        Bundle params = createRequestBundle();
	        params.putString("cardid", giftId);
	        
	        // The same Bundle is reused for retries, so a retry sends the uid and token captured
	        // here.
	        noNetView.setOnClickListener(new RetryClickListener(this, params));
	        // 向服务器发送请求。
	        requestSender.request("http://game.example/appsvc/sdksvc/sdk1/card/info", params, cardInfoListener);
		}
	}
	
	/**
	 * 绑定“领取”、“预约”按钮。
	 * @param id 礼包ID
	 * @param appKey 游戏的appKey
	 */
	final void bindActionButtons(String id, String appKey){
		// Called again by showGiftInfo, which replaces these listeners with ones bound to the
		// server's id and appkey.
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
		
		// Built exactly as CardActionListener.send builds its Bundle (createRequestBundle plus
		// cardid), so the cache lookups below find the saved responses.
		Bundle map = createRequestBundle();
		map.putString("cardid", id);
		// 从缓存读取领取、预约的数据。
		receiveResponse = CacheUtils.getCache(this, "http://game.example/appsvc/sdksvc/sdk1/card/receive", map);
		bookResponse = CacheUtils.getCache(this, "http://game.example/appsvc/sdksvc/sdk1/card/book", map);
		
		if (!StringUtils.isBlank(receiveResponse)) {
		    // 领取缓存保存超过一天即视为过期。
		    long now = System.currentTimeMillis();
		    String cacheTime = CacheUtils.getCacheTime(this, receiveCacheKey);
		    boolean expired;
		    if (TextUtils.isEmpty(cacheTime)) {
		        expired = true;
		    } else {
		        // 86400000 ms is 24 hours. For example, a stored time of 1000 and now = 86401000
		        // give elapsed = 86400000, which counts as expired. A cache time that is not
		        // numeric makes Long.parseLong throw.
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

                // The code comes from data.active_code and is appended in red after the rules
                // text.
                JSONObject json = JSONUtils.getJSONObject(JSONUtils.parse2JSONObject(receiveResponse), "data");
                String code = new StringBuilder("</br>").append("<font color=\"#FF0000\">卡号：")
                        .append(JSONUtils.getString(json, "active_code")).append("</font>").toString();
                actIntroWebView.loadDataWithBaseURL(null, actIntroHtml + code, "text/html", "UTF-8", null);
            } 
        }
        
        // Book results have no expiry check, so once a "succ" book response is cached the book
        // button stays disabled.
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
	 * @return Bundle 供WyxAsyncRunner使用的urlParams。
	 */
	final Bundle createRequestBundle(){
        Bundle params = new Bundle();
        String IMEI = PhoneUtils.getIMEI(this);
        // Base64.DEFAULT wraps lines and ends the output with a newline, and that newline is sent
        // as part of machineidbase64; a null IMEI would throw at getBytes.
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
	    // left_percent is a fraction. For example, "0.4567" becomes 45.67 and "0.05" becomes
	    // "5.00", because "##0.00" forces at least one integer digit and two decimals. Text that
	    // is not numeric makes Float.valueOf throw.
	    float leftPercent = Float.valueOf(JSONUtils.getString(json, "left_percent"));
	    String leftText = new DecimalFormat("##0.00").format(leftPercent * 100.0F);
	    activity.contentView.setText("礼包剩余：" + leftText + "%");
	    activity.imageLoader.displayImage("", JSONUtils.getString(json, "photo"), activity.logoImage);
	    activity.titleView.setText(JSONUtils.getString(json, "name"));
	    // On the server path the download bar is always hidden; only the "map" path wires up
	    // DownloadClickListener.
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
	    
	    // Last again, so cached receive or book results override the isbooked value just applied.
	    activity.loadGiftDetail(JSONUtils.getString(json, "id"), JSONUtils.getString(json, "name"));
	}

	/**
	 * 礼包信息：有"id"的JSON对象交给界面，其余按服务器错误处理
	 */
	static class CardInfoListener implements ResponseListener {
		private final GiftDetailActivity activity;

		CardInfoListener(GiftDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onComplete(String response) {
			JSONObject json = JSONUtils.parse2JSONObject(response);
			if (json == null || !json.has("id")) {
				activity.handler.sendEmptyMessage(activity.CODE_SERVER_ERROR);
			} else {
				// The JSON travels as msg.obj; the handler tells a loaded card apart from an
				// action success by obj being non-null.
				activity.handler.obtainMessage(activity.CODE_OK, json).sendToTarget();
			}
		}

		@Override
		public void onFail(Exception e) {
			// Before the page has loaded, this shows noNetView, whose click retries the info
			// request.
			activity.handler.sendEmptyMessage(activity.CODE_NO_NET);
		}
	}

	/**
	 * 领取、预约：成功的结果按请求缓存（领取另记时间），界面再从缓存刷新按钮和卡号；
	 * 失败时显示服务器的说明
	 */
	static class CardActionListener implements ResponseListener {
		private final GiftDetailActivity activity;
		private String url;
		private Bundle params;

		CardActionListener(GiftDetailActivity activity) {
			this.activity = activity;
		}

		/**
		 * Stores url and params for onComplete to cache under, and posts CODE_LOADING before
		 * requesting so the dialog is up while the request runs.
		 */
		void send(String url, String id) {
			this.url = url;
			this.params = activity.createRequestBundle();
			this.params.putString("cardid", id);
			activity.handler.sendEmptyMessage(activity.CODE_LOADING);
			activity.requestSender.request(url, params, this);
		}

		@Override
		public void onComplete(String response) {
			JSONObject json = JSONUtils.parse2JSONObject(response);
			if (json == null) {
				activity.handler.sendEmptyMessage(activity.CODE_SERVER_ERROR);
			} else if ("succ".equals(JSONUtils.getString(json, "result"))) {
				// Cached only on "succ", keyed by url and the same params, so loadGiftDetail can
				// read it back.
				CacheUtils.saveCache(activity, url, params, response);
				// Only receive results get a timestamp; book results are cached without one.
				if (url.endsWith("/receive")) {
					CacheUtils.setCacheTime(activity, activity.receiveCacheKey);
				}
				// CODE_OK with no obj makes the handler call loadGiftDetail, which refreshes the
				// buttons and code from the cache just written.
				activity.handler.sendEmptyMessage(activity.CODE_OK);
			} else if ("-11".equals(JSONUtils.getString(json, "code"))) {
				activity.handler.sendEmptyMessage(activity.CODE_NOT_LOGGED_IN);
			} else {
				// The server's msg goes along as obj; if it is blank, the handler shows a generic
				// failure text instead.
				activity.handler.obtainMessage(activity.CODE_FAILED, JSONUtils.getString(json, "msg")).sendToTarget();
			}
		}

		@Override
		public void onFail(Exception e) {
			activity.handler.sendEmptyMessage(activity.CODE_NO_NET);
		}
	}

	/**
	 * CODE_OK带礼包信息时显示礼包，不带时是领取、预约成功，重新读取它们的结果；
	 * 其它结果在礼包还没显示时换成无网络、无数据页，已显示时提示
	 */
	static class GiftDetailHandler extends Handler {
		private final GiftDetailActivity activity;

		GiftDetailHandler(GiftDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Returns early so the dialog stays up; every other code dismisses it.
			if (msg.what == activity.CODE_LOADING) {
				activity.progressDialog.show();
				return;
			}
			activity.progressDialog.dismiss();
			activity.loadingView.setVisibility(View.GONE);
			if (msg.what == activity.CODE_OK && msg.obj != null) {
				activity.loaded = true;
				activity.noNetView.setVisibility(View.GONE);
				activity.noDataView.setVisibility(View.GONE);
				activity.scrollView.setVisibility(View.VISIBLE);
				showGiftInfo(activity, (JSONObject) msg.obj);
			} else if (msg.what == activity.CODE_OK) {
				// Reloads from the cache using giftId and whatever title is currently shown.
				activity.loadGiftDetail(activity.giftId, activity.titleText.getText().toString());
			} else if (activity.scrollView.getVisibility() != View.VISIBLE) {
				(msg.what == activity.CODE_NO_NET ? activity.noNetView : activity.noDataView).setVisibility(View.VISIBLE);
			} else {
				String text = msg.what == activity.CODE_NOT_LOGGED_IN ? "请先登录"
						: msg.what == activity.CODE_NO_NET ? CommonUtils.getString(activity, "gamehall_network_null")
						: StringUtils.isBlank((String) msg.obj) ? "操作失败，请稍后再试" : (String) msg.obj;
				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 下载礼包对应的游戏（礼包数据中的downloadurl）
	 */
	static class DownloadClickListener implements OnClickListener {
		private final GiftDetailActivity activity;
		private final HashMap giftData;

		DownloadClickListener(GiftDetailActivity activity, HashMap giftData) {
			this.activity = activity;
			this.giftData = giftData;
		}

		@Override
		public void onClick(View v) {
			// When the map has no downloadurl, the click does nothing.
			Object url = giftData.get("downloadurl");
			if (url != null) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())));
			}
		}
	}

	static class RetryClickListener implements OnClickListener {
		private final GiftDetailActivity activity;
		private final Bundle params;

		RetryClickListener(GiftDetailActivity activity, Bundle params) {
			this.activity = activity;
			this.params = params;
		}

		@Override
		public void onClick(View v) {
			// Hides the no-network view and shows loading again, and CardInfoListener reports the
			// outcome as before.
			activity.noNetView.setVisibility(View.GONE);
			activity.loadingView.setVisibility(View.VISIBLE);
			activity.requestSender.request("http://game.example/appsvc/sdksvc/sdk1/card/info", params,
					activity.cardInfoListener);
		}
	}

	static class ReceiveClickListener implements OnClickListener {
		private final GiftDetailActivity activity;
		private final String id;

		ReceiveClickListener(GiftDetailActivity activity, String id) {
			this.activity = activity;
			this.id = id;
		}

		/**
		 * The receive URL ends with "/receive", which is how CardActionListener decides to record
		 * receiveCacheKey's timestamp.
		 */
		@Override
		public void onClick(View v) {
			((CardActionListener) activity.cardActionListener).send(
					"http://game.example/appsvc/sdksvc/sdk1/card/receive", id);
		}
	}

	/**
	 * 预约礼包。请求参数与loadGiftDetail读缓存时的一致，预约结果才能读回
	 */
	static class BookClickListener implements OnClickListener {
		private final GiftDetailActivity activity;
		private final String id;

		BookClickListener(GiftDetailActivity activity, String id, String appKey) {
			this.activity = activity;
			this.id = id;
		}

		@Override
		public void onClick(View v) {
			((CardActionListener) activity.cardActionListener).send(
					"http://game.example/appsvc/sdksvc/sdk1/card/book", id);
		}
	}
}
