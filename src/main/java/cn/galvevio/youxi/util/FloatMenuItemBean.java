/*
 * Holds one floating-menu entry and orders entries by their numeric position, so sorting a list
 * puts them in ascending position order.
 */
package cn.galvevio.youxi.util;

import android.graphics.drawable.Drawable;

public class FloatMenuItemBean implements Comparable<FloatMenuItemBean>{
	
	public static final int TYPE_WEBVIEW = 1;
	public static final int TYPE_ACTIVITY = 2;
	public static final int TYPE_CLEANMEMORY = 3;
	public static final int TYPE_MINE = 4;
	public String id;
	public String title;
	public String url;
	public String type;
	public Drawable logoNor;
	public Drawable logoSel;
	public String position;
	@Override
	public int compareTo(FloatMenuItemBean another) {
		// position must hold an integer string on both sides, since null or non-numeric text
		// throws NumberFormatException. Example: "2" against "10" compares 2 < 10 and returns -1,
		// unlike string order.
		if(Integer.valueOf(position) > Integer.valueOf(another.position)){
			return 1;
		}else if(Integer.valueOf(position).equals(Integer.valueOf(another.position))){
			return 0;
		}else{
			return -1;
		}
	}
}
