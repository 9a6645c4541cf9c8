package cn.galvevio.youxi.pay.sdk.exception;

/**
 * Wyx异常基类<br>
 * 所有异常继承这个类
 *
 */
public class WyxException extends Exception
{
	private static final long serialVersionUID = 1L;

	// 默认异常(未知的)
	public static final String UNKNOWN_ERROR = "-1";

	// 网络连接错误
	public static final String CONNECTED_ERROR = "-1001";

	// 解析错误
	public static final String PARSE_ERROR = "-1002";

	// 预登陆错误
	public static final String PRE_LOGIN_ERROR = "-40001";

	// 真正登陆因为各种原因出现错误
	public static final String REAL_LOGIN_ERROR = "-40002";

	// 生成验证码错误
	public static final String SECURITY_CODE_GENERATE_ERROR = "-40003";

	// 输入验证码错误(可能验证码不正确)
	public static final String SECURITY_CODE_INPUT_ERROR = "-40004";

	// 验证登录token时出现错误
	public static final String CHECK_LOGIN_TOKEN_ERROR = "-40005";

	// 手机账号注册失败
	public static final String PHONE_REGISTER_ERROR = "-40006";
	// 微博帐号创建手机帐号过程中出现错误
	public static final String PHONE_REGISTER_ERROR_BINDING_WEIBO = "-40007";

	// 邮箱账号注册失败
	public static final String EMAIL_REGISTER_ERROR = "-40008";
	// 手机注册需要验证的过程中失败
	public static final String PHONE_REGISTER_VERIFY_ERROR = "-40009";

	// 错误码,与具体的异常一一对应
	protected String errorCode = "-1";

	/**
	 * The error code stays at "-1" (UNKNOWN_ERROR) unless a subclass assigns errorCode after
	 * calling super. Neither constructor here sets it.
	 */
	public WyxException(String msg) 
	{
		super(msg);
	}

	public WyxException(String msg, Exception cause) 
	{
		super(msg, cause);
	}

	/**
	 * Codes are strings, so callers must compare them with equals against the constants above.
	 */
	public String getErrorCode() 
	{
		return errorCode;
	}
}
