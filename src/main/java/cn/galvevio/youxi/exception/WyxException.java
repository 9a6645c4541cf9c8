/*
 * Checked exception that carries an integer status code alongside the message and cause. Callers
 * take a message from the string constants and a code from the int constants, and the code stays
 * -1 unless a statusCode constructor or setStatusCode sets it.
 */
package cn.galvevio.youxi.exception;

public class WyxException extends Exception {

	private static final long serialVersionUID = -2599281356061001876L;
	/**
	 * -1 lies outside the 0–7 range of the code constants, so it marks an exception built without
	 * a code.
	 */
	private int statusCode = -1; // 默认状态码
	
	public static final String SDCARD_FULL = "您的SD卡空间已满，请检查SD卡"; // SD空间满 状态码：0
	public static final String INTERNAL_FULL = "您的手机内存过低"; // 内存不足 状态码：1
	public static final String SDCARD_NOT_MOUNTED = "您的SD卡未加载，请检查SD卡"; // SD卡未加载 状态码：2
	public static final String SYSTEM_NO_SPACE = "No space left on device";
	public static final String FILE_CREATION_FAIL = "创建文件失败";     // 创建失败 状态码：3
	public static final String FILE_COPY_FAIL = "拷贝文件失败";
	public static final String FILE_MOVE_FAIL = "移动文件失败";
	public static final String FILE_NO_FOUND = "文件不存在";
	
	public static final String SDCARD_ERROR = "您的SD卡异常，请检查SD卡";
	public static final String PROGRAM_ERROR = "程序存在异常";
	public static final String FILE_ERROR = "文件操作异常";
	public static final String MEMORY_ERROR = "您的内存异常";
	
	/**
	 * Codes 0–2 pair with SDCARD_FULL, INTERNAL_FULL and SDCARD_NOT_MOUNTED by their trailing
	 * comments, but nothing checks that a message and code given together match.
	 */
	public static final int SDCARD_FULL_STATUSCODE      = 0;
	public static final int INTERNAL_FULL_STATUSCODE    = 1;
	public static final int SDCARD_NOT_MOUNTED_STATUSCODE = 2;
	
	public static final int FILE_CREATION_FAIL_STATUSCODE = 3;
	public static final int DIR_CREATION_FAIL_STATUSCODE = 4;
	public static final int FILE_COPY_FAIL_STATUSCODE   = 5;
	public static final int FILE_MOVE_FAIL_STATUSCODE   = 6;
	public static final int FILE_NO_FOUND_STATUSCODE    = 7;
	
	public WyxException() {
		super();
	}

	public WyxException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public WyxException(String msg) {
		super(msg);
	}

	public WyxException(Throwable throwable) {
		super(throwable);
	}
	
	/**
	 * Sets no message, so getMessage returns null and handlers must rely on the code.
	 */
	public WyxException(int statusCode) {
		super();
		this.statusCode = statusCode;
	}

	public WyxException(Exception cause) {
		super(cause);
	}

	public WyxException(String msg, int statusCode) {
		super(msg);
		this.statusCode = statusCode;
	}

	public WyxException(String msg, Exception cause) {
		super(msg, cause);
	}

	public WyxException(String msg, Exception cause, int statusCode) {
		super(msg, cause);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Lets a handler attach a code after construction before rethrowing.
	 */
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

}
