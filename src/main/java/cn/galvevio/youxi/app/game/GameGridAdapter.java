/*
 * Fills a grid of game tiles, at most 16, from a list of GameModel entries, and turns taps and
 * long presses on each tile's icon into game, download and category actions. getView binds a tile,
 * asks DownloadCommon for the game's current state code, shows a matching label and icon, and
 * stores the code, model and download id in a per-position click listener and long-press listener
 * that act on them later. On the first layout pass after the HomeMainFragment reports spare
 * height, a layout listener measures one tile, works out how many rows of four fit and trims the
 * list to that many games. Successful actions report a location click through addStatLog, and
 * cancel requests go through the DownloadQueue, with which the adapter registers itself on
 * construction.
 */
package cn.galvevio.youxi.app.game;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.home.HomeMainFragment;
import cn.galvevio.youxi.downloader.DownloadCommon;
import cn.galvevio.youxi.downloader.DownloadQueue;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.WyxAuthListener;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.ui.CommonDialog;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.GameInfoUtils;
import cn.galvevio.youxi.util.GamePlayUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.Log;
import cn.galvevio.youxi.util.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class GameGridAdapter extends BaseAdapter {

    public static final String TAG = "GameGridAdapter";

    /**
     * Caps getCount, and divided by the four columns it also caps the rows the layout listener
     * keeps: 16 / 4 = 4 rows.
     */
    private static final int MAX_COUNTER = 16;// 最大显示16个
    private BaseActivity mContext;
    /**
     * Shared download queue; cancel confirmations enqueue commands on it, and the status-10 click
     * clears entries from its lastActionMap.
     */
    private DownloadQueue downloadQueue;

    private LayoutInflater layoutInflater;
    /**
     * This is the same list object the caller passed in, not a copy; the layout listener removes
     * entries from it in place, so the caller's list is trimmed too.
     */
    private ArrayList<GameModel> totalList;// 游戏总数集合
    /**
     * Indexed by grid position: one listener per position, created the first time that position is
     * bound and reused on every later bind, with its fields overwritten each time.
     */
    private ArrayList<OnClickListener> onClickListenerArr;
    private ArrayList<LongClickListener> longClickListenerArr;
    private ImageLoader mImageLoader = null;
    /**
     * Must be set before the first tile is laid out, because the layout listener reads
     * spacingLeftForGridview from it without a null check.
     */
    private HomeMainFragment homeMainFragment;//提供gridview剩余高度
    /**
     * This stays 0 until the first layout measures an item. After that, each layout callback only
     * logs and removes itself.
     */
    public int gridviewitemheight;//gridview单项高度
    /**
     * Stays 0 until the first measurement; afterwards it is at most MAX_COUNTER / 4 = 4.
     */
    public int rowCnt;//根据剩余高度和gridviewitem高度自适应显示行数
    /**
     * Scratch references to the two listeners of the position currently being bound; only getView
     * uses them, and each call reassigns them.
     */
    OnClickListener onclicklistener;
    LongClickListener longClickListener;

    /**
     * 列表项控件缓存
     */
    class GameViewHolder {
        public ImageView logo_cover;
        public TextView name;
        public ImageView logo;
        public View convertView;
        public ViewGroup statusView;
        private TextView statusText;
        private ImageView statusLogo;
        public TextView description;
        public TextView size;
    }

    /**
     * Keeps the activity as the context for layouts, strings, dialogs and navigation, registers
     * this adapter with the DownloadQueue instance and builds an ImageLoader on the application
     * context.
     */
    public GameGridAdapter(BaseActivity context, ArrayList<GameModel> list) {
        this.mContext = context;
        downloadQueue = DownloadQueue.getInstance(context);
        downloadQueue.addAdapter(this);
        layoutInflater = LayoutInflater.from(context);
        this.totalList = list;
        onClickListenerArr = new ArrayList<OnClickListener>();
        longClickListenerArr = new ArrayList<LongClickListener>();
        mImageLoader = new ImageLoader(context.getApplicationContext());
    }

    /**
     * Supplies the spare height used by the layout listener; see the field for the ordering this
     * requires.
     */
    public void setHomeMainFragment(HomeMainFragment homeMainFragment) {
        this.homeMainFragment = homeMainFragment;
    }

    @Override
    /**获取游戏列表数目**/
    public int getCount() {
        // A null list counts as empty; otherwise the count is clamped, so for example 20 games
        // still give 16 tiles.
        int counter = totalList != null ? totalList.size() : 0;

        return counter > MAX_COUNTER ? MAX_COUNTER : counter;
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount this is not clamped to 16; a position past the end of the list returns
        // null instead of throwing.
        if (totalList.size() > 0 && position < totalList.size()) {
            return totalList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns 0 until a tile has been measured by the layout listener.
     */
    public int getGridviewitemheight() {
        return gridviewitemheight;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final GameViewHolder holder;

        // Layout and view ids are looked up by resource name through CommonUtils rather than
        // through generated constants.
        if (convertView == null) {
            convertView = layoutInflater.inflate(CommonUtils.getLayout(
                            mContext, "gamehall_game_gridview_item"),
                    null);

            holder = new GameViewHolder();
            holder.name = (TextView) convertView.findViewById(CommonUtils
                    .getId(mContext, "name"));
            holder.logo = (ImageView) convertView.findViewById(CommonUtils
                    .getId(mContext, "logo"));
            holder.logo_cover = (ImageView) convertView
                    .findViewById(CommonUtils.getId(mContext, "logo_cover"));

            holder.statusView = (ViewGroup) convertView
                    .findViewById(CommonUtils.getId(mContext,
                            "game_status_view"));
            holder.statusText = (TextView) convertView
                    .findViewById(CommonUtils.getId(mContext,
                            "game_status_text"));
            holder.statusLogo = (ImageView) convertView
                    .findViewById(CommonUtils.getId(mContext,
                            "game_status_logo"));

            holder.convertView = convertView;
            convertView.setTag(holder);
        } else {
            holder = (GameViewHolder) convertView.getTag();
            // A recycled tile hides its status area first; each state case below shows it again,
            // so category tiles, status 12 and unknown codes are left without a stale label from
            // the previous game.
            holder.statusView.setVisibility(View.GONE);
        }

        // Cleared before binding and set again at the end from btnEnable; a category tile returns
        // early and so stays not clickable.
        holder.convertView.setClickable(false);

        /**添加布局的视图树监听事件，动态监测view的位置和大小*/
        holder.convertView.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {
                                //全局布局改变
                                if (gridviewitemheight == 0 && homeMainFragment.spacingLeftForGridview > 0) {
                                    gridviewitemheight = holder.convertView.getHeight();//获得gridviewitem高度
                                    // Example: spare height 500 over a tile height of 120 gives 4
                                    // rows, the fraction being dropped; 300 gives 2 rows, so the
                                    // list is later cut to 8 games. Spare height smaller than one
                                    // tile gives 0 rows and empties the list.
                                    rowCnt = (int) (homeMainFragment.spacingLeftForGridview / gridviewitemheight);//剩余高度除以行高得到可显示行数
                                    int originalTotal = totalList.size();//当前游戏列表大小
                                    if (rowCnt > MAX_COUNTER / 4) {//最多显示MAX_COUNTER/4行
                                        rowCnt = MAX_COUNTER / 4;
                                    }

                                    // Four is the number of columns assumed here; games are
                                    // removed from the end of the list in place, so the first ones
                                    // in the list are the ones kept.
                                    while (totalList.size() > rowCnt * 4) {//游戏列表size大于可显示的游戏数量，去除最后游戏
                                        totalList.remove(totalList.size() - 1);//移除最后游戏
                                    }
                                    if (totalList.size() != originalTotal) {//若游戏列表改变
                                        // Redraws only when something was removed; it runs at most
                                        // once, because gridviewitemheight is nonzero from here on
                                        // and the block is skipped.
                                        notifyDataSetChanged();
                                    }
                                }
                                // Once the height is known, every listener, also one added by a
                                // later getView, removes itself on its first layout pass.
                                if (gridviewitemheight != 0) {
                                    holder.convertView.getViewTreeObserver()
                                            .removeGlobalOnLayoutListener(this);//移除当前监听器
                                }
                                Log.i(TAG, "gridviewitemheight高度为" + gridviewitemheight);
                            }
                        });

        // Reads the full list by position; the grid only asks for positions below getCount, which
        // never exceeds the list size.
        final GameModel mGameModel = totalList.get(position);

        //设置onclicklistener,longclicklistener
        if (position == onClickListenerArr.size()) {
            onClickListenerArr.add(new OnClickListener());
        }
        if (position == longClickListenerArr.size()) {
            longClickListenerArr.add(new LongClickListener());
        }
        onclicklistener = onClickListenerArr.get(position);
        holder.logo.setOnClickListener(onclicklistener);//设置图标点击监听器
        longClickListener = longClickListenerArr.get(position);
        holder.logo.setOnLongClickListener(longClickListener);//设置图标长按监听器
        holder.name.setText(mGameModel.getName());//设置游戏名字
        mImageLoader.displayImage(mGameModel.getAid(), mGameModel.getLogo(), holder.logo);

        // Category entries get no state lookup: only the model is stored, which onClick checks
        // before anything else, and the cover overlay is hidden.
        if (mGameModel.getIsgroup().equals("1")) {//当前为游戏分类
            onclicklistener.mGameModel = mGameModel;
            holder.logo_cover.setVisibility(View.GONE);
            return convertView;
        }

        holder.logo_cover.setVisibility(View.VISIBLE);//当前为单个游戏
        holder.logo_cover.setImageResource(GameInfoUtils.getGameLogoStyleID(
                mContext, mGameModel.getLogo_style()));//设置游戏图片样式
        // A new DownloadCommon per bind, handed to the click listener; when
        // getCurrentDownloadState leaves its info field null, the id falls back to -1 and the
        // progress to 0.
        DownloadCommon downloadState = new DownloadCommon();
        final int downloadStatus = downloadState.getCurrentDownloadState(
                mContext, mGameModel);
        final long downloadId = downloadState.info == null ? -1
                : downloadState.info.mId;
        final int progress = downloadState.info == null ? 0
                : downloadState.getProgressValue(
                downloadState.info.mTotalBytes,
                downloadState.info.mCurrentBytes);

        // Only status 9 turns this off.
        boolean btnEnable = true;
        // The long press acts on the tile's current state; states without a long-press case do nothing.
        longClickListener.status = downloadStatus;
        //更新游戏列表显示信息
        switch (downloadStatus) {

            // Installed: a tap launches through A1Common; a long press on this status returns
            // false, so it is not consumed.
            case 1://已安装
            {
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText(CommonUtils.getString(mContext,
                        "gamehall_startgame_text"));//开始游戏
                holder.statusLogo.setVisibility(View.VISIBLE);
                holder.statusLogo.setImageResource(CommonUtils.getDrawable(
                        mContext, "gamehall_game_status_start"));
                //设置点击和长按监听器
                longClickListener.status = 1;
                onclicklistener.status = 1;
                onclicklistener.position = position;
                onclicklistener.mGameModel = mGameModel;
                onclicklistener.downloadState = downloadState;
            }
            break;

            // Web game: no download id or state is stored, because the tap path only needs the
            // model and the position.
            case 2://web游戏
            {
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText(CommonUtils.getString(mContext,
                        "gamehall_startgame_text"));//开始游戏
                holder.statusLogo.setVisibility(View.VISIBLE);
                holder.statusLogo.setImageResource(CommonUtils.getDrawable(
                        mContext, "gamehall_game_status_start"));
                //设置点击监听器
                onclicklistener.status = 2;
                onclicklistener.position = position;
                onclicklistener.mGameModel = mGameModel;
            }
            break;

            // Paused: a tap passes the download id to A3Common; a long press offers to cancel the
            // download.
            case 3://已暂停
            {
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText(CommonUtils.getString(mContext,
                        "gamehall_pause_text"));
                holder.statusLogo.setVisibility(View.VISIBLE);
                holder.statusLogo.setImageResource(CommonUtils.getDrawable(
                        mContext, "gamehall_game_status_paused"));
                //设置点击和长按监听器
                onclicklistener.status = 3;
                onclicklistener.position = position;
                onclicklistener.mGameModel = mGameModel;
                onclicklistener.downloadId = downloadId;
                onclicklistener.downloadState = downloadState;
                longClickListener.status = 3;
                longClickListener.mGameModel = mGameModel;
                longClickListener.downloadId = downloadId;
            }
            break;

            // Waiting: the label is shown without a status icon; tap and long press get the same
            // fields as the paused case.
            case 4: {
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText(CommonUtils.getString(mContext,
                        "gamehall_waiting_text"));
                holder.statusLogo.setVisibility(View.GONE);
                //设置点击和长按监听器
                onclicklistener.status = 4;
                onclicklistener.position = position;
                onclicklistener.mGameModel = mGameModel;
                onclicklistener.downloadId = downloadId;
                onclicklistener.downloadState = downloadState;
                longClickListener.status = 4;
                longClickListener.mGameModel = mGameModel;
                longClickListener.downloadId = downloadId;
            }
            break;

            // Download failed: the retry label and refresh icon; a tap goes to A5Common, a long
            // press offers to cancel.
            case 5: {
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText(CommonUtils.getString(mContext,
                        "gamehall_retry_text"));
                holder.statusLogo.setVisibility(View.VISIBLE);
                holder.statusLogo.setImageResource(CommonUtils.getDrawable(
                        mContext, "gamehall_game_status_refresh"));
                //设置点击和长按监听器
                onclicklistener.status = 5;
                onclicklistener.position = position;
                onclicklistener.mGameModel = mGameModel;
                onclicklistener.downloadId = downloadId;
                onclicklistener.downloadState = downloadState;
                longClickListener.status = 5;
                longClickListener.mGameModel = mGameModel;
                longClickListener.downloadId = downloadId;
            }
            break;

            // Ready to install: only the tap listener is set up; the long-press listener has no
            // case for 6 and returns false.
            case 6: {
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText(CommonUtils.getString(mContext,
                        "gamehall_install_text"));
                holder.statusLogo.setVisibility(View.VISIBLE);
                holder.statusLogo.setImageResource(CommonUtils.getDrawable(
                        mContext, "gamehall_game_status_start"));
                //设置点击监听器
                onclicklistener.status = 6;
                onclicklistener.position = position;
                onclicklistener.mGameModel = mGameModel;
                onclicklistener.downloadId = downloadId;
                onclicklistener.downloadState = downloadState;
            }
            break;

            // Shows the progress value followed by a percent sign, for example 42 becomes "42%";
            // with no download info it shows "0%".
            case 7: {
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusLogo.setVisibility(View.VISIBLE);
                holder.statusText.setText(progress + "%");
                holder.statusLogo.setImageResource(CommonUtils.getDrawable(
                        mContext, "gamehall_game_status_downloading"));
                //设置点击和长按监听器
                onclicklistener.status = 7;
                onclicklistener.position = position;
                onclicklistener.mGameModel = mGameModel;
                onclicklistener.downloadId = downloadId;
                onclicklistener.downloadState = downloadState;
                longClickListener.status = 7;
                longClickListener.mGameModel = mGameModel;
                longClickListener.downloadId = downloadId;
            }
            break;

            // Besides showing the paused label, this calls A8Common1 during binding, so it runs
            // every time the tile is redrawn in state 8, not only on a tap.
            case 8: {
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText(CommonUtils.getString(mContext,
                        "gamehall_pause_text"));
                holder.statusLogo.setVisibility(View.VISIBLE);
                holder.statusLogo.setImageResource(CommonUtils.getDrawable(
                        mContext, "gamehall_game_status_paused"));

                downloadState.A8Common1(mContext, mGameModel, downloadId);
                //设置点击和长按监听器
                onclicklistener.status = 8;
                onclicklistener.position = position;
                onclicklistener.mGameModel = mGameModel;
                onclicklistener.downloadId = downloadId;
                onclicklistener.downloadState = downloadState;
                longClickListener.status = 8;
                longClickListener.mGameModel = mGameModel;
                longClickListener.downloadId = downloadId;
            }
            break;

            case 9: {
                // Status 9 hides the status area and leaves the item not clickable; a tap on the
                // icon does nothing.
                btnEnable = false;
                holder.statusView.setVisibility(View.GONE);
                onclicklistener.status = 9;
                onclicklistener.mGameModel = mGameModel;
            }
            break;

            // Shows the start label; the tap checks that the app is still installed before
            // launching, see onClick.
            case 10: {
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText(CommonUtils.getString(mContext,
                        "gamehall_startgame_text"));
                holder.statusLogo.setVisibility(View.VISIBLE);
                holder.statusLogo.setImageResource(CommonUtils.getDrawable(
                        mContext, "gamehall_game_status_start"));
                //设置点击监听
                onclicklistener.status = 10;
                onclicklistener.position = position;
                onclicklistener.mGameModel = mGameModel;
                onclicklistener.downloadId = downloadId;
                onclicklistener.downloadState = downloadState;
            }
            break;

            // The status area is left as it is, hidden on a recycled tile. Only this case gives
            // the long-press listener a position, which its confirm dialog needs for the stat log.
            case 12:
                onclicklistener.status = 12;//点击监听设置
                onclicklistener.position = position;
                onclicklistener.mGameModel = mGameModel;
                longClickListener.status = 12;//长按监听设置
                longClickListener.mGameModel = mGameModel;
                longClickListener.position = position;
                break;

            default:
                break;
        }
        holder.convertView.setClickable(btnEnable);

        return convertView;
    }

    /**
     * One instance per grid position; getView rewrites its fields on every bind, so onClick acts
     * on the state and model shown when the tile was last drawn, not on a fresh lookup.
     */
    class OnClickListener implements android.view.View.OnClickListener {
        public volatile int status;
        public volatile GameModel mGameModel;
        public DownloadCommon downloadState;
        public volatile long downloadId;
        public volatile int position;

        @Override
        public void onClick(View v) {
            //游戏分类
            if (mGameModel.getIsgroup().equals("1")) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("categoryname", mGameModel.getName());
                    bundle.putString("id", mGameModel.getAid());
                    mContext.nextLoadPage(GameCategoryActivity.class, bundle);
                } catch (Exception e) {
                }
                return;
            }
            //单个游戏按状态处理
            switch (status) {
                // A false result from A1Common redraws the grid so the tile can show its new
                // state; only a true result logs the click.
                case 1://开始游戏
                    //处理已安装游戏
                    if (!downloadState.A1Common(mContext, mGameModel)) {
                        notifyDataSetChanged();
                    } else {
                        addStatLog(position);
                    }
                    break;
                case 2://开始游戏
                    //处理web游戏
                    if (Wyx.getInstance(mContext).isLogin(mContext)) {//已登陆
                        openWebGame(mGameModel);
                        GamePlayUtils.addPlayLog(mContext, mGameModel);
                        addStatLog(position);
                    } else {
                        //进行授权
                        Wyx.getInstance(mContext).authorize(mContext,
                                new WyxAuthListener() {
                                    @Override
                                    public void onFail(Exception e) {
                                    }

                                    @Override
                                    public void onComplete(Bundle values) {
                                        // These read mGameModel and position from the listener
                                        // when authorization completes, so if the tile was rebound
                                        // in the meantime the newer values are used.
                                        openWebGame(mGameModel);
                                        GamePlayUtils.addPlayLog(mContext,
                                                mGameModel);
                                        addStatLog(position);
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                    }
                    break;
                // Statuses 3 to 7 each hand the model and stored download id to the matching
                // DownloadCommon method and then log the click unconditionally.
                case 3://已暂停
                    //处理已暂停游戏
                    downloadState.A3Common(mContext, mGameModel, downloadId);
                    addStatLog(position);
                    break;
                case 4://等待中
                    downloadState.A4Common(mContext, mGameModel, downloadId);
                    addStatLog(position);
                    break;
                case 5://下载失败,刷新
                    //处理下载失败游戏
                    downloadState.A5Common(mContext, mGameModel, downloadId);
                    addStatLog(position);
                    break;
                case 6://安装
                    downloadState.A6Common(mContext, mGameModel, downloadId);
                    addStatLog(position);
                    break;
                case 7://下载中
                    downloadState.A7Common(mContext, mGameModel, downloadId);
                    addStatLog(position);
                    break;
                // A true result from A8Common2 logs the click; false redraws the grid instead.
                case 8:
                    if (downloadState.A8Common2(mContext, mGameModel, downloadId)) {
                        addStatLog(position);
                    } else {
                        notifyDataSetChanged();
                    }
                    break;
                // The app is checked by its package identity at tap time, not from the status
                // stored at bind time.
                case 10:
                    if (InstalledUtils.isPackageInstalled(mContext,
                            mGameModel.getAppidentity())) {//已安装
                        CommonUtils.openGame(mContext, mGameModel.getAid(),
                                mGameModel.getAppidentity());
                        GamePlayUtils.addPlayLog(mContext, mGameModel);
                        addStatLog(position);
                    } else {//未安装
                        // Not installed: the downloaded file is checked by opening its content Uri
                        // for reading and closing it at once; this path reads downloadState.info,
                        // so it needs info to have been filled at bind time.
                        Uri localUri = Uri.parse(downloadState.info.mLocalUri);
                        try {
                            //检查下载文件是否存在
                            mContext.getContentResolver()
                                    .openFileDescriptor(localUri, "r").close();
                        } catch (FileNotFoundException exc) {
                            // A missing file drops the download record and the queue's last action
                            // for this package, shows the missing-file message and stops without
                            // logging.
                            mContext.getBaseApplication().getDownloadManager()
                                    .remove(downloadId);//移除数据库中下载
                            downloadQueue.lastActionMap.remove(mGameModel.getAppidentity());//移除最后调用
                            Toast.makeText(
                                    mContext,
                                    CommonUtils.getString(mContext,
                                            "gamehall_file_missing"), 1000)
                                    .show();
                            return;
                        } catch (IOException exc) {
                            // Any other I/O failure while opening the file takes the same path as
                            // a missing file.
                            mContext.getBaseApplication().getDownloadManager()
                                    .remove(downloadId);
                            downloadQueue.lastActionMap.remove(mGameModel
                                    .getAppidentity());
                            Toast.makeText(
                                    mContext,
                                    CommonUtils.getString(mContext,
                                            "gamehall_file_missing"), 1000)
                                    .show();
                            return;
                        }
                        // The file exists but the app does not, so the user is told it was
                        // uninstalled and the download is marked successful in the download
                        // manager; no click is logged.
                        Toast.makeText(
                                mContext,
                                CommonUtils
                                        .getString(
                                                mContext,
                                                "gamehall_application_already_uninstalled"),
                                1000).show();

                        mContext.getBaseApplication().getDownloadManager().setStatusSuccess(downloadId);//设置已成功
                    }
                    break;
                // Same handling as confirming the long-press question for status 12, but without
                // asking first.
                case 12:
                    if (!DownloadCommon.A12Common(mContext, mGameModel)) {
                        notifyDataSetChanged();
                    } else {
                        addStatLog(position);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Per position like OnClickListener, with fields rewritten on each bind; dialog keeps only the
     * most recently shown dialog.
     */
    class LongClickListener implements android.view.View.OnLongClickListener {
        public volatile int status;
        public volatile GameModel mGameModel;
        public volatile long downloadId;
        public volatile int position;
        CommonDialog dialog;

        @Override
        public boolean onLongClick(View v) {
            // Statuses 3, 4, 5, 7 and 8 all show the same cancel question and, on yes, enqueue the
            // same command 8 with the stored download id; status 12 asks to start the download
            // instead.
            switch (status) {
                case 1://处理已安装
                    return false;
                case 3://处理已暂停
                    dialog = new CommonDialog(
                            mContext,
                            CommonUtils.getLayout(mContext,
                                    "gamehall_confirm_dialog"), "是否取消下载？", "是",
                            "否", new CommonDialog.CallBack() {
                        @Override
                        public void onComplete(String result) {
                            // mGameModel and downloadId are read when the user confirms, not when
                            // the dialog was opened, so a rebind in between changes what is
                            // cancelled.
                            downloadQueue.enqueueCmd(mGameModel, 8, downloadId);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    dialog.show();
                    break;
                case 4://处理等待中
                    dialog = new CommonDialog(
                            mContext,
                            CommonUtils.getLayout(mContext,
                                    "gamehall_confirm_dialog"), "是否取消下载？", "是",
                            "否", new CommonDialog.CallBack() {
                        @Override
                        public void onComplete(String result) {
                            downloadQueue.enqueueCmd(mGameModel, 8, downloadId);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    dialog.show();
                    break;
                case 5://处理下载失败
                    dialog = new CommonDialog(
                            mContext,
                            CommonUtils.getLayout(mContext,
                                    "gamehall_confirm_dialog"), "是否取消下载？", "是",
                            "否", new CommonDialog.CallBack() {
                        @Override
                        public void onComplete(String result) {
                            downloadQueue.enqueueCmd(mGameModel, 8, downloadId);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    dialog.show();
                    break;
                case 8:
                    dialog = new CommonDialog(
                            mContext,
                            CommonUtils.getLayout(mContext,
                                    "gamehall_confirm_dialog"), "是否取消下载？", "是",
                            "否", new CommonDialog.CallBack() {
                        @Override
                        public void onComplete(String result) {
                            downloadQueue.enqueueCmd(mGameModel, 8, downloadId);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    dialog.show();
                    break;
                case 7://下载中
                    dialog = new CommonDialog(
                            mContext,
                            CommonUtils.getLayout(mContext,
                                    "gamehall_confirm_dialog"), "是否取消下载？", "是",
                            "否", new CommonDialog.CallBack() {
                        @Override
                        public void onComplete(String result) {
                            downloadQueue.enqueueCmd(mGameModel, 8, downloadId);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    dialog.show();
                    break;
                case 12://询问是否开始下载
                    dialog = new CommonDialog(
                            mContext,
                            CommonUtils.getLayout(mContext,
                                    "gamehall_confirm_dialog"), "是否开始下载游戏？",
                            "下载", "取消", new CommonDialog.CallBack() {
                        @Override
                        public void onComplete(String result) {
                            // Confirming takes the same path as a tap in status 12: redraw the
                            // grid on false, log the click on true.
                            if (!DownloadCommon.A12Common(mContext, mGameModel)) {
                                notifyDataSetChanged();
                            } else {
                                addStatLog(position);
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    dialog.show();
                    break;
                default:
                    return false;
            }
            // A long press that asked its question is consumed, so lifting the finger does not
            // also deliver a normal click. States without a question return false above.
            return true;
        }
    }

    //重新设置游戏列表数据
    public void setGameList(ArrayList<GameModel> list) {
        // Only swaps the reference; it neither refreshes the grid nor resets the measured height,
        // so the row trimming does not run again for the new list.
        this.totalList = list;
    }

    //打开web游戏
    private void openWebGame(GameModel gameModel) {
        // Passes the model to WebGameActivity under the key webgamemodel.
        mContext.nextPage(WebGameActivity.class, gameModel, "webgamemodel");
    }

    /**
     * 增加log
     */
    private void addStatLog(int position) {
        // The string resources hold comma-separated ids: the first page id is used and the
        // location id is picked by grid position, so the location list needs at least position + 1
        // entries; with three ids, position 2 takes the third and position 3 fails with an index
        // error.
        String pages = CommonUtils.getString(mContext, "gamehall_pages");
        String[] pageArr = StringUtils.split(pages, ",");
        String columnID = CommonUtils.getString(mContext, "gamehall_columns_rmd");
        String locationIds = CommonUtils.getString(mContext, "gamehall_location_rmd");
        String[] locationArr = StringUtils.split(locationIds, ",");
        // Insertion order is kept, so the parameters reach StatClickAgent in the order they are
        // put below.
        LinkedHashMap<String, String> paramMap = new LinkedHashMap<>();
        paramMap.put("type", "location");
        paramMap.put("pageId", pageArr[0]);
        paramMap.put("columnId", columnID);
        paramMap.put("locationId", locationArr[position]);
        paramMap.put("currentTime", DateUtils.getCurrentTime());
        paramMap.put("uid", Wyx.getInstance(mContext).getLoginUID(mContext));
        //点击游戏信息统计
        StatClickAgent.onEvent(mContext, paramMap);
    }
}
