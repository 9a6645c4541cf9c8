/*
 * Hosts the 可更新 tab: a list of updatable games under a header showing their count and a button
 * that starts every update in turn. MyTaskAsync loads the list off the main thread from BizUpdate,
 * stores it on BaseApplication as mUpdateList and hands it to UpdateAdapter. While the fragment is
 * started, a receiver listens for UpdateService's broadcast and reloads the same way, so the list
 * follows each check the service makes. onAttach must run before initControl, which passes
 * mActivity to the adapter.
 */
package cn.galvevio.youxi.app.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.app.BaseFragment;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.downloader.DownloadCommon;
import cn.galvevio.youxi.downloader.DownloadQueue;
import cn.galvevio.youxi.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

public class UpdateFragment extends BaseFragment {

	private List<GameModel> mList;
	private UpdateAdapter mAdapter;
	private ListView mListView;
	private LayoutInflater minflater;
	private View mLoadingView;
	private TextView mHeader;
	private Button mButton;// 一键下载
	private ImageView mImgSide;
	private TextView mFooter;
	
	private BroadCast mBroadCast;
	/****************************** 下载状态变量 *******************************/
	private DownloadCommon downloadState;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	public UpdateFragment() {
		this.mTitle = "可更新";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		minflater = inflater;
		// The inflater's context is cast to BaseActivity, so the fragment must be hosted by one.
		mContext = (BaseActivity) inflater.getContext();
		View view = inflater.inflate(CommonUtils.getLayout(mContext,
				"gamehall_manager_update_fragment"), null);
		initControl(view);
		return view;
	}

	@SuppressLint("NewApi")
	private void initControl(View view) {
		mLoadingView = view.findViewById(CommonUtils.getId(mContext,
				"manager_update_loading"));
		mListView = (ListView) view.findViewById(CommonUtils.getId(mContext,
				"manager_update_list"));
		View header = minflater.inflate(CommonUtils.getLayout(mContext,
				"gamehall_manager_download_group"), null);
		mButton = (Button) header.findViewById(CommonUtils.getId(mContext,
				"manager_group_right_button"));
		mImgSide = (ImageView) header.findViewById(CommonUtils.getId(mContext,
				"manager_group_right_img"));
		mImgSide.setVisibility(View.VISIBLE);
		mButton.setVisibility(View.VISIBLE);
		
		mHeader = (TextView) header.findViewById(CommonUtils.getId(mContext,
				"manager_group_name"));
		// The header count starts at 0 and is rewritten by onPostExecute with the loaded list's
		// size.
		mHeader.setText(Html.fromHtml("更新 (<font color=\"#ef7101\">0</font>)"));
		// listview添加组头
		mListView.addHeaderView(header);
		// The list starts empty so the adapter has a list before the load finishes; onPostExecute
		// later replaces it.
		mList = new ArrayList<GameModel>();

		/****************************** 下载状态变量 *******************************/
		downloadState = new DownloadCommon();

		// 后台下载
		mButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Paces the games off the main thread and starts each on it, as a row's 更新 does,
				// skipping games whose download is under way. It goes through the list shown at the
				// tap, which onPostExecute may replace meanwhile.
				final List<GameModel> list = mList;
				new Thread() {

					@Override
					public void run() {
						super.run();
						for (int i = 0; i < list.size(); i++) {
							final GameModel game = list.get(i);
							FutureTask<Void> start = new FutureTask<Void>(new Runnable() {
								@Override
								public void run() {
									if (mAdapter.canUpdate(game)) {
										mAdapter.startUpdate(game);
									}
								}
							}, null);
							// get() blocks this worker until the UI thread has run the start, so
							// starts never overlap and each is followed by a 500 ms pause; ten
							// games take at least five seconds. An exception from a start or from
							// get is printed and skips that game's pause, and the loop goes on.
							mActivity.runOnUiThread(start);
							try {
								start.get();
								Thread.sleep(500);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}.start();
			}
		});
		// mAdapter is assigned after the button listener is attached, which is fine because the
		// listener reads it only when tapped.
		mAdapter = new UpdateAdapter(mActivity, mList, minflater);// 初始化适配器
		DownloadQueue.getInstance(mContext).addAdapter(mAdapter);
		mListView.setAdapter(mAdapter);

		// 异步线程请求数据
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new MyTaskAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new MyTaskAsync().execute();
		}

	}


	private class MyTaskAsync extends AsyncTask<Void, Void, List<GameModel>> {
		/**
		 * The fetched list is written to BaseApplication.mUpdateList, the field UpdateService also
		 * fills and checks, and that same field is returned.
		 */
		@Override
		protected List<GameModel> doInBackground(Void... params) {
			((BaseApplication) (mActivity.getApplication())).mUpdateList = BizUpdate
					.getInstance(mContext).getModel();
			List<GameModel> gameList = ((BaseApplication) (mActivity
					.getApplication())).mUpdateList;
			return gameList;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			mLoadingView.setVisibility(View.VISIBLE);
		};

		protected void onPostExecute(List<GameModel> result) {
			super.onPostExecute(result);
			mLoadingView.setVisibility(View.GONE);

			// A null result only hides the loading view; the list, header and button keep their
			// previous state.
			if (result == null) {
				return;
			}
			mList = result;
			mAdapter.setList(result);
			mAdapter.notifyDataSetChanged();

			mHeader.setText(Html
					.fromHtml("更新 (<font color=\"#ef7101\">" + result.size()
							+ "</font>)"));
			if (result.size() > 0) {
				mButton.setVisibility(View.VISIBLE);
				mImgSide.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the header's layout space when there is nothing
				// to update.
				mButton.setVisibility(View.INVISIBLE);
				mImgSide.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The receiver is registered here and unregistered in onStop, so broadcasts are handled
		// only while the fragment is started; each start makes a new receiver.
		mBroadCast=new BroadCast();
		IntentFilter mFilter=new IntentFilter();
		mFilter.addAction(UpdateService.UpdateBroadCastReceiver);
		mContext.registerReceiver(mBroadCast, mFilter);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		mContext.unregisterReceiver(mBroadCast);
	}
	
	public class BroadCast extends BroadcastReceiver {

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each matching broadcast starts a fresh MyTaskAsync, which fetches the list again and
			// rebuilds the rows and the header count.
			if (intent.getAction().equals(
					UpdateService.UpdateBroadCastReceiver)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new MyTaskAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new MyTaskAsync().execute();
				}
			}
		}

	}
}
