package cn.galvevio.youxi.app.manager;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import cn.galvevio.youxi.downloader.DownloadManager;

/**
 * Shared base for manager tabs; subclasses fill these fields. mTitle starts as an empty string,
 * not null, and UpdateAdapter does nothing by default.
 */
public class BaseFragment extends Fragment{
	public String getTitle() {
		return mTitle;
	}

	protected Context mContext;

	protected DownloadManager mDownloadManager;
	
	protected String mTitle = "";

	protected Activity mActivity;

	public void UpdateAdapter() {
		
	}
}
