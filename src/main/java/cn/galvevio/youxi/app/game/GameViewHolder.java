/*
 * Bundles one game list row's views, plus a msgSent flag, as public fields that list code fills
 * once and reuses.
 */
package cn.galvevio.youxi.app.game;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvevio.youxi.ui.DownloadButtonView;

/**
 * 游戏列表UI
 */
public class GameViewHolder
{
	public TextView			name;
	public TextView			size;
	public TextView			gamehall_downloadcnt;
	public TextView			description;
	public ImageView		logo;
	public ImageView		logo_cover;
	public TextView			gamehall_list_item_header_img;
	/**
	 * This is a plain value, not a view reference.
	 */
	public boolean			msgSent;
	public DownloadButtonView		downloadButtonView;
	public RelativeLayout	gamehall_list_item_layout;
}
