/*
 * Signals failures other than network or parse errors, keeping the inherited unknown error code
 * "-1" from the base class.
 */
package cn.galvevio.youxi.pay.sdk.exception;

/**
 * 处理各种非网络连接和解析以外的异常
 *
 */
public class WyxOtherException extends WyxException
{
	private static final long serialVersionUID = 1L;

	/**
	 * errorCode keeps the base default "-1" (UNKNOWN_ERROR).
	 */
	public WyxOtherException(String msg) {
		super(msg);
	}

	public WyxOtherException(String msg, Exception cause) {
		super(msg, cause);
	}
}
