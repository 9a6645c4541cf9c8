package cn.galvevio.youxi.animation;

public interface TimeAnimator$TimeListener {

	/**
	 * Called with the animator, a total time and a delta time.
	 */
	void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime);
}
