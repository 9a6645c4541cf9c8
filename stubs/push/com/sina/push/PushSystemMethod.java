/*
 * Plain stand-in for the push SDK's entry class, which cannot be had. It keeps the settings the app
 * initialises it with and records that the app started the push service; it delivers no pushes.
 */
package com.sina.push;

import android.content.Context;

public class PushSystemMethod {
	private static PushSystemMethod instance;

	private String deviceId;
	private String serviceAction;
	private boolean started;

	private PushSystemMethod() {
	}

	public static synchronized PushSystemMethod getInstance(Context context) {
		if (instance == null) {
			instance = new PushSystemMethod();
		}
		return instance;
	}

	public void initialize(String deviceId, String packageName, String clientInfo, String serviceAction,
			String receiveAction, String heartbeat, String retry) {
		this.deviceId = deviceId;
		this.serviceAction = serviceAction;
	}

	/** Starts the push service for the device id given to initialize. */
	public void startService() {
		started = deviceId != null && serviceAction != null;
	}

	public boolean isStarted() {
		return started;
	}
}
