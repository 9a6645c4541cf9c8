/*
 * Base fragment that gives subclasses shared context and download-manager fields, plus hooks they
 * can override that do nothing by default.
 */
package cn.galvevio.youxi.app;

import android.app.Activity;
import android.support.v4.app.Fragment;

import cn.galvevio.youxi.downloader.DownloadManager;

import java.util.ArrayList;

/**
 * 大厅页面和管理页面的基类；mTitle默认为空串，UpdateAdapter默认不做事
 */
public class BaseFragment extends Fragment {
	/**
	 * Nothing in this class assigns these fields, so subclasses must set them before using them.
	 */
	protected BaseActivity mContext;

	protected DownloadManager mDownloadManager;

	protected String mTitle = "";

	protected Activity mActivity;

	public String getTitle() {
		return mTitle;
	}

	public void UpdateAdapter() {
	}

	/**
	 * 按网络状态显示页面，子类覆盖
	 */
	protected void checkNetWork() {
	}

	/**
	 * 页面中显示下载状态的adapter
	 */
	public ArrayList<Object> getAdapters() {
		// Each call returns a new empty list, so callers can change it freely.
		return new ArrayList<Object>();
	}
}
