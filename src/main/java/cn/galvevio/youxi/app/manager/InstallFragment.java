/*
 * Lists the installed apps whose package names end in either of two fixed suffixes, excluding this
 * app itself, and offers an uninstall button for each. On every resume, initListView scans
 * packages on a pool thread and posts the matches to mHandler. On the main thread, mHandler
 * rebuilds mList, and InstallAdapter draws mList and keeps the header count in step. Each row asks
 * the package manager for the app's code size through an observer, and the result comes back to
 * the UI thread through a per-row Handler. onAttach must run before the other callbacks, because
 * they all use mManager.
 */
package cn.galvevio.youxi.app.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.app.BaseFragment;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.MyThreadPool;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstallFragment extends BaseFragment{
	/**
	 * The what code the scan thread sets and mHandler switches on.
	 */
	private final int UPDATE_LIST = 0;
	
	/**
	 * One map per row, with the keys "icon", "title" and "packagename" that getView reads back; it
	 * is only changed on the main thread, inside mHandler.
	 */
	private List<Map<String, Object>> mList;
	private InstallAdapter mAdapter;
	private ListView mListView;
	private PackageManager mManager;
	/**
	 * Created along with the fragment, so it runs on that thread's looper; it turns the
	 * PackageInfo list sent by initListView into row maps.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_LIST:
				// Clearing first makes each scan replace the rows instead of appending to them; an
				// empty result leaves no rows and a header count of 0.
				mList.clear();
				List<PackageInfo> list = (List<PackageInfo>) msg.obj;
				int count = list.size();	
				for(int i = 0;i < count;i++){
					PackageInfo info = list.get(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("icon", mManager.getApplicationIcon(info.applicationInfo));
					map.put("title", mManager.getApplicationLabel(info.applicationInfo));
					map.put("packagename", info.applicationInfo.packageName);
					mList.add(map);
				}
				// Goes through the adapter's override, so the header count is refreshed as well.
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	};
	private LayoutInflater mInflater;
	private TextView mTextView;
	public InstallFragment() {
		// ManagerFrameActivity's pager uses this through getTitle as the tab label.
		mTitle = "已安装";
	}
	@Override
	public String getTitle() {
		return mTitle;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		// Set here because onAttach comes before onCreateView and onResume, and mHandler and
		// getView both need the package manager.
		mManager = activity.getPackageManager();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mContext = (BaseActivity) inflater.getContext();
		mInflater = inflater;
		View view = inflater.inflate(CommonUtils.getLayout(mContext, "gamehall_manager_install_fragment"),null);
		mDownloadManager=((BaseApplication)mContext.getApplicationContext()).getDownloadManager();
		initControl(view);
		return view;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Rescans on every resume, so an app removed through the uninstall prompt drops off the
		// list when the fragment comes back.
		initListView();
	}
	private void initControl(View view) {
		mList = new ArrayList<Map<String,Object>>();
		mListView = (ListView)view.findViewById(CommonUtils.getId(mContext, "manager_install_list"));
		// The header is added before setAdapter, because older ListView versions reject
		// addHeaderView after an adapter has been set.
		RelativeLayout header = (RelativeLayout)mInflater.inflate(CommonUtils.getLayout(mContext, "gamehall_manager_download_group"), null);
		mTextView = (TextView)header.findViewById(CommonUtils.getId(mContext, "manager_group_name"));
		mTextView.setText(Html.fromHtml("已安装 (<font color=\"#ef7101\">0</font>)"));
		mListView.addHeaderView(header);
		mAdapter = new InstallAdapter();
		mListView.setAdapter(mAdapter);
	}

	private void initListView() {
		// Only the package scan runs off the main thread; the result goes back as a Message, and
		// mList is never touched here.
		MyThreadPool.addThread(new Runnable() {
			
			@Override
			public void run() {
				List<PackageInfo> result = new ArrayList<PackageInfo>();
				ArrayList<PackageInfo> list = InstalledUtils.getAllApps(mContext);
				int count = list.size();
				for(int i = 0;i < count;i++){
					PackageInfo info = list.get(i);
					// A package is kept only if its name ends with one of the two suffixes and is
					// not this app's own package name.
					if((info.applicationInfo.packageName.endsWith("_wyx") || info.applicationInfo.packageName.endsWith("_sina"))
								&& !info.applicationInfo.packageName.equals(mActivity.getPackageName())){
						result.add(info);
					}
				}
				
				Message msg = Message.obtain();
				msg.obj = result;
				msg.what = UPDATE_LIST;
				mHandler.sendMessage(msg);
			}
		});
	}
	public class InstallAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder;
			if(convertView == null){
				mViewHolder = new ViewHolder();
				convertView = mInflater.inflate(CommonUtils.getLayout(mContext,"gamehall_manager_install_item"), null);
				mViewHolder.mIcon = (ImageView) convertView.findViewById(CommonUtils.getId(mContext, "manager_install_imageview_icon"));
				mViewHolder.mName = (TextView) convertView.findViewById(CommonUtils.getId(mContext, "manager_install_textview_name"));
				mViewHolder.mSize = (TextView) convertView.findViewById(CommonUtils.getId(mContext, "manager_install_textview_size"));
				mViewHolder.mCommand = (Button) convertView.findViewById(CommonUtils.getId(mContext, "manager_install_button_command"));
				convertView.setTag(mViewHolder);
			}else{
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> map = mList.get(position);
			mViewHolder.mIcon.setImageDrawable((Drawable)map.get("icon"));
			mViewHolder.mName.setText((CharSequence)map.get("title"));
			final String pgn = map.get("packagename").toString();
			// Cleared and tagged with this package, so a late size for the package this recycled
			// row showed before is dropped.
			mViewHolder.mSize.setText("");
			mViewHolder.mSize.setTag(pgn);
			// Built inside getView on the UI thread, so the observer, which is called on a binder
			// thread, gets the size to the views on the UI thread.
			final Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
                  // msg.obj holds a boxed long byte count, so it is parsed from its string form;
                  // for example, 1572864 bytes / 1024 / 1024 = 1.5, shown as "1.5 M".
                  float sum=Float.parseFloat(msg.obj.toString())/1024/1024;
                  DecimalFormat df = new DecimalFormat("#.##");  
                  if (pgn.equals(mViewHolder.mSize.getTag())) {
                      mViewHolder.mSize.setText(df.format(sum)+" M");
                  }
				}
			};
			  // If the lookup or the call throws, the exception is printed and the size text stays
			  // blank; the rest of the row still gets bound.
			  try {
		            // hidden API, reached through reflection
		            Method getPackageSizeInfo=mManager.getClass().getDeclaredMethod("getPackageSizeInfo", String.class,IPackageStatsObserver.class);
		            
		            class PkgSizeObserver extends IPackageStatsObserver.Stub {
		                public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
		                	 Message msg = Message.obtain(); 
		                	 // Only the code size is reported; data and cache sizes are not added
		                	 // in.
		                	 msg.obj = pStats.codeSize;
		                     handler.sendMessage(msg);  
		                }
		            }

		            getPackageSizeInfo.invoke(mManager, pgn, new PkgSizeObserver());
		        } catch (Exception ex) {
		            ex.printStackTrace();
		        }
			mViewHolder.mCommand.setText("卸载");
			mViewHolder.mCommand.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// ACTION_DELETE with a package: URI brings up the system uninstall prompt for
					// this package.
					Uri uri = Uri.fromParts("package", pgn, null);  
					Intent intent = new Intent(Intent.ACTION_DELETE, uri);  
					startActivityForResult(intent, 0); 
				}
			});
			return convertView;
		}
		private class ViewHolder{
			public ImageView mIcon;
			public TextView mName;
			public TextView mSize;
			public Button mCommand;
		}
		@Override
		public void notifyDataSetChanged() {
			// Every data change also rewrites the header, so the number shown always equals
			// mList.size().
			mTextView.setText(Html.fromHtml("已安装 (<font color=\"#ef7101\">"+mList.size()+"</font>)"));
			super.notifyDataSetChanged();
		}
	}
}
