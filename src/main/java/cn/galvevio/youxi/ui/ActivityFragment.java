/*
 * Shows the activity list. On creation it fills an ActivityAdapter from cached responses, then
 * downloads the event list in the background. A successful download is validated and written to
 * the cache rather than passed on, and the listener posts a message code to mHandler. The handler
 * then reloads the list and the forecast from the cache and rebuilds the adapter. The codes are 1
 * for success, -1 when the error code is a parse or connection error and -2 otherwise; only -1
 * brings the no-network page and a toast.
 */
package cn.galvevio.youxi.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.cache.CacheUtils;
import cn.galvevio.youxi.pay.sdk.exception.WyxException;
import cn.galvevio.youxi.pay.sdk.exception.WyxParseException;
import cn.galvevio.youxi.util.ActivityUtils;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.ErrorUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityFragment extends Fragment {
    
    private static final String TAG = "ActivityFragment";

    private ActivityAdapter mAdapter = null;
    private ListView mListView = null;
    
    private ViewGroup mLoadingView = null;
    private ViewGroup mNodataView = null;
    private ViewGroup mNoNetView = null;
    
    private ArrayList<HashMap<String,String>> mActivityList = null;
    private HashMap<String, String> mForecastActivity       = null;
    /**
     * Set only at creation; the handler uses it to decide whether an empty reload may replace what
     * is on screen.
     */
    private boolean hasCache = false;
    
    /**
     * Request parameters, passed together with the URL to the cache lookups and to the download.
     */
    private Bundle mListBundle = null;
    private Bundle mForecastBundle = null;
    
    public ActivityFragment() {
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list request asks for all events for this app's BID; the forecast request carries
        // only its command.
        mListBundle = new Bundle();
        mListBundle.putString("cmd", "eventlist");
        mListBundle.putString("all", "1");
        mListBundle.putString("bid", String.valueOf(AppConfig.BID));
        
        mForecastBundle = new Bundle();
        mForecastBundle.putString("cmd", "eventcomming");
        
        mActivityList   = ActivityUtils.getCache(getActivity(), "http://game.example/appsvc/appsvc.php", mListBundle);
        // mForecastActivity is still null here, so hasCache reflects only the cached list.
        if(!isNoData()) hasCache = true;
        
        // The forecast is only ever read from the cache; download fetches the list command alone.
        mForecastActivity = ActivityUtils.getCacheForecast(getActivity(), "http://game.example/appsvc/appsvc.php", mForecastBundle);
        mAdapter = new ActivityAdapter(getActivity(), mActivityList, mForecastActivity);
        
        // onCreateView runs before onActivityCreated, so mListView already exists here.
        mListView.setAdapter(mAdapter);
        
        // The download always runs, even when cached data is already shown.
        download();
    }
    
    private void download() {
        setLoadingView();
        final String url = "http://game.example/appsvc/appsvc.php";
        ActivityUtils.downloadActivitys(getActivity(), url, mListBundle, new ResponseListener() {
            @Override
            public void onComplete(String response) {
                // 线程已经结束，fragment可能已经被销毁了
                if(!isAdded()) return;
                try {
                    // dealResponse throws before caching if the response is empty or parses as
                    // neither a JSON object nor an array.
                    dealResponse(url, mListBundle, response);
                    // The UI work is done in mHandler rather than here, since this callback may
                    // run off the main thread.
                    mHandler.sendEmptyMessage(1);
                } catch (WyxParseException e) {
                    e.printStackTrace();
                    String errorCode = ErrorUtils.getErrorCode(e);
                    // Parse and connection codes map to -1, which shows the no-network page; any
                    // other code maps to -2.
                    if(errorCode.equals(WyxException.PARSE_ERROR) || errorCode.equals(WyxException.CONNECTED_ERROR)) {
                        mHandler.sendEmptyMessage(-1);
                    } else {
                        mHandler.sendEmptyMessage(-2);
                    }
                }
            }
            
            @Override
            public void onFail(Exception e) {
                // Failures use the same code mapping as a bad response in onComplete.
                String errorCode = ErrorUtils.getErrorCode(e);
                if(errorCode.equals(WyxException.PARSE_ERROR) || errorCode.equals(WyxException.CONNECTED_ERROR)) {
                    mHandler.sendEmptyMessage(-1);
                } else {
                    mHandler.sendEmptyMessage(-2);
                }
            }
        });
    }
    
    /**
     * Validates the response, stores it under the URL and bundle, then stamps the "activitylist"
     * cache time. It is accepted when either JSON parse gives a non-null result.
     */
    private void dealResponse(String url, Bundle bundle, String response) throws WyxParseException {
        if(TextUtils.isEmpty(response)){
            throw new WyxParseException("parse json, input is null");
        }
        
        JSONObject jsonObj = JSONUtils.parse2JSONObject(response);
        JSONArray jsonArr = JSONUtils.parse2JSONArray(response);
        
        if(jsonObj == null && jsonArr == null){
            throw new WyxParseException("parse json, output is null");
        }
        
        // 缓存数据
        CacheUtils.saveCache(getActivity(), url, bundle, response);
        //设置缓存时间
        CacheUtils.setCacheTime(getActivity(), "activitylist");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(CommonUtils.getLayout(getActivity(), "gamehall_activity_list"), container, false);
        mListView = (ListView) view.findViewById(CommonUtils.getId(getActivity(), "listiview"));
        mLoadingView = (ViewGroup) view.findViewById(CommonUtils.getId(getActivity(), "loadingview"));
        mNodataView = (ViewGroup) view.findViewById(CommonUtils.getId(getActivity(), "nodataview"));
        mNoNetView = (ViewGroup) view.findViewById(CommonUtils.getId(getActivity(), "nonetview"));
        return view;
    }
    
    private boolean isNoData(){
        // && binds tighter than ||, so there is data when the list is non-empty or a forecast
        // exists.
        return !(mActivityList != null && mActivityList.size() != 0 || mForecastActivity != null);
    }
    
    /**
     * Shows the loading view only while there is nothing to display; with data, the list stays
     * visible during a refresh.
     */
    private void setLoadingView(){
        if(isNoData()){
            mLoadingView.setVisibility(View.VISIBLE);
            mNodataView.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            mNoNetView.setVisibility(View.GONE);
        }else{
            mLoadingView.setVisibility(View.GONE);
            mNodataView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mNoNetView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Shows the no-data view when the list and forecast are both empty; otherwise it shows the
     * list.
     */
    private void setNodataView(){
        if(isNoData()){
            mNodataView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            mNoNetView.setVisibility(View.GONE);
        }else{
            mLoadingView.setVisibility(View.GONE);
            mNodataView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mNoNetView.setVisibility(View.GONE);
        }
    }
    
    /**
     * A new adapter is built for each reload, so its header positions are worked out from the
     * reloaded data.
     */
    private void setAdapter() {
        setLoadingView();
        mAdapter = new ActivityAdapter(getActivity(), mActivityList, mForecastActivity);
        mListView.setAdapter(mAdapter);
    }

    /**
     * The Handler binds to the looper of the thread that constructs the fragment, and
     * handleMessage runs there.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 线程已经结束，fragment可能已经被销毁了
            if(!isAdded()) return;
            
            int what = msg.what;
            // The cache is reread for every message code, so after a failure it shows whatever was
            // stored earlier.
            mActivityList = ActivityUtils.getCache(getActivity(), "http://game.example/appsvc/appsvc.php", mListBundle);
            mForecastActivity = ActivityUtils.getCacheForecast(getActivity(), "http://game.example/appsvc/appsvc.php", mForecastBundle);
            // With a cache at creation, an empty reload leaves the current view as it is. Without
            // one, an empty reload shows the no-data page.
            if(hasCache){
                if(!isNoData()){
                    setAdapter();
                }
            }else{
                if(!isNoData()){
                    setAdapter();
                }else{
                    setNodataView();
                }
            }
            
            // Only -1 reaches here; -2 ends after the reload above.
            if(what == -1) {
                // Without a cache, the no-network page takes the place of the no-data page.
                // Tapping its image or text calls download() again, which shows the loading view
                // while the list is still empty.
                if(!hasCache){
                    mNodataView.setVisibility(View.GONE);
                    mNoNetView.setVisibility(View.VISIBLE);
                    
                    ImageView imageView = (ImageView) mNoNetView.findViewById(CommonUtils.getId(getActivity(), "gamehall_netpage_warning"));
                    TextView textView = (TextView) mNoNetView.findViewById(CommonUtils.getId(getActivity(), "gamehall_netpage_text"));
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            download();
                        }
                    });
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            download();
                        }
                    });
                }
                // The toast is shown for every -1, with or without a cache.
                Toast.makeText(getActivity(), CommonUtils.getString(getActivity(), "gamehall_network_null"), Toast.LENGTH_SHORT).show();
            }
        }
    };
}
