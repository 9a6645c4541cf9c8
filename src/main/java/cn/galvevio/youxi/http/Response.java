/*
 * Wraps a response body string. asTaskResult parses it with JSONTokener and accepts only a JSON
 * object or array.
 */
package cn.galvevio.youxi.http;

import cn.galvevio.youxi.task.TaskResult;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * HTTP响应内容
 */
public class Response {
	private final String body;

	public Response(String body) {
		this.body = body;
	}

	public String asString() {
		return body;
	}

	/**
	 * 内容是JSON对象或数组时为OK，resultObject为解析结果；否则为FAILED
	 */
	public TaskResult asTaskResult() {
		TaskResult result = new TaskResult();
		try {
			// nextValue can also return a string, number, boolean or JSONObject.NULL, and those
			// fall through to FAILED below. A parse error leaves errorMsg set and resultObject
			// null.
			result.resultObject = new JSONTokener(body).nextValue();
		} catch (JSONException e) {
			result.errorMsg = e.getMessage();
		}
		if (result.resultObject instanceof org.json.JSONObject
				|| result.resultObject instanceof org.json.JSONArray) {
			result.resultCode = TaskResult.OK;
		} else {
			result.resultObject = null;
			result.resultCode = TaskResult.FAILED;
		}
		return result;
	}
}
