/*
 * Checked exception carrying an optional HTTP status; the constructors without a statusCode
 * argument leave it at -1.
 */
package cn.galvevio.youxi.http;

/**
 * 网络请求异常，statusCode为HTTP状态码，未收到响应时为-1
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;
	private int statusCode = -1;

	public HttpException(Exception cause) {
		super(cause);
	}

	public HttpException(String msg, Exception cause, int statusCode) {
		super(msg, cause);
		this.statusCode = statusCode;
	}

	public HttpException(String msg, Exception cause) {
		super(msg, cause);
	}

	public HttpException(String msg, int statusCode) {
		super(msg);
		this.statusCode = statusCode;
	}

	public HttpException(String msg) {
		super(msg);
	}

	public int getStatusCode() {
		return statusCode;
	}
}
