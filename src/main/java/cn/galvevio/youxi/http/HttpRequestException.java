/*
 * Client-side HTTP error whose constructors only pass message, cause and status code to
 * HttpException, adding no fields of their own.
 */
package cn.galvevio.youxi.http;

/**
 * @description 客户端异常
 */
public class HttpRequestException extends HttpException {

	public HttpRequestException(Exception cause) {
		super(cause);
	}

	public HttpRequestException(String msg, Exception cause, int statusCode) {
		super(msg, cause, statusCode);
	}

	public HttpRequestException(String msg, Exception cause) {
		super(msg, cause);
	}

	public HttpRequestException(String msg, int statusCode) {
		super(msg, statusCode);
	}

	public HttpRequestException(String msg) {
		super(msg);
	}

	
}
