package cn.galvevio.youxi.animation;

import android.animation.ValueAnimator;

/**
 * Subclass of ValueAnimator that adds only a previous-time field, which starts at -1.
 */
public class TimeAnimator extends ValueAnimator {

	private long mPreviousTime = -1;

	public interface TimeListener {

		/**
		 * Called with the animator, a total time and a delta time.
		 */
		void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime);
	}
}
