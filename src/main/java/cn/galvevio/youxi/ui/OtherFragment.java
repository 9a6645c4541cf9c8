/*
 * Builds the "mine" menu list: three fixed entries that open native screens, followed by entries
 * from a server that open in a web view activity. onActivityCreated fills the fixed rows and
 * attaches a MineAdapter over that same titles list. It then sets up a CacheManager whose callback
 * appends parsed server rows and posts message 1 to the handler, which refreshes the adapter on
 * the handler's thread. Item clicks pick the web view or a native activity by shouldJumpHTML5, and
 * each click that launches a screen is logged through StatClickAgent.
 */
package cn.galvevio.youxi.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import cn.galvevio.youxi.app.UniversalWebviewActivity;
import cn.galvevio.youxi.cache.CacheConfig;
import cn.galvevio.youxi.cache.CacheManager;
import cn.galvevio.youxi.cache.CacheResponse;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.task.TaskResult;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.MD5Util;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.AppMetaUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherFragment extends ListFragment {

	String TAG = "OtherFragment";

	/**
	 * 我的页:{存卡箱,消息中心,客服反馈}
	 */
	public static final String[] TITLES = { "存卡箱", "消息中心", "客服反馈" };

	MineAdapter mineAdapter;

	ArrayList<MineModel> titles;

	SharedPreferences mSharedPreferences;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		titles = new ArrayList<OtherFragment.MineModel>();
		// The preference file name comes from TAG, and the only thing written to it is the flag
		// set when server data arrives.
		mSharedPreferences = getActivity().getSharedPreferences(
				TAG + "hasnetworkdata", Context.MODE_PRIVATE);
		// Fixed rows go in first, so they take positions 0 to 2 ahead of any server rows.
		fillWithFixItems();
		mineAdapter = new MineAdapter(getActivity(), titles);
		setListAdapter(mineAdapter);
		// Request parameters for the module list. The device id is sent twice, once as an MD5 hash
		// and once Base64-encoded, along with the login uid, token, app key and channel.
		config4 = new CacheConfig("https://i.game.example/appsvc/sdksvc.php");
		config4.addParams("sdk_ver", "sinasdk1");
		config4.addParams("sdk_cmd", "mymodulelist");
		config4.addParams("sdk_category",
				"module");

		String machineid = PhoneUtils.getIMEI(getActivity());
		String machineidbase64 = new String(Base64.encode(machineid.getBytes(),
				Base64.DEFAULT));
		String appkey = AppMetaUtil.getMetaData(getActivity(),
				"WYX_APPKEY");
		config4.addParams("uid", Wyx.getInstance(getActivity())
				.getLoginUID(getActivity()));
		config4.addParams("token", Wyx.getInstance(getActivity())
				.getToken());
		config4.addParams("machineid", MD5Util.encrypt(machineid));
		config4.addParams("machineidbase64", machineidbase64);
		config4.addParams("appkey", appkey);
		config4.addParams("channelid",
				ChannelUtils.getChannelID(getActivity()));

		cacheManager = new CacheManager(getActivity(), config4,
				new CacheResponse() {

					@Override
					public void doResponse(Object json) {

						Log.i(TAG, "data for mine page is :" + json.toString());
						// The flag records that the server has answered; its rows show from the
						// first answer on.
						SharedPreferences.Editor editor =  mSharedPreferences.edit();
						editor.putBoolean("hasnetworkdata", true);
						editor.commit();
						try {
							// The response is parsed again from its string form as an array of
							// objects. If parsing fails partway, rows added before the failure
							// stay in the list and no refresh message is sent.
							JSONArray jsonArray = new JSONArray(
									json.toString());
							for (int i = 0; i < jsonArray.length(); i++) {

								MineModel mineModel = getMineModel((JSONObject) jsonArray
										.get(i));
								// Marks server rows so that a click opens their url in the web
								// view.
								mineModel.shouldJumpHTML5 = true;

								titles.add(mineModel);
							}
							// notify the main thread to refresh
							handler.sendEmptyMessage(1);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void doError(TaskResult result) {

					}

					@Override
					public void doDataEmpty() {
					}
				});
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message refreshes the list, because the what value isn't checked.
			mineAdapter.notifyDataSetChanged();
			super.handleMessage(msg);
		}
	};

	/**
	 * 我的页面固定有:{存卡箱,消息中心,客服反馈}跳native界面，所以先填充这些数据
	 */
	private void fillWithFixItems() {
		// Ids -1, -3 and -4 mark the fixed entries; onListItemClick turns -3 and -4 into request
		// codes 1 and 2.
		for (int i = 0; i < TITLES.length; i++) {
			MineModel mineModel = new MineModel();
			mineModel.name = TITLES[i];
			if (TITLES[i].equals("消息中心")) {
				mineModel.id = "-3";
				mineModel.jumpDestinationClass = MessageCenterActivity.class;
			} else if (TITLES[i].equals("存卡箱")) {
				mineModel.id = "-1";
				mineModel.jumpDestinationClass = CardFragmentActivity.class;
			} else if (TITLES[i].equals("客服反馈")) {
				mineModel.id = "-4";
				mineModel.jumpDestinationClass = FeedBackFragmentActivity.class;
			}
			titles.add(mineModel);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		MineModel mineModel = titles.get(position);
		// Server rows open UniversalWebviewActivity with their url and name, while fixed rows
		// start their native activity for a result.
		if (mineModel.shouldJumpHTML5)
		{
			Intent intent = new Intent();
			intent.putExtra("url", mineModel.url);
			intent.putExtra("title", mineModel.name);
			intent.setClass(getActivity(), UniversalWebviewActivity.class);
			getActivity().startActivity(intent);
		} else {
			// An entry with no target class does nothing and isn't logged.
			if (null == mineModel.jumpDestinationClass) {
				return;
			}
			// The request code comes from the id: -3 gives 1, -4 gives 2, and any other id, such
			// as -1, gives 0. The activity starts the screen, so the result goes back to the
			// activity, not to this fragment.
			Intent intent = new Intent();
			intent.setClass(getActivity(), mineModel.jumpDestinationClass);
			// 1: 消息中心返回已读的id，2: 客服反馈返回needUpdate，由PopupDetailsView处理
			getActivity().startActivityForResult(intent, "-3".equals(mineModel.id) ? 1 : "-4".equals(mineModel.id) ? 2 : 0);
		}
		// Logs the list position and the entry id; for example, the second fixed row logs position
		// 1 with id -3.
		addStatLog(String.valueOf(position), mineModel.id);
	}

	/**
	 * One menu row. Fixed rows set name, id and jumpDestinationClass, while server rows fill the
	 * string fields from JSON and set shouldJumpHTML5.
	 */
	class MineModel {
		boolean shouldJumpHTML5;

		Class<?> jumpDestinationClass;
		String modifytime;
		String createtime;
		String position;
		String id;
		String createuser;
		String name;
		String modifyuser;
		String pic;
		String url;
	}

	/**
	 * Reads each field by its key through JSONUtils; of these, only name, id and url are read
	 * elsewhere in these files.
	 */
	private MineModel getMineModel(JSONObject itemObj) {
		MineModel mineModel = new MineModel();
		mineModel.modifytime = JSONUtils.getString(itemObj, "modifytime");
		mineModel.createtime = JSONUtils.getString(itemObj, "createtime");
		mineModel.position = JSONUtils.getString(itemObj, "position");
		mineModel.id = JSONUtils.getString(itemObj, "id");
		mineModel.createuser = JSONUtils.getString(itemObj, "createuser");
		mineModel.name = JSONUtils.getString(itemObj, "name");
		mineModel.modifyuser = JSONUtils.getString(itemObj, "modifyuser");
		mineModel.pic = JSONUtils.getString(itemObj, "pic");
		mineModel.url = JSONUtils.getString(itemObj, "url");
		return mineModel;
	}

	public CacheManager cacheManager;

	CacheConfig config4;

	/**
	 * Builds an ordered event map of type, position, id, current time and login uid, and passes it
	 * to StatClickAgent.
	 */
	private void addStatLog(String mineIndex, String mineId) {

		LinkedHashMap<String, String> paramMap = new LinkedHashMap<String, String>();

		paramMap.put("type", "mineClick");
		paramMap.put("mineIndex", mineIndex);
		paramMap.put("mineId", mineId);

		paramMap.put("currentTime", DateUtils.getCurrentTime());
		paramMap.put("uid", Wyx.getInstance(getActivity())
				.getLoginUID(getActivity()));

		StatClickAgent.onEvent(getActivity(), paramMap);
	}
}
