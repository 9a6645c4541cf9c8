/*
 * WebView that, on each touch-down, scrolls one pixel down and straight back before the normal
 * touch handling.
 */
package cn.galvevio.youxi.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class WelcomeWebView extends WebView {

    public WelcomeWebView(Context context, AttributeSet attrs, int defStyle,
            boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
    }

    public WelcomeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WelcomeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WelcomeWebView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	//处理webview由于scroll=0，导致touch事件失效(也就不能响应click事件)的现象
    	if(event.getAction()==MotionEvent.ACTION_DOWN){
    		// Saving the scroll offset first lets the second scrollTo restore the exact position,
    		// so the nudge leaves no visible shift. The horizontal offset is kept throughout.
    		int temp_ScrollY = getScrollY();
    		scrollTo(getScrollX(),getScrollY()+1);
    		scrollTo(getScrollX(),temp_ScrollY);
    	}
        return super.onTouchEvent(event);
    }

}
