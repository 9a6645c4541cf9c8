/*
 * Loads a list from a server, shows two fields of each item in a two-line list, and opens a detail
 * screen on tap. url, params, rowKeys, emptyText and open are the steps a subclass replaces to
 * reuse this flow. The fragment is itself the request's listener: onComplete turns a JSON array
 * into string maps and onFail reports an error. Both pass the result to show, which posts it to
 * the fragment's handler before touching the adapter.
 */
package cn.galvevio.youxi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.ResponseListener;
import cn.galvevio.youxi.util.WyxAsyncRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 浮动菜单详情页的礼包列表，点一项打开礼包详情
 */
public class MenuType5Fragment extends ListFragment implements ResponseListener {
	/**
	 * Backs the adapter directly; it is refilled in place and the adapter is then notified.
	 */
	final ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
	private final Handler handler = new Handler();

	String url() {
		return "http://game.example/appsvc/sdksvc/sdk1/card/list";
	}

	Bundle params() {
		return FeedBackFragmentActivity.buildRequestBundle(getActivity());
	}

	/** 每行显示的两个字段 */
	String[] rowKeys() {
		return new String[] { "name", "card_left" };
	}

	String emptyText() {
		return "暂时没有礼包";
	}

	void open(HashMap<String, String> item) {
		startActivity(new Intent(getActivity(), GiftDetailActivity.class).putExtra("map", item));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// rowKeys()[0] fills text1 and rowKeys()[1] fills text2 of each row.
		setListAdapter(new SimpleAdapter(getActivity(), items, android.R.layout.simple_list_item_2, rowKeys(),
				new int[] { android.R.id.text1, android.R.id.text2 }));
		setListShown(false);
		new WyxAsyncRunner(getActivity()).request(url(), params(), this);
	}

	@Override
	public void onComplete(String response) {
		JSONArray array = JSONUtils.parse2JSONArray(response);
		// A reply that is not a JSON array leaves list null, which show treats as a network error.
		final ArrayList<HashMap<String, String>> list = array == null ? null : new ArrayList<HashMap<String, String>>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			HashMap<String, String> map = new HashMap<String, String>();
			// Every key of the object is copied as a string, so open can read any field the server
			// sent.
			for (Iterator<String> keys = item.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, JSONUtils.getString(item, key));
			}
			list.add(map);
		}
		show(list);
	}

	@Override
	public void onFail(Exception e) {
		show(null);
	}

	/**
	 * list为null时是网络错误
	 */
	private void show(final ArrayList<HashMap<String, String>> list) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The reply can arrive after the fragment has left its Activity, and then nothing
				// is updated.
				if (!isAdded()) {
					return;
				}
				items.clear();
				if (list == null) {
					setEmptyText(CommonUtils.getString(getActivity(), "gamehall_network_null"));
				} else {
					items.addAll(list);
					setEmptyText(emptyText());
				}
				((SimpleAdapter) getListAdapter()).notifyDataSetChanged();
				setListShown(true);
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		open(items.get(position));
	}
}
