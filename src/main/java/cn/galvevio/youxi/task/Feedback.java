/*
 * Callback contract a running task reports to: start, cancel, success and failed each carry
 * display text, update carries progress, and availability can be queried.
 */
package cn.galvevio.youxi.task;

public interface Feedback {

	/** Feedback是否可用 */
	boolean isAvailable();

	/** Task开始的时候调用 */
	void start(CharSequence text);

	/** Task取消的时候调用 */
	void cancel(CharSequence text);

	/** Task成功的时候调用 */
	void success(CharSequence text);

	/** Task失败的时候调用*/
	void failed(CharSequence text);

	/** 更新进度,一般用于下载等场景 */
	void update(Object object);
	
	/**
	 * Feedback是否未知进度,true为未知,false为正确的进度值 
	 */
	void setIndeterminate(boolean indeterminate);

}
