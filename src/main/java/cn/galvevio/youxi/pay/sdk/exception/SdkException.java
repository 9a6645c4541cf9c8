/*
 * Reports a problem the SDK found in server data, carrying only a message.
 */
package cn.galvevio.youxi.pay.sdk.exception;

/**
 * SDK处理服务器数据时的异常
 */
public class SdkException extends WyxException
{
	private static final long serialVersionUID = 1L;

	public SdkException(String msg)
	{
		super(msg);
	}
}
