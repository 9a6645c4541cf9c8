/*
 * Gives list loading one hook for each outcome: data returned, an error, or an empty result.
 */
package cn.galvevio.youxi.app.game;

public interface ListviewCallback
{
	/**
	 * 有数据返回操作
	 */
	void doSthInResponse();
	
	void doSthInError();
	
	void doSthInEmpty();
}
