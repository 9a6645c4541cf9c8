package cn.galvevio.youxi.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.galvevio.youxi.util.RequestSender;
import cn.galvevio.youxi.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-tab card screen. Each tab has its own list, adapter and loaded flag.
 */
public class CardFragmentActivity extends FragmentActivity {
	private final int TAB_LEFT = 0;
	private final int TAB_RIGHT = 1;
	private final int TAB_THIRD = 2;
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
	RequestSender requestSender;
	boolean leftLoaded = false;
	boolean rightLoaded = false;
	Handler handler = new CardHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// fullscreen
		this.getWindow().setFlags(1024, 1024);
		this.setContentView(CommonUtils.getLayout(this, "gamehall_card"));
		this.requestSender = new RequestSender(this);
		findViewById(CommonUtils.getId(this, "gamehall_card_button_back")).setOnClickListener(new CardBackListener(this));
		this.leftList = (ListView)this.findViewById(CommonUtils.getId(this, "gamehall_card_list_left"));
		this.rightList = (ListView)this.findViewById(CommonUtils.getId(this, "gamehall_card_list_right"));
		this.loadingView = this.findViewById(CommonUtils.getId(this, "gamehall_card_list_loading"));
		this.noDataView = this.findViewById(CommonUtils.getId(this, "gamehall_card_nodata"));
		this.noNetView = this.findViewById(CommonUtils.getId(this, "gamehall_card_nonet"));
		this.tabGroup = (RadioGroup)this.findViewById(CommonUtils.getId(this, "gamehall_card_group"));
		this.leftPanel = this.findViewById(CommonUtils.getId(this, "gamehall_card_left"));
		this.rightPanel = this.findViewById(CommonUtils.getId(this, "gamehall_card_right"));
		// The listener is installed before any tab is checked, so the initial selection below also
		// goes through CardTabChangeListener.
		this.tabGroup.setOnCheckedChangeListener(new CardTabChangeListener(this));
		this.leftItems = new ArrayList();
		this.leftAdapter = new CardLeftAdapter(this, this.leftItems);
		this.leftList.setAdapter(this.leftAdapter);
		this.leftList.setOnItemClickListener(new CardLeftItemClickListener(this));
		this.rightItems = new ArrayList();
		this.rightAdapter = new CardRightAdapter(this, this.rightItems);
		this.rightList.setAdapter(this.rightAdapter);
		this.rightList.setOnItemClickListener(new CardRightItemClickListener(this));
		// The left tab is checked first as the default, before the "tab" extra is applied.
		RadioButton leftTab = (RadioButton)this.tabGroup.getChildAt(0);
		leftTab.setChecked(true);
		this.noNetView.setOnClickListener(new CardNoNetClickListener(this));
		// Only 0 and 1 select a tab from the "tab" extra. A value of 2 or more leaves the left tab
		// checked.
		int showTab = this.getIntent().getIntExtra("tab", 0);
		if(showTab < 2) {
			RadioButton tab = (RadioButton)this.tabGroup.getChildAt(showTab);
			tab.setChecked(true);
		}

	}

	/**
	 * The loaded flags are only ever set to true in this class.
	 */
	void markLeftLoaded() {
		this.leftLoaded = true;
	}

	void markRightLoaded() {
		this.rightLoaded = true;
	}
}
