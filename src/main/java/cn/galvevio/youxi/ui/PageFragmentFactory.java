/*
 * Creates web pages for the menu detail screen: the URL is stored in a slot of
 * BaseWebViewFragment.URLS, and the page keeps only the slot index in its arguments.
 */
package cn.galvevio.youxi.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 浮动菜单详情页中的网页页面
 */
public class PageFragmentFactory {

	/**
	 * url登记在BaseWebViewFragment.URLS[index]，页面打开它；同一站点的链接带设备参数
	 */
	public static Fragment newInstance(String url, int index) {
		// Overwrites the slot, so index must lie within URLS, and pages sharing an index show the
		// URL stored last.
		BaseWebViewFragment.URLS[index] = url;
		WebPage page = new WebPage();
		Bundle args = new Bundle();
		args.putInt("index", index);
		page.setArguments(args);
		return page;
	}

	public static class WebPage extends BaseWebViewFragment {
		String targetUrl;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Selecting the slot must come before checkNetWork, which loads URLS[DEFAULT_I].
			setCurrPage(getArguments().getInt("index"));
			// 无网络时显示无网络页，有网络时加载URLS[DEFAULT_I]
			checkNetWork();
			mListener.onClick(mWebView);
		}

		@Override
		protected void setTargetUrl(String url) {
			targetUrl = url;
		}

		@Override
		protected void setCurrPage(int pageId) {
			DEFAULT_I = pageId;
		}
	}
}
