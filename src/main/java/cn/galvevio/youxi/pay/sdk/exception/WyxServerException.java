/*
 * Carries an error the server returned: the code goes to the inherited errorCode field, and the
 * message becomes both the exception message and errorMsg.
 */
package cn.galvevio.youxi.pay.sdk.exception;

/**
 * 服务器返回的错误，带服务器的错误码和错误信息
 */
public class WyxServerException extends WyxException
{
	private static final long serialVersionUID = 1L;
	private String errorMsg;

	public WyxServerException(String errorCode, String errorMsg)
	{
		super(errorMsg);
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	public String getErrorMsg()
	{
		return errorMsg;
	}
}
