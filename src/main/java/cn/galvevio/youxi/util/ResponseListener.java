package cn.galvevio.youxi.util;

/**
 * Callback reporting either a response string or an exception.
 */
public interface ResponseListener {

	/**
	 * Called when a response is received.
	 */
	void onComplete(final String response);
	
	/**
	 * Called when an error is encountered.
	 */
	void onFail(final Exception e);
}
