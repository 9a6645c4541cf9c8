/*
 * Reuses the parent's load and display flow for guides of the running game. The request carries
 * only the package name, and rows show title and summary. A tap passes id and title to the guide
 * detail screen.
 */
package cn.galvevio.youxi.ui;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

/**
 * 浮动菜单详情页的攻略列表（本游戏的），点一项打开攻略详情
 */
public class MenuType6Fragment extends MenuType5Fragment {

	@Override
	String url() {
		return "http://portal.example/api/guidelist";
	}

	@Override
	Bundle params() {
		Bundle params = new Bundle();
		params.putString("package_name", getActivity().getPackageName());
		return params;
	}

	@Override
	String[] rowKeys() {
		return new String[] { "title", "summary" };
	}

	@Override
	String emptyText() {
		return "暂时没有攻略";
	}

	@Override
	void open(HashMap<String, String> item) {
		startActivity(new Intent(getActivity(), GuideDetailActivity.class).putExtra("id", item.get("id"))
				.putExtra("title", item.get("title")));
	}
}
