/*
 * Shows download tasks in a two-group expandable list and rebuilds that list from a Cursor posted
 * to its Handler. The DownloadAdapter receives the Handler and the shared child lists. It is
 * registered with DownloadQueue between onStart and onStop, and told to refresh through UpdateUI
 * on resume and when the page becomes visible. Each UPDATE_LIST message sorts the cursor rows into
 * the downloading and not-installed groups, then notifies the adapter and re-expands both groups.
 * initControl has to run first, because it creates the adapter and lists that these callbacks use.
 */
package cn.galvevio.youxi.app.manager;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.app.BaseFragment;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.downloader.DownloadQueue;
import cn.galvevio.youxi.downloader.Downloads;
import cn.galvevio.youxi.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownLoadFragment extends BaseFragment{

	/**
	 * This is the Message.what value handled by mHandler; the message obj must be a Cursor that
	 * has the columns read in handleMessage.
	 */
	public static final int UPDATE_LIST = 0x01;
	
	/**
	 * These are the keys of each per-row map stored in mChildList, filled from cursor columns in
	 * handleMessage; PROGRESS and COMMAND are never set there.
	 */
	public static final String ICON = "icon";
	public static final String TITLE = "title";
	public static final String STATE = "state";
	public static final String PROGRESS = "progress";
	public static final String ID = "id";
	public static final String COMMAND = "command";
	public static final String PACKAGE_NAME = "package_name";
	public static final String TOTAL_SIZE = "total_size";
	public static final String DATA = "data";
	public static final String DownloadURL = "downloadUrl";

	private ExpandableListView mExpandListView;

	private List<String> mGroupList;

	/**
	 * Indexed by group: entry 0 holds active downloads and entry 1 holds finished files. The same
	 * list objects are handed to the adapter, so the Handler changes them in place instead of
	 * replacing them.
	 */
	private List<List<Map<String, Object>>> mChildList;

	private String mTitle;

	@Override
	public String getTitle() {
		return mTitle;
	}

	private DownloadAdapter mlistAdapter;
	/**
	 * Created as a field, so it is bound to the Looper of the thread that constructs the fragment,
	 * and the list and view updates run on that thread.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_LIST:
				// Clearing instead of reallocating keeps the adapter's references to the two lists
				// valid; the whole set is rebuilt from the cursor on each message.
				int count = mChildList.size();
				for(int i = 0; i < count; i++){
					mChildList.get(i).clear();
				}
				Cursor cursor = (Cursor) msg.obj;
				cursor.moveToFirst();
				while(!cursor.isAfterLast()){
					GameModel data = new GameModel();
					Map<String, Object> map = new HashMap<String, Object>();
					
					map.put(ICON, cursor.getString(cursor.getColumnIndex("app_icon_url")));
					map.put(TITLE, cursor.getString(cursor.getColumnIndex("title")));
					int status = cursor.getInt(cursor.getColumnIndex("status"));
					map.put(STATE, status);
					map.put(ID, cursor.getInt(cursor.getColumnIndex("_id")));
					map.put(PACKAGE_NAME, cursor.getString(cursor.getColumnIndex("app_package_name")));
					map.put(TOTAL_SIZE, cursor.getLong(cursor.getColumnIndex("total_size")));
					map.put(DATA, cursor.getString(cursor.getColumnIndex("local_uri")));
					map.put(DownloadURL, cursor.getString(cursor.getColumnIndex("uri")));
					
					// group 0: still downloading; group 1: downloaded files awaiting install
					switch (status) {
					// Statuses not named in either case fall through the switch, so such rows
					// appear in neither group.
					case Downloads.STATUS_PENDING:
					case Downloads.STATUS_RUNNING:
					case Downloads.STATUS_PAUSED:
					case Downloads.STATUS_FAILED:
						mChildList.get(0).add(map);
						break;
					case Downloads.STATUS_SUCCESSFUL:
					case Downloads.STATUS_INSTALLED:
						String path = cursor.getString(cursor.getColumnIndex("local_uri"));
						path = path.replaceAll("file://", "");
						File file = new File(path);
						if(file.exists()){
							mChildList.get(1).add(map);
						}
						break;
					}
					cursor.moveToNext();
				}
				// The cursor is closed here, so the sender gives it up with the message and must
				// not use it afterwards.
				if(cursor != null){
					cursor.close();
					cursor = null;
				}
				break;
			}
			// This runs for every message, not only UPDATE_LIST. Expanding each group afterwards
			// keeps both groups open, since the click listener in initControl blocks collapsing.
			mlistAdapter.notifyDataSetChanged();
			int groupCount = mChildList.size();
			for(int i = 0; i < groupCount; i++){
				mExpandListView.expandGroup(i);
			}
		}

	};
	
	/**
	 * Sets the fixed title that getTitle returns.
	 */
	public DownLoadFragment(){
		mTitle = "下载管理";
	}
	
	@Override 
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The inflater's context is cast, so the fragment assumes it is hosted by a BaseActivity.
		mContext = (BaseActivity) inflater.getContext();
		View view = inflater.inflate(CommonUtils.getLayout(mContext, "gamehall_manager_download_fragment"), null);
		mDownloadManager = BaseApplication.getInstance().getDownloadManager();
		initControl(view);
		return view;
	}
	
	@Override
	public void onResume() {
		mlistAdapter.UpdateUI();
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// This registration is paired with the removal in onStop, so DownloadQueue holds the
		// adapter only while the fragment is started.
		DownloadQueue.getInstance(mContext).addAdapter(mlistAdapter);
	}

	@Override
	public void onStop() {
		super.onStop();
		DownloadQueue.getInstance(mContext).removeAdapter(mlistAdapter);
	}
	
	private void initControl(View view) {
		mExpandListView = (ExpandableListView) view.findViewById(CommonUtils.getId(mContext, "manager_download_list"));
        mChildList = new ArrayList<List<Map<String, Object>>>();
    	List<Map<String, Object>> childList1 = new ArrayList<Map<String, Object>>();
    	List<Map<String, Object>> childList2 = new ArrayList<Map<String, Object>>();
    	mChildList.add(childList1);
    	mChildList.add(childList2);
        mGroupList = new ArrayList<String>();
        // Group titles are HTML strings that start with a count of zero.
        mGroupList.add("下载中 (<font color=\"#ef7101\">0</font>)");
        mGroupList.add("未安装 (<font color=\"#ef7101\">0</font>)");
        mlistAdapter = new DownloadAdapter(mActivity, mGroupList, mChildList , mDownloadManager, mHandler); 
        mlistAdapter.notifyDataSetChanged();
        mExpandListView.setAdapter(mlistAdapter);
        mExpandListView.setGroupIndicator(null);
        // Returning true consumes the group click, so a group cannot be collapsed by tapping its
        // header.
        mExpandListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}
		});
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// setUserVisibleHint can be called before onCreateView, while mlistAdapter is still null,
		// hence the guard; onResume needs none because the view exists by then.
		if(isVisibleToUser && mlistAdapter != null){
			mlistAdapter.UpdateUI();
		}
	}
}
