/*
 * Shows a game hall page with a featured top game, a grid of played and suggested games, a
 * hot-games grid, and, when offline, a grid of installed stand-alone games. Data is gathered off
 * the UI thread by tasks on a one-thread executor. DataPrepareThread reads cached lists, while
 * GamesDownload first refreshes the caches over the network and then reads them. Both end by
 * posting a WHAT_* code to handler, which repaints the views. onCreate sets mContext, queues the
 * first cache read and registers a content observer whose changes queue reloads; onDestroy
 * unregisters it. Offline layouts depend on whether the build is in SDK mode and whether it is
 * stand-alone.
 */
package cn.galvevio.youxi.app.mine;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.BaseFragment;
import cn.galvevio.youxi.app.GameHallMainActivity;
import cn.galvevio.youxi.app.game.GameDetailsActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.app.game.WebGameActivity;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.WyxAuthListener;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.CacheUtils;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.GameInfoUtils;
import cn.galvevio.youxi.util.GamePlayUtils;
import cn.galvevio.youxi.util.GameUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.Log;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MineFragment extends BaseFragment {
    private static final String TAG = "MineActivity";
    private Button mGameStartBtn;
    private Button mLoadMoreBtn;

    /**
     * The pool tasks carry one of these codes into handler.sendEmptyMessage, so the four values
     * must stay distinct because handler switches on them.
     */
    public static final int WHAT_INIT = 1;
    public static final int WHAT_UPDATE_SAVE = 2;
    public static final int WHAT_UPDATE_NOTIFY = 3;
    public static final int WHAT_RELOAD = 4;

    private ViewGroup mNoNetworkView;
    private Button mRetryBtn;

    private ViewGroup mTopViewWrapper;
    private ViewGroup mTopInfoView;
    private ViewGroup mTopProgressView;
    private TextView mTopTitleView;
    private TextView mTopActivity;
    private ImageView mTopLogoView;
    private ImageView mTopLogoCover;

    private ViewGroup mPlayedGamesWrapper;
    private ViewGroup mPlayedGamesProgress;
    private GridView mPlayedGamesView;

    private ViewGroup mHotGamesLabel;
    private ViewGroup mHotGamesWrapper;
    private ViewGroup mHotGamesProgress;
    private GridView mHotGamesView;

    private ViewGroup mStandAloneLabel;
    private TextView mStandAloneText;
    private ViewGroup mStandAloneWrapper;
    private GridView mStandAloneGamesView;
    /**
     * Count of played games read from the cache by setMineGames, taken before the cap of five is
     * applied; seven cached games give 7 here while mineGames holds five. It is passed to
     * MineAdapter along with the list.
     */
    private int playedCounter = 0;
    /**
     * Default promotion text for the fallback top game built in SDK mode when no cached package
     * info exists; getDefPromotionHelp picks the single-player wording for stand-alone builds.
     */
    private static final String PROMOTION_HELP_SINGLE = "2013最好玩的精品单机游戏~";
    private static final String PROMOTION_HELP = "2013最好玩的精品游戏~";

    /**
     * Written by setTopGame and downTopGame on the pool thread and read on the UI thread by
     * setTopView, getAdapterList and the click listener; null means no top game yet, which keeps
     * the top progress view showing.
     */
    private GameModel topGameModel = null;
    private ArrayList<GameModel> playedGames = null;
    private ArrayList<GameModel> bangdanGames = null;
    /**
     * Public and static, so every instance of this fragment and any other class share one list;
     * setHotGames replaces it on each data pass.
     */
    public static ArrayList<GameModel> hotGames = null;
    /**
     * Starts empty and is replaced as a whole by setMineGames. In non-SDK mode its first entry
     * doubles as the top game, which is why getAdapterList leaves that entry out of the grid.
     */
    private ArrayList<GameModel> mineGames = null;
    private ArrayList<PackageInfo> standAloneGames = null;

    private MineAdapter mPlayedAdapter;
    private HotGameAdapter mHotAdapter;
    private StandAloneAdapter mStandAloneAdapter;

    /**
     * Built with one thread, so data tasks run one at a time in submission order and a reload
     * queued by the observer waits behind any running download.
     */
    private ExecutorService mThreadPool = null;
    private PlayedContentObserver mContentObserver;
    private ImageLoader mImageLoader;

    /**
     * Both flags are read once in onCreate; they choose the offline layout in setVisibility and
     * decide how setTopGame and getAdapterList treat the top game.
     */
    private boolean isSDKMode = false;
    private boolean isStandAlone = false;
    
    /**
     * Set whenever the offline layout is shown or the network is found missing. While it is true,
     * setVisibility keeps the offline layout even if the network is back, until checkNetWork or
     * the retry button clears it and queues a download.
     */
    private boolean needRetry = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Layouts, ids, drawables and strings are all looked up by name through CommonUtils rather
        // than generated resource constants.
        View v = inflater.inflate(CommonUtils.getLayout(getActivity().getApplicationContext(), "gamehall_mine"), container, false);

        initView(v);
        // Runs after initView because it touches the views found there. It already calls
        // setVisibility; the lines below then switch the top, played and hot sections to their
        // progress views, which stay until a handler message paints data.
        checkNetWork();
        
        mTopInfoView.setVisibility(View.GONE);
        mTopProgressView.setVisibility(View.VISIBLE);

        mPlayedGamesProgress.setVisibility(View.VISIBLE);
        mPlayedGamesView.setVisibility(View.GONE);

        mHotGamesProgress.setVisibility(View.VISIBLE);
        mHotGamesView.setVisibility(View.GONE);
        
        return v;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext must be set here, before onCreateView, because initView and checkNetWork call
        // methods on it.
        mContext = (BaseActivity) getActivity();
        
        mThreadPool = Executors.newFixedThreadPool(1);
        mImageLoader = new ImageLoader(mContext, CommonUtils.getDrawable(mContext, "gamehall_logo_default_80"), 120);
        
        isSDKMode = CommonUtils.isSDKMode(mContext);
        isStandAlone = CommonUtils.isStandAlone(mContext);
        
        mineGames = new ArrayList<GameModel>();
        
        // The observer's Handler is made on the thread running onCreate, so onChange is delivered
        // there; it only queues work on the pool.
        mContentObserver = new PlayedContentObserver(new Handler());
        Uri url = GamePlayUtils.getUri(mContext);
        // The true flag also reports changes to URIs below the play-log URI. This registration
        // pairs with the unregister in onDestroy.
        mContext.getContentResolver().registerContentObserver(url, true, mContentObserver);
        
        // The Thread object is used only as a Runnable: its run executes on the pool's worker and
        // the Thread itself is never started. This first pass reads caches and ends in WHAT_INIT.
        mThreadPool.submit(new Thread(new DataPrepareThread(WHAT_INIT)));        
    }

    @Override
    public void onDestroy() {
        // Unregistering before super stops onChange from queuing reloads for a fragment being
        // destroyed.
        mContext.getContentResolver().unregisterContentObserver(mContentObserver);
        super.onDestroy();
    }

    /**
     * Picks which sections show from the live network state and needRetry. It is called by
     * checkNetWork and at the start of the WHAT_INIT, WHAT_UPDATE_NOTIFY and WHAT_RELOAD repaints.
     * For example, a non-SDK build with no network shows only the no-network panel and the
     * stand-alone grid, and needRetry becomes true.
     */
    private void setVisibility() {
        if (NetWorkHelper.isNetAvailable(mContext) && !needRetry) {
            //有网络情况            
            mNoNetworkView.setVisibility(View.GONE);
            
            mTopViewWrapper.setVisibility(View.VISIBLE);            
            mTopInfoView.setVisibility(View.VISIBLE);
            mTopProgressView.setVisibility(View.GONE);
            
            mPlayedGamesWrapper.setVisibility(View.VISIBLE);
            mPlayedGamesView.setVisibility(View.VISIBLE);
            mPlayedGamesProgress.setVisibility(View.GONE);
            
            mHotGamesLabel.setVisibility(View.VISIBLE);
            mHotGamesWrapper.setVisibility(View.VISIBLE);
            mHotGamesView.setVisibility(View.VISIBLE);
            mHotGamesProgress.setVisibility(View.GONE);
            
            mStandAloneLabel.setVisibility(View.GONE);
            mStandAloneWrapper.setVisibility(View.GONE);
            mLoadMoreBtn.setVisibility(View.GONE);
        } else {
            //无网络情况
        	needRetry = true;
            // needRetry was just set, so the next checkNetWork that finds a network queues a fresh
            // download. In SDK mode the top card can still show offline because setTopGame falls
            // back to cached or locally built data.
            if (isSDKMode) {
                //SDK包，显示本地单机游戏
                if (isStandAlone) {
                    //SDK包，单机版，显示单机[包含展示，点击]
                    mNoNetworkView.setVisibility(View.GONE);
                    
                    mTopViewWrapper.setVisibility(View.VISIBLE);            
                    mTopInfoView.setVisibility(View.VISIBLE);
                    mTopProgressView.setVisibility(View.GONE);
                    
                    mPlayedGamesWrapper.setVisibility(View.GONE);
                    
                    mHotGamesLabel.setVisibility(View.GONE);
                    mHotGamesWrapper.setVisibility(View.GONE);
                    
                    mStandAloneLabel.setVisibility(View.VISIBLE);
                    mStandAloneText.setText("精品单机");                                        
                    mStandAloneWrapper.setVisibility(View.VISIBLE);
                    // Only the stand-alone SDK build offers the load-more button offline.
                    mLoadMoreBtn.setVisibility(View.VISIBLE);
                    
                    setStandAloneGames();
                } else {
                    //SDK包，非单机版，显示本地单机游戏
                	mNoNetworkView.setVisibility(View.GONE);
                    
                    mTopViewWrapper.setVisibility(View.VISIBLE);            
                    mTopInfoView.setVisibility(View.VISIBLE);                    
                    mTopProgressView.setVisibility(View.GONE);
                    
                    mPlayedGamesWrapper.setVisibility(View.GONE);
                    
                    mHotGamesLabel.setVisibility(View.GONE);
                    mHotGamesWrapper.setVisibility(View.GONE);
                    
                    mStandAloneLabel.setVisibility(View.VISIBLE);
                    mStandAloneText.setText("您也可以试试本地这些单机游戏");                    
                    mStandAloneWrapper.setVisibility(View.VISIBLE);
                    
                    setStandAloneGames();
                    mLoadMoreBtn.setVisibility(View.GONE);

                }
            } else {
                //非SDK包，引导网络，显示本地单机游戏
                mNoNetworkView.setVisibility(View.VISIBLE);
                
                mTopViewWrapper.setVisibility(View.GONE);
                mPlayedGamesWrapper.setVisibility(View.GONE);
                mHotGamesLabel.setVisibility(View.GONE);
                mHotGamesWrapper.setVisibility(View.GONE);
                
                
                mStandAloneLabel.setVisibility(View.VISIBLE);
                mStandAloneText.setText("您也可以试试本地这些单机游戏~");
                mStandAloneWrapper.setVisibility(View.VISIBLE);
                
                mLoadMoreBtn.setVisibility(View.GONE);
                setStandAloneGames();
            }
        }
    }
    
    @Override
    protected void checkNetWork() throws NullPointerException {
        // Offline: this path only arms the retry button, and setVisibility below lays out the
        // offline sections.
        if (!NetWorkHelper.isNetAvailable(mContext)) {
        	needRetry = true;
        	
            mRetryBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The network is re-checked at click time; when it is still down a toast shows
                    // and needRetry stays true.
                    if (NetWorkHelper.isNetAvailable(mContext)) {
                    	needRetry = false;
                    	
                        // The online wrappers show at once; their inner grids and progress views
                        // are settled by setVisibility when WHAT_UPDATE_NOTIFY arrives.
                        mNoNetworkView.setVisibility(View.GONE);
                        
                        mTopViewWrapper.setVisibility(View.VISIBLE);
                       
                        mPlayedGamesWrapper.setVisibility(View.VISIBLE);
                        
                        mHotGamesLabel.setVisibility(View.VISIBLE);                    
                        mHotGamesWrapper.setVisibility(View.VISIBLE);
                        
                        mStandAloneLabel.setVisibility(View.GONE);
                        mStandAloneWrapper.setVisibility(View.GONE);
                        mLoadMoreBtn.setVisibility(View.GONE);
                        
                        // Queued on mThreadPool, so it never runs alongside a DataPrepareThread or
                        // another download that fills the same lists.
                        mThreadPool.submit(new GamesDownload(WHAT_UPDATE_NOTIFY));                            
                    }else{
                        mContext.showToast(mContext, CommonUtils.getString(mContext, "gamehall_network_null"));                                                    
                    }                    
                }});            
        } else {
            // With a network present and an earlier offline state recorded, the flag is cleared,
            // the online sections are shown and a refresh is queued. With needRetry already false
            // nothing is queued here, since onCreate has already queued the first load.
            if (needRetry) {
            	needRetry = false;
                                            
                mNoNetworkView.setVisibility(View.GONE);
                
                mTopViewWrapper.setVisibility(View.VISIBLE);
               
                mPlayedGamesWrapper.setVisibility(View.VISIBLE);
                
                mHotGamesLabel.setVisibility(View.VISIBLE);                    
                mHotGamesWrapper.setVisibility(View.VISIBLE);
                
                mStandAloneLabel.setVisibility(View.GONE);
                mStandAloneWrapper.setVisibility(View.GONE);
                mLoadMoreBtn.setVisibility(View.GONE);
                
                mThreadPool.submit(new GamesDownload(WHAT_UPDATE_NOTIFY));      
            }                                                                                     
        }
        // Runs on both paths so the layout matches the current network state and needRetry.
        setVisibility();
    }
    
    /**
     * Watches the play-log URI; each change queues a cache-only reload ending in WHAT_RELOAD,
     * which repaints the top and played sections but does not rebind hot games.
     */
    private class PlayedContentObserver extends ContentObserver {
        public PlayedContentObserver(Handler handler) {
            super(handler);
        }
        @Override 
         public void onChange(boolean selfChange) { 
            super.onChange(selfChange);
            Log.i(TAG, "update played games.");
            // Submitting here means the cache reads run on the pool thread and wait behind any
            // task already running.
            mThreadPool.submit(new Thread(new DataPrepareThread(WHAT_RELOAD)));                      
        }
    }
    
    /**
     * Runs on the pool thread after setMineGames. In SDK mode it reads this app's cached package
     * info using the same bundle as downTopGame, and when parsing gives null it builds a fallback
     * model from the app's own package name and label. Otherwise the top game is the first entry
     * of mineGames, or null when the list is empty.
     */
    private void setTopGame() {
        if (isSDKMode) {
            Bundle bundle = new Bundle();
            bundle.putString("cmd", "packageinfo");
            bundle.putString("bid", String.valueOf(13));
            bundle.putString("package", mContext.getPackageName());
            String jsonString = CacheUtils.getCache(mContext, bundle);
            JSONObject itemObj = JSONUtils.parse2JSONObject(jsonString);
            if (itemObj != null) {
                topGameModel = GameInfoUtils.getGameModel(mContext, itemObj);
            }else{
                topGameModel = new GameModel();
                topGameModel.setAid("1");
                topGameModel.setAppidentity(mContext.getPackageName());
                topGameModel.setName(CommonUtils.getAppName(mContext));
                topGameModel.setPromoteHelp(getDefPromotionHelp());
                topGameModel.setDescription(getDefPromotionHelp());
                // Kind "0" sends the start button down the install-check path rather than the
                // web-game path, and lets getAdapterList drop this app's own entry from the grid.
                topGameModel.setKind("0");
            }
        }else{
            topGameModel = mineGames != null && mineGames.size() > 0 ? mineGames.get(0) : null;
        }
    }

    private String getDefPromotionHelp() {
        if (CommonUtils.isStandAlone(mContext)) {
            return PROMOTION_HELP_SINGLE;
        }else{
            return PROMOTION_HELP;
        }
    }
    
    /**
     * UI thread only. Fills the top card from topGameModel or, when it is null, keeps the progress
     * view showing.
     */
    private void setTopView() {
        if (topGameModel != null) {
            mTopInfoView.setVisibility(View.VISIBLE);
            mTopProgressView.setVisibility(View.GONE);
            
            mTopTitleView.setText(topGameModel.getName());
            // mTopActivity is then passed to CommonUtils.setGameDescription with the promotion
            // text, or with the description again when the promotion text is blank.
            mTopActivity.setText(topGameModel.getDescription());
            
            String promoteHelp = topGameModel.getPromoteHelp();
            if (StringUtils.isBlank(promoteHelp)) {
                promoteHelp = topGameModel.getDescription();
            }
            CommonUtils.setGameDescription(mTopActivity, promoteHelp);
            
            // aid "1" marks the fallback model that setTopGame and downTopGame build, which sets
            // no logo, so the app's own icon is shown and the logo cover is left as it was.
            if (topGameModel.getAid().equals("1")) {
                mTopLogoView.setImageDrawable(CommonUtils.getAppIcon(mContext));
            }else{
                // The logo load is keyed by aid, and the cover image comes from the game's logo
                // style.
                mImageLoader.displayImage(topGameModel.getAid(), topGameModel.getLogo(), mTopLogoView);
                mTopLogoCover.setImageResource(GameInfoUtils.getGameLogoStyleID(mContext, topGameModel.getLogo_style()));
            }
        }else{
            mTopInfoView.setVisibility(View.GONE);
            mTopProgressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the caches over the network, then rebuilds the same state as DataPrepareThread and
     * posts its code. The downloads come first so the reads that follow see fresh data. setTopGame
     * must follow setMineGames because in non-SDK mode it takes the first entry of mineGames. Each
     * network save is skipped when offline, so the task then just re-reads the caches.
     */
    class GamesDownload implements Runnable {
        private int what = 1;

        public GamesDownload(int what) {
            this.what = what;
        }

        @Override
        public void run() {
            downTopGame();
            downHotGames();            
            downBangdanGames();            
            setMineGames();
            setTopGame();            
            setHotGames();            
            handler.sendEmptyMessage(what);
        }

        /**
         * Requests the hot list through CacheUtils.saveCache; when offline nothing is called, so
         * the earlier cache is left as it was.
         */
        private void downHotGames() {
            if (!NetWorkHelper.isNetAvailable(mContext)) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("cmd", "getlist");
            bundle.putString("ver", String.valueOf(1));
            bundle.putString("bid", String.valueOf(13));            
            // The request carries the phone's IMEI and the channel id.
            bundle.putString("d", PhoneUtils.getIMEI(mContext));
            bundle.putString("type", "hot");
            bundle.putString("fcode", ChannelUtils.getChannelID(mContext));
            bundle.putString("p", String.valueOf(1));
            bundle.putString("s", String.valueOf(3));            
            CacheUtils.saveCache(mContext, bundle);
        }

        /**
         * Same pattern for the list with lid 15, the same number setMineGames passes to
         * GameUtils.getCachBangdanGames.
         */
        private void downBangdanGames() {
            if (!NetWorkHelper.isNetAvailable(mContext)) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("cmd", "listinbiz");
            bundle.putString("lid", String.valueOf(15));
            bundle.putString("fcode", ChannelUtils.getChannelID(mContext));
            bundle.putString("p", String.valueOf(1));
            bundle.putString("s", String.valueOf(16));
            bundle.putString("detail", String.valueOf(1));
            CacheUtils.saveCache(mContext, bundle);
        }

        /**
         * SDK mode only: saves this app's package info when online, then reads it back and sets
         * topGameModel the way setTopGame does, so the later setTopGame in run repeats this read.
         */
        private void downTopGame() {
            if (isSDKMode) {
                Bundle bundle = new Bundle();
                bundle.putString("cmd", "packageinfo");
                bundle.putString("bid", String.valueOf(13));                
                bundle.putString("package", mContext.getPackageName());

                // Offline, the copy cached by an earlier run is still read below.
                if (NetWorkHelper.isNetAvailable(mContext)) {
                    CacheUtils.saveCache(mContext, bundle);
                }
                String jsonString = CacheUtils.getCache(mContext, bundle);
                JSONObject itemObj = JSONUtils.parse2JSONObject(jsonString);
                if (itemObj != null){
                    topGameModel = GameInfoUtils.getGameModel(mContext, itemObj);
                }else{
                    topGameModel = new GameModel();
                    topGameModel.setAid("1");
                    topGameModel.setAppidentity(mContext.getPackageName());
                    topGameModel.setName(CommonUtils.getAppName(mContext));
                    topGameModel.setPromoteHelp(getDefPromotionHelp());
                    topGameModel.setDescription(getDefPromotionHelp());
                    topGameModel.setKind("0");
                }
                
            }
        }

    }
    
    /**
     * Reads caches only, with no network access. It serves the first load (WHAT_INIT) and
     * content-change reloads (WHAT_RELOAD).
     */
    private class DataPrepareThread implements Runnable {
        private int type = WHAT_INIT;
        public DataPrepareThread(int type) {
            this.type = type;
        }
        @Override
        public void run() {
            // Same order as the tail of GamesDownload.run, for the same reason: the top game
            // depends on mineGames.
            setMineGames();
            setTopGame();            
            setHotGames();
            handler.sendEmptyMessage(type);
        }
    }

    /**
     * The message codes are: WHAT_INIT after the first cache read; WHAT_UPDATE_NOTIFY after a
     * download that should repaint; WHAT_UPDATE_SAVE after a download that only refreshes the
     * cache; WHAT_RELOAD after a play-log change.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The handler is created when the fragment object is built and is bound to that
            // thread's looper; every view change below depends on that being the UI thread.
            switch (msg.what) {
                // First paint from the caches. Empty played or hot lists keep their progress
                // views. A download is then queued: WHAT_UPDATE_NOTIFY when anything is missing,
                // so the screen fills in after the refresh, or WHAT_UPDATE_SAVE, which only
                // refreshes the cache for later reads.
                case WHAT_INIT:
                    setVisibility();
                    setTopView();
                    
                    if (mineGames != null && mineGames.size() > 0) {
                        if (mPlayedAdapter == null) {
                            // getAdapterList returns a new list on each call, so later passes hand
                            // the adapter fresh data through updateData.
                            mPlayedAdapter = new MineAdapter(mContext, getAdapterList(), playedCounter);
                            mPlayedGamesView.setAdapter(mPlayedAdapter);
                            mPlayedGamesView.setOnTouchListener(forbiddenScroll());
                        } else {
                            // Re-attaching ties the kept adapter to the grid initView found last,
                            // which is a different GridView when onCreateView has run again.
                            mPlayedGamesView.setAdapter(mPlayedAdapter);
                            mPlayedAdapter.updateData(getAdapterList(), playedCounter);
                        }
                    }else{
                        mPlayedGamesView.setVisibility(View.GONE);
                        mPlayedGamesProgress.setVisibility(View.VISIBLE);
                    }
    
                    if (hotGames != null && hotGames.size() > 0) {
                        if (mHotAdapter == null) {
                            mHotAdapter = new HotGameAdapter(mContext, hotGames);
                            mHotGamesView.setAdapter(mHotAdapter);
                            mHotGamesView.setOnTouchListener(forbiddenScroll());
                        } else {
                            mHotAdapter.updateData(hotGames);
                        }
                    }else{
                        mHotGamesView.setVisibility(View.GONE);
                        mHotGamesProgress.setVisibility(View.VISIBLE);
                    }
                    
                    if (topGameModel == null || mineGames == null || mineGames.size() == 0 || hotGames == null || hotGames.size() == 0) {
                        mThreadPool.submit(new GamesDownload(WHAT_UPDATE_NOTIFY));                                
                    }else{
                        mThreadPool.submit(new GamesDownload(WHAT_UPDATE_SAVE));
                    }
                    
                    break;
                // After a network refresh this repaints like WHAT_INIT, but empty lists leave the
                // grids as setVisibility set them, and no further download is queued.
                case WHAT_UPDATE_NOTIFY:
                    setVisibility();
                    setTopView();
                    
                    if (mineGames != null && mineGames.size() > 0) {
                        if (mPlayedAdapter == null) {
                            mPlayedAdapter = new MineAdapter(mContext, getAdapterList(), playedCounter);
                            mPlayedGamesView.setAdapter(mPlayedAdapter);
                            mPlayedGamesView.setOnTouchListener(forbiddenScroll());
                        } else {
                            mPlayedGamesView.setAdapter(mPlayedAdapter);
                            mPlayedAdapter.updateData(getAdapterList(), playedCounter);
                        }
                    }                
    
                    if (hotGames != null && hotGames.size() > 0) {
                        if (mHotAdapter == null) {
                            mHotAdapter = new HotGameAdapter(mContext, hotGames);
                            mHotGamesView.setAdapter(mHotAdapter);
                            mHotGamesView.setOnTouchListener(forbiddenScroll());
                        } else {
                            mHotAdapter.updateData(hotGames);
                        }
                    }
                    
                    break;
                // Nothing to paint; the refreshed cache is picked up by the next cache read.
                case WHAT_UPDATE_SAVE:
                    
                    break;
                // After a play-log change: repaints the layout, the top card and the played grid.
                // Hot games were re-read but are not rebound here.
                case WHAT_RELOAD:                    
                    Log.i(TAG, "just notifychange the data.");
                    setVisibility();
                    setTopView();
                    
                    if (mineGames != null && mineGames.size() > 0) {
                        if (mPlayedAdapter == null) {
                            mPlayedAdapter = new MineAdapter(mContext, getAdapterList(), playedCounter);
                            mPlayedGamesView.setAdapter(mPlayedAdapter);
                            mPlayedGamesView.setOnTouchListener(forbiddenScroll());
                        } else {
                            mPlayedGamesView.setAdapter(mPlayedAdapter);
                            mPlayedAdapter.updateData(getAdapterList(), playedCounter);
                        }                    
                    }
                    break;
            }

        }
    };
    
    /**
     * Builds the played grid's items as a new list. In non-SDK mode it is mineGames minus its
     * first entry, which shows as the top game, so five entries give four cells. In SDK mode every
     * entry is kept except those of kind "0" whose appidentity equals the top game's, so the top
     * game does not appear twice.
     */
    private ArrayList<GameModel> getAdapterList() {
        ArrayList<GameModel> list = new ArrayList<GameModel>();
        if (isSDKMode) {
            for (int i = 0; i < mineGames.size(); i++) {
                GameModel current = mineGames.get(i);
                if (current.getKind().equals("0") && current.getAppidentity().equals(topGameModel.getAppidentity())) {
                    continue;
                }
                list.add(mineGames.get(i));
            }
        } else {
            // Guards subList(1, size), which would throw for an empty list; a single entry gives
            // subList(1, 1), an empty grid.
            if (mineGames == null || mineGames.size() < 1) {
                return list;
            }
            List<GameModel> temp = mineGames.subList(1, mineGames.size());
            for (int i = 0; i < temp.size(); i++) {
                list.add(temp.get(i));
            }
        }
        return list;
    }

    /**
     * Returning true for ACTION_MOVE consumes move events before the grid sees them, so the grid
     * never scrolls itself. Every other action returns false and reaches the grid, so taps still
     * work. Each call makes a new listener.
     */
    private View.OnTouchListener forbiddenScroll() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Must run after onCreate has set mContext. The start and load-more buttons share one click
     * listener, which tells them apart by id.
     */
    private void initView(View v) {
        mNoNetworkView = (ViewGroup)v.findViewById(CommonUtils.getId(mContext, "mine_network_error"));
        mNoNetworkView.setVisibility(View.GONE);
        
        mRetryBtn = (Button) v.findViewById(CommonUtils.getId(mContext, "gamehall_netpage_retry_btn"));
        
        mGameStartBtn = (Button) v.findViewById(CommonUtils.getId(mContext, "mine_game_start_btn"));        
        mGameStartBtn.setOnClickListener(listener);
        
        mPlayedGamesWrapper = (ViewGroup) v.findViewById(CommonUtils.getId(mContext, "played_games_wrapper"));
        mPlayedGamesView = (GridView) v.findViewById(CommonUtils.getId(mContext, "played_games_view"));
        
        mTopViewWrapper = (ViewGroup) v.findViewById(CommonUtils.getId(mContext, "gamehall_mine_top_view"));
        mTopInfoView = (ViewGroup) v.findViewById(CommonUtils.getId(mContext, "top_info_view"));
        mTopProgressView = (ViewGroup) v.findViewById(CommonUtils.getId(mContext, "top_progress_view"));
        mTopTitleView = (TextView) v.findViewById(CommonUtils.getId(mContext, "game_title"));
        mTopActivity = (TextView) v.findViewById(CommonUtils.getId(mContext, "game_activity"));
        mTopLogoView = (ImageView) v.findViewById(CommonUtils.getId(mContext, "game_logo"));
        mTopLogoCover = (ImageView) v.findViewById(CommonUtils.getId(mContext, "game_logo_style"));
        
        mPlayedGamesProgress = (ViewGroup) v.findViewById(CommonUtils.getId(mContext, "played_games_progress_view"));
                
        mHotGamesLabel =  (ViewGroup) v.findViewById(CommonUtils.getId(mContext, "hot_games_label"));
        mHotGamesWrapper = (ViewGroup) v.findViewById(CommonUtils.getId(mContext, "hot_games_wrapper"));
        mHotGamesView = (GridView) v.findViewById(CommonUtils.getId(mContext, "hot_games_view"));
        mHotGamesProgress = (ViewGroup) v.findViewById(CommonUtils.getId(mContext, "hot_games_progress_view"));
        
        mStandAloneLabel = (ViewGroup) v.findViewById(CommonUtils.getId(mContext, "standalone_games_label"));
        mStandAloneText = (TextView) v.findViewById(CommonUtils.getId(mContext, "standalone_games_label_text"));
        mStandAloneWrapper = (ViewGroup) v.findViewById(CommonUtils.getId(mContext, "standalone_games_wrapper"));
        mStandAloneGamesView = (GridView) v.findViewById(CommonUtils.getId(mContext, "standalone_games_view"));
        
        mLoadMoreBtn = (Button)v.findViewById(CommonUtils.getId(mContext, "mine_load_more_btn"));
        mLoadMoreBtn.setOnClickListener(listener);
    }

    /**
     * Builds at most five entries from the cached play log, topped up from the cached list. Three
     * played games plus a list of A, B, C and D, where A was played, give the three plus B and C:
     * A is skipped by aid and the loop stops at D. Seven played games give the first five and skip
     * the list. With no played games the whole list is used with no cap.
     */
    private void setMineGames() {
        final int MAX_COUNTER = 5;
        // Each pass fills a new list and hands it over at the end, so the UI thread never reads a
        // list that a pool or download thread is still clearing and filling.
        ArrayList<GameModel> mineGames = new ArrayList<GameModel>();
        try {
        playedGames = GameUtils.getCachePlayGames(mContext);
        bangdanGames = GameUtils.getCachBangdanGames(mContext, 15);
        playedCounter = playedGames != null ? playedGames.size() : 0;
        if (playedCounter > 0) {
            if (playedCounter >= MAX_COUNTER) {
                for (int i = 0; i < MAX_COUNTER; i++) {
                    mineGames.add(playedGames.get(i));
                }
                // The early returns still publish the list, because the finally block below runs
                // on every exit, including an exception from the cache reads.
                return;
            }
            mineGames.addAll(playedGames);
            if (bangdanGames == null || bangdanGames.size() <= 0) {
                return;
            }
            for (int i = 0; i < bangdanGames.size(); i++) {
                if (mineGames.size() < MAX_COUNTER) {
                    GameModel item = bangdanGames.get(i);
                    if (!GameUtils.contains(mineGames, item.getAid())) {
                        mineGames.add(item);
                    } else {
                        Log.i(TAG, "list里已经有这个游戏了。。" + item.getName());
                    }
                } else {
                    break;
                }
            }
        } else if (bangdanGames != null) {
            mineGames.addAll(bangdanGames);
        }
        } finally {
            this.mineGames = mineGames;
        }
    }

    private void setHotGames() {
        hotGames = GameUtils.getCacheHotListGames(mContext);
    }
    
    /**
     * UI thread; called from each offline branch of setVisibility. It reads installed apps from
     * InstalledUtils.getFilteredApps with the "_sina" argument and hides the section when none
     * come back, overriding the visibility the caller just set.
     */
    private void setStandAloneGames() {
        standAloneGames = InstalledUtils.getFilteredApps(mContext.getApplicationContext(), "_sina");
        if (standAloneGames != null && standAloneGames.size() > 0) {
            mStandAloneLabel.setVisibility(View.VISIBLE);
            mStandAloneWrapper.setVisibility(View.VISIBLE);
            // The adapter is built once and later fed new data, so the grid keeps its adapter and
            // its scroll block.
            if (mStandAloneAdapter == null) {
                mStandAloneAdapter = new StandAloneAdapter(mContext, standAloneGames);
                mStandAloneGamesView.setAdapter(mStandAloneAdapter);
                mStandAloneGamesView.setOnTouchListener(forbiddenScroll());
            }else{
                mStandAloneAdapter.setData(standAloneGames);
                mStandAloneAdapter.notifyDataSetChanged();
            }
        }else{
            mStandAloneLabel.setVisibility(View.GONE);
            mStandAloneWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by the start and load-more buttons, dispatched by view id.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == CommonUtils.getId(mContext, "mine_game_start_btn")) {
                if (topGameModel != null) {
                    // Kind "1" opens WebGameActivity and needs a Wyx login. When the user is not
                    // logged in, authorization runs first and the game opens only on completion;
                    // failure or cancel do nothing.
                    if (topGameModel.getKind().equals("1")) {                                          
                        if(Wyx.getInstance(mContext).isLogin(mContext)){
                            Intent intent = new Intent();
                            intent.putExtra("webgamemodel", topGameModel);
                            intent.setClass(mContext, WebGameActivity.class);
                            startActivity(intent);
                        }else{
                            final Wyx wyx = Wyx.getInstance(mContext);
                            wyx.authorize(mContext, new WyxAuthListener() {                                
                                @Override
                                public void onComplete(Bundle values) {
                                    Intent intent = new Intent();
                                    intent.putExtra("webgamemodel", topGameModel);
                                    intent.setClass(mContext, WebGameActivity.class);
                                    startActivity(intent);
                                }
                                @Override
                                public void onFail(Exception e) {
                                }
                                @Override
                                public void onCancel() {                                    
                                    
                                }
                            });
                            
                        }
                        
                    } else {
                        // Other kinds open the installed package directly, or open the details
                        // page with the model when the package is not installed.
                        if (InstalledUtils.isPackageInstalled(mContext, topGameModel.getAppidentity())) {
                            //游戏已安装
                            CommonUtils.openGame(mContext, topGameModel.getAid(), topGameModel.getAppidentity());
                        }else{
                            //游戏没安装
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("gameModel", topGameModel);
                            intent.putExtras(bundle);
                            intent.setClass(mContext.getApplicationContext(), GameDetailsActivity.class);
                            mContext.startActivity(intent);
                        }
                    }
                    // These run once per tap on every kind path, right after the launch or
                    // authorization request, whether or not authorization later succeeds.
                    GamePlayUtils.addPlayLog(mContext, topGameModel);
                    addStatLog(0);
                    StatClickAgent.onStartGame(mContext);
                } 
            } else if (v.getId() == CommonUtils.getId(mContext, "mine_load_more_btn")){
                GameHallMainActivity.setTab(0, true);
            }
        }
    };

    /**
     * Sends a location click event for the top card. pageId is the fourth comma-separated entry of
     * gamehall_pages and locationId is the entry at position in gamehall_location_mine_top. Those
     * strings need at least four and position + 1 entries, or the indexing throws. The
     * LinkedHashMap keeps the parameters in insertion order.
     */
    private void addStatLog(int position) {
        String pages = CommonUtils.getString(mContext, "gamehall_pages");
        String[] pageArr = StringUtils.split(pages, ",");
        String columnId = CommonUtils.getString(mContext, "gamehall_columns_mine_top");
        String locationIds = CommonUtils.getString(mContext, "gamehall_location_mine_top");
        String[] locationArr = StringUtils.split(locationIds, ",");
        LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();
        paramMap.put("type", "location");
        paramMap.put("pageId", pageArr[3]);
        paramMap.put("columnId", columnId);
        paramMap.put("locationId", locationArr[position]);
        paramMap.put("currentTime", DateUtils.getCurrentTime());
        paramMap.put("uid", Wyx.getInstance(mContext).getLoginUID(mContext));
        StatClickAgent.onEvent(mContext, paramMap);
    }

    @Override
    public ArrayList<Object> getAdapters() {
        return null;
    }
}
