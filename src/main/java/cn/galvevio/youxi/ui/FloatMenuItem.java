/*
 * Compound view for one floating-menu entry: it inflates its item layout into itself and keeps the
 * inner item view, icon, label and public red-dot badge. Background, click listener and enabled
 * state are forwarded to the inner item view rather than this outer layout. The icon is either a
 * plain drawable resource or a pressed/normal state list built from the item's own drawables.
 */
package cn.galvevio.youxi.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvevio.youxi.util.FloatMenuItemBean;
import cn.galvevio.youxi.util.CommonUtils;

public class FloatMenuItem extends LinearLayout {
	private Context context;
	private ViewGroup itemView;
	public TextView redDot;
	private TextView textView;
	private ImageView imageView;

	/**
	 * The AttributeSet constructor lets layouts declare this view in XML; the inner views exist as
	 * soon as it returns.
	 */
	public FloatMenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService("layout_inflater");
		inflater.inflate(CommonUtils.getLayout(this.context, "gamehall_float_menu_item"), this);
		this.itemView = (ViewGroup)this.findViewById(CommonUtils.getId(this.context, "item_view"));
		this.redDot = (TextView)this.findViewById(CommonUtils.getId(this.context, "item_reddot"));
		this.textView = (TextView)this.findViewById(CommonUtils.getId(this.context, "item_text"));
		this.imageView = (ImageView)this.findViewById(CommonUtils.getId(this.context, "item_image"));
	}

	public final void setItemText(String text) {
		this.textView.setText(text);
	}

	public final void setItemIcon(int id) {
		Drawable icon = this.getResources().getDrawable(id);
		// The icon is set as the image view's background, not its image source.
		this.imageView.setBackgroundDrawable(icon);
	}

	// uses the item's normal/pressed drawables when both exist, else the given resource
	public final void setItemIconState(FloatMenuItemBean item, int id) {
		if(item.logoNor != null && item.logoSel != null) {
			StateListDrawable drawable = new StateListDrawable();
			// StateListDrawable uses the first entry that matches, so every highlighted state maps
			// to logoSel before the empty default entry for logoNor, which must stay last.
			drawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, item.logoSel);
			drawable.addState(new int[]{android.R.attr.state_focused}, item.logoSel);
			drawable.addState(new int[]{android.R.attr.state_selected}, item.logoSel);
			drawable.addState(new int[]{android.R.attr.state_checked}, item.logoSel);
			drawable.addState(new int[0], item.logoNor);
			this.imageView.setBackgroundDrawable(drawable);
		} else {
			// Falls back to the plain resource when either of the item's own drawables is missing.
			this.setItemIcon(id);
		}

	}

	@Override
	public void setBackgroundResource(int id) {
		// Redirected to the inner item view, so the pressed and background look belongs to that
		// view and not to this wrapper.
		this.itemView.setBackgroundResource(id);
	}

	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		// Clicks are handled by the inner item view, which covers the area the user touches.
		this.itemView.setOnClickListener(listener);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only the inner item view is disabled; the wrapper's own enabled state is not changed.
		this.itemView.setEnabled(enabled);
	}
}
