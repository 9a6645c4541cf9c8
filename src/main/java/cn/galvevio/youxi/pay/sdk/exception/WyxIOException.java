package cn.galvevio.youxi.pay.sdk.exception;

/**
 * 网络连接过程中出现的异常
 *
 */
public class WyxIOException extends WyxException 
{
	private static final long serialVersionUID = 1L;

	public WyxIOException(String msg) 
	{
		super(msg);
		// This is set after super so the code reads CONNECTED_ERROR instead of the base default.
		this.errorCode = WyxException.CONNECTED_ERROR;
	}

	public WyxIOException(String msg, Exception cause) 
	{
		super(msg, cause);
		this.errorCode = WyxException.CONNECTED_ERROR;
	}
}
