package cn.galvevio.youxi.pay.sdk.exception;

/**
 * 解析过程中出现的异常
 */
public class WyxParseException extends WyxException 
{
	private static final long serialVersionUID = 1L;

	public WyxParseException(String msg) 
	{
		super(msg);
		// This replaces the base default so callers can recognise parse failures by PARSE_ERROR.
		this.errorCode = WyxException.PARSE_ERROR;
	}

	public WyxParseException(String msg, Exception cause) 
	{
		super(msg, cause);
		this.errorCode = WyxException.PARSE_ERROR;
	}
}
