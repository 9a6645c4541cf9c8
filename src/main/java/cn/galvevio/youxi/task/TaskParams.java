/*
 * Passes named values to a task; putting a key again replaces its value, and an absent key reads
 * as null.
 */
package cn.galvevio.youxi.task;

import java.util.HashMap;

/**
 * GenericTask的参数
 */
public class TaskParams {
	private final HashMap<String, Object> params = new HashMap<String, Object>();

	public void put(String key, Object value) {
		params.put(key, value);
	}

	public Object get(String key) {
		return params.get(key);
	}
}
