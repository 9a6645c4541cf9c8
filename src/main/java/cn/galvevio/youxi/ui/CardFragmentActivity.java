/*
 * Shows the user's gift cards in two tabs, one list each, and fetches each tab's list from the
 * card service when the tab is shown. Checking a radio button runs CardTabChangeListener, which
 * swaps the visible panel and either calls loadTab or reposts STATE_EMPTY so the overlays are
 * recomputed from data already held. loadTab's callback posts the parsed list with what set to the
 * tab index, or posts STATE_EMPTY or STATE_ERROR with the tab in arg1. CardHandler fills that
 * tab's list and adapter, then updates the loading, no-data and no-net overlays only if the
 * message belongs to the tab now checked. leftLoaded and rightLoaded are set only by a non-empty
 * result, so an empty or failed tab is requested again when it is reselected.
 */
package cn.galvevio.youxi.ui;

import android.os.Bundle;
import android.os.Handler;
import android.content.Intent;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.galvevio.youxi.util.WyxAsyncRunner;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.ResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardFragmentActivity extends FragmentActivity {
	/**
	 * Tab indices are child positions in tabGroup; they are used with getChildAt and indexOfChild,
	 * and they also index TAB_TYPES.
	 */
	private final int TAB_LEFT = 0;
	private final int TAB_RIGHT = 1;
	private final int TAB_THIRD = 2;
	/**
	 * Both states are negative, so handleMessage's what >= 0 test can never mistake them for a tab
	 * index.
	 */
	private final int STATE_EMPTY = -2;
	private final int STATE_ERROR = -3;
	RadioGroup tabGroup;
	ListView leftList;
	ListView rightList;
	View leftPanel;
	View rightPanel;
	View noNetView;
	View loadingView;
	View noDataView;
	List leftItems;
	CardLeftAdapter leftAdapter;
	List rightItems;
	CardRightAdapter rightAdapter;
	WyxAsyncRunner requestSender;
	/**
	 * Set only after a non-empty list arrives; an empty or failed reply leaves it false, so the
	 * tab is fetched again on its next selection.
	 */
	boolean leftLoaded = false;
	boolean rightLoaded = false;
	Handler handler = new CardHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// fullscreen
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(CommonUtils.getLayout(this, "gamehall_card"));
		this.requestSender = new WyxAsyncRunner(this);
		findViewById(CommonUtils.getId(this, "gamehall_card_button_back")).setOnClickListener(new CardBackListener(this));
		this.leftList = (ListView)this.findViewById(CommonUtils.getId(this, "gamehall_card_list_left"));
		this.rightList = (ListView)this.findViewById(CommonUtils.getId(this, "gamehall_card_list_right"));
		this.loadingView = this.findViewById(CommonUtils.getId(this, "gamehall_card_list_loading"));
		this.noDataView = this.findViewById(CommonUtils.getId(this, "gamehall_card_nodata"));
		this.noNetView = this.findViewById(CommonUtils.getId(this, "gamehall_card_nonet"));
		this.tabGroup = (RadioGroup)this.findViewById(CommonUtils.getId(this, "gamehall_card_group"));
		this.leftPanel = this.findViewById(CommonUtils.getId(this, "gamehall_card_left"));
		this.rightPanel = this.findViewById(CommonUtils.getId(this, "gamehall_card_right"));
		// The listener is installed before any tab is checked, so the setChecked calls below start
		// the first load.
		this.tabGroup.setOnCheckedChangeListener(new CardTabChangeListener(this));
		this.leftItems = new ArrayList();
		this.leftAdapter = new CardLeftAdapter(this, this.leftItems);
		this.leftList.setAdapter(this.leftAdapter);
		this.leftList.setOnItemClickListener(new CardLeftItemClickListener(this));
		this.rightItems = new ArrayList();
		this.rightAdapter = new CardRightAdapter(this, this.rightItems);
		this.rightList.setAdapter(this.rightAdapter);
		this.rightList.setOnItemClickListener(new CardRightItemClickListener(this));
		RadioButton leftTab = (RadioButton)this.tabGroup.getChildAt(TAB_LEFT);
		// Checking the left tab fires CardTabChangeListener, which requests the left list because
		// leftLoaded is still false.
		leftTab.setChecked(true);
		this.noNetView.setOnClickListener(new CardNoNetClickListener(this));
		int showTab = this.getIntent().getIntExtra("tab", 0);
		// Only indices 0 and 1 select a tab. Passing 1 checks the right tab, which hides the left
		// panel and requests the right list. Passing 0 re-checks the left tab, which is already
		// checked, so nothing changes.
		if(showTab < 2) {
			RadioButton tab = (RadioButton)this.tabGroup.getChildAt(showTab);
			tab.setChecked(true);
		}

	}

	void markLeftLoaded() {
		this.leftLoaded = true;
	}

	void markRightLoaded() {
		this.rightLoaded = true;
	}

	/** 左边是已领取的礼包，右边是已预约的 */
	static final String[] TAB_TYPES = { "receive", "book" };

	/**
	 * what为页签序号时，obj是该页签的礼包列表；STATE_EMPTY、STATE_ERROR的arg1是页签序号。
	 * 提示页只跟随当前页签
	 */
	static class CardHandler extends Handler {
		private final CardFragmentActivity activity;

		CardHandler(CardFragmentActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Recovers the tab for every kind of message. For example, what=1 gives tab 1, and
			// what=STATE_ERROR with arg1=0 gives tab 0.
			int tab = msg.what >= 0 ? msg.what : msg.arg1;
			if (msg.what == activity.TAB_LEFT) {
				activity.leftItems.clear();
				activity.leftItems.addAll((List) msg.obj);
				activity.leftAdapter.notifyDataSetChanged();
				activity.markLeftLoaded();
			} else if (msg.what == activity.TAB_RIGHT) {
				activity.rightItems.clear();
				activity.rightItems.addAll((List) msg.obj);
				activity.rightAdapter.notifyDataSetChanged();
				activity.markRightLoaded();
			}
			// A reply for the hidden tab still refreshes that tab's list, but the overlays follow
			// only the tab on screen.
			if (tab != currentTab(activity)) {
				return;
			}
			List items = tab == activity.TAB_LEFT ? activity.leftItems : activity.rightItems;
			activity.loadingView.setVisibility(View.GONE);
			// An error shows no-net and suppresses no-data. Otherwise no-data appears exactly when
			// the tab's list is empty, which is the case for STATE_EMPTY on a tab that has never
			// loaded.
			activity.noNetView.setVisibility(msg.what == activity.STATE_ERROR ? View.VISIBLE : View.GONE);
			activity.noDataView.setVisibility(msg.what != activity.STATE_ERROR && items.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	static int currentTab(CardFragmentActivity activity) {
		// Converts the checked radio button id into its child index, so the tab order in the
		// layout defines TAB_LEFT and TAB_RIGHT.
		return activity.tabGroup.indexOfChild(activity.findViewById(activity.tabGroup.getCheckedRadioButtonId()));
	}

	/**
	 * 请求一个页签的礼包列表
	 */
	static void loadTab(final CardFragmentActivity activity, final int tab) {
		// Overlays are reset before the request, so a retry from the no-net view first shows the
		// loading view.
		activity.loadingView.setVisibility(View.VISIBLE);
		activity.noNetView.setVisibility(View.GONE);
		activity.noDataView.setVisibility(View.GONE);
		// Starts from the shared device and account parameters; "type" picks the list, with 0
		// giving "receive" and 1 giving "book".
		Bundle params = FeedBackFragmentActivity.buildRequestBundle(activity);
		params.putString("type", TAB_TYPES[tab]);
		activity.requestSender.request("http://game.example/appsvc/sdksvc/sdk1/card/mine", params,
				new ResponseListener() {
					@Override
					public void onComplete(String response) {
						// A reply that is not a JSON array counts as an error, an empty array
						// counts as empty, and only a non-empty array carries its items as a List
						// in obj.
						JSONArray cards = JSONUtils.parse2JSONArray(response);
						if (cards == null) {
							activity.handler.obtainMessage(activity.STATE_ERROR, tab, 0).sendToTarget();
						} else if (cards.length() == 0) {
							activity.handler.obtainMessage(activity.STATE_EMPTY, tab, 0).sendToTarget();
						} else {
							activity.handler.obtainMessage(tab, JSONUtils.toList(cards)).sendToTarget();
						}
					}

					@Override
					public void onFail(Exception e) {
						activity.handler.obtainMessage(activity.STATE_ERROR, tab, 0).sendToTarget();
					}
				});
	}

	/**
	 * 切换页签时显示它的列表，第一次显示时请求
	 */
	static class CardTabChangeListener implements RadioGroup.OnCheckedChangeListener {
		private final CardFragmentActivity activity;

		CardTabChangeListener(CardFragmentActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			int tab = currentTab(activity);
			activity.leftPanel.setVisibility(tab == activity.TAB_LEFT ? View.VISIBLE : View.GONE);
			activity.rightPanel.setVisibility(tab == activity.TAB_RIGHT ? View.VISIBLE : View.GONE);
			// Requests the list only for a tab that has not yet received a non-empty result.
			if (tab == activity.TAB_LEFT ? !activity.leftLoaded : !activity.rightLoaded) {
				loadTab(activity, tab);
			} else {
				// No request is sent here; STATE_EMPTY only makes the handler recompute overlays
				// from the list already held, and it never clears that list.
				activity.handler.obtainMessage(activity.STATE_EMPTY, tab, 0).sendToTarget();
			}
		}
	}

	/**
	 * 已领取的礼包：名称和卡号
	 */
	static class CardLeftAdapter extends BaseAdapter {
		final CardFragmentActivity activity;
		final List items;

		CardLeftAdapter(CardFragmentActivity activity, List items) {
			this.activity = activity;
			this.items = items;
		}

		/**
		 * This is the only per-tab difference in rendering; CardRightAdapter overrides it for the
		 * second line of the row.
		 */
		String describe(JSONObject card) {
			return "卡号：" + JSONUtils.getString(card, "active_code");
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when no recycled view is offered. Both texts are rebound
			// every time, so a reused row never keeps another card's values.
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(CommonUtils.getLayout(activity, "gamehall_card_item"), null);
			}
			JSONObject card = (JSONObject) items.get(position);
			((TextView) convertView.findViewById(CommonUtils.getId(activity, "gamehall_card_item_title")))
					.setText(JSONUtils.getString(card, "name"));
			((TextView) convertView.findViewById(CommonUtils.getId(activity, "gamehall_card_item_text")))
					.setText(describe(card));
			return convertView;
		}
	}

	/**
	 * 已预约的礼包：名称和剩余数量
	 */
	static class CardRightAdapter extends CardLeftAdapter {
		/**
		 * Shares the items list passed in by onCreate; the activity clears and refills that same
		 * list, so notifyDataSetChanged is enough to refresh it.
		 */
		CardRightAdapter(CardFragmentActivity activity, List items) {
			super(activity, items);
		}

		@Override
		String describe(JSONObject card) {
			return "已预约，礼包剩余：" + JSONUtils.getString(card, "card_left") + "个";
		}
	}

	/**
	 * 打开礼包详情
	 */
	static class CardLeftItemClickListener implements AdapterView.OnItemClickListener {
		private final CardFragmentActivity activity;

		CardLeftItemClickListener(CardFragmentActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// getItemAtPosition returns the adapter item, which is the JSONObject for the card;
			// its "id" and "name" open GiftDetailActivity.
			JSONObject card = (JSONObject) parent.getItemAtPosition(position);
			Intent intent = new Intent(activity, GiftDetailActivity.class);
			intent.putExtra("id", JSONUtils.getString(card, "id"));
			intent.putExtra("title", JSONUtils.getString(card, "name"));
			activity.startActivity(intent);
		}
	}

	/**
	 * Gives the right list the same click behaviour as the left: opening the card's detail by its
	 * id.
	 */
	static class CardRightItemClickListener extends CardLeftItemClickListener {
		CardRightItemClickListener(CardFragmentActivity activity) {
			super(activity);
		}
	}

	static class CardBackListener implements View.OnClickListener {
		private final CardFragmentActivity activity;

		CardBackListener(CardFragmentActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.finish();
		}
	}

	static class CardNoNetClickListener implements View.OnClickListener {
		private final CardFragmentActivity activity;

		CardNoNetClickListener(CardFragmentActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// A retry always reloads whichever tab is checked, even if that tab has already
			// loaded.
			loadTab(activity, currentTab(activity));
		}
	}
}
