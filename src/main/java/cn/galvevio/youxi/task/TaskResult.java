/*
 * Result holder for a task: a code from the constants, numbered 1 (OK) through 6 (AUTH_ERROR),
 * plus an optional payload and error message.
 */
package cn.galvevio.youxi.task;

public class TaskResult {
	public static final int OK = 1;
	public static final int FAILED = OK + 1;
	public static final int CANCELLED = FAILED + 1;
	public static final int NOT_FOLLOWED_ERROR = CANCELLED + 1;
	public static final int IO_ERROR = NOT_FOLLOWED_ERROR + 1;
	public static final int AUTH_ERROR = IO_ERROR + 1;
	
	public Object resultObject;
	public int resultCode;
	public String errorMsg;
}
