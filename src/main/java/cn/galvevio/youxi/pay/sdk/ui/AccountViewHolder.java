/*
 * Plain holder that groups one TextView and one ImageView, with package-private fields set and
 * read directly by code in this package.
 */
package cn.galvevio.youxi.pay.sdk.ui;

import android.widget.ImageView;
import android.widget.TextView;

class AccountViewHolder {
	TextView textView;
	ImageView imageView;
}
