/*
 * Debug logging helpers that write to the Android log under one fixed tag, plus a method-tracing
 * pair; every method does nothing unless DEBUG is true.
 */
package com.lanvavik.android.tools;

import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;
import android.view.KeyEvent;

public final class D {

	private static final String TAG = "com.lanvavik";
	public static final boolean DEBUG = true;

	/**
	 * Any value is accepted; String.valueOf turns null into "null" rather than throwing.
	 */
	public static <T> void loge(T message) {
		if (DEBUG) {
			Log.e(TAG, String.valueOf(message));
		}
	}

	public static <T> void logv(T message) {
		if (DEBUG) {
			Log.v(TAG, String.valueOf(message));
		}
	}

	public static <T> void logi(T message) {
		if (DEBUG) {
			Log.i(TAG, String.valueOf(message));
		}
	}

	public static <T> void logBg(T message) {
		if (DEBUG) {
			Log.v(TAG, ">>>" + String.valueOf(message));
		}
	}

	/**
	 * Dumps the intent's action, data string and each extra on its own line; a null intent logs
	 * only the first line.
	 */
	public static void log(String tag, Intent intent) {
		if (DEBUG) {
			logv(tag + " intent: " + intent);
			if (intent != null) {
				Bundle b = intent.getExtras();
				logv("        action: " + intent.getAction());
				logv("        data: " + intent.getDataString());
				logv("        extra size: " + (b == null ? 0 : b.size()));

				if (b != null) {
					for (String key : b.keySet()) {
						logv("        extra data(" + key + "): " + String.valueOf(b.get(key)));
					}
				}
			}
		}
	}
	
	/**
	 * event must not be null.
	 */
	public static void log(KeyEvent event) {
	    if (DEBUG) {
	      logv(event.toString());
	    }
	}

	/**
	 * Starts Android method tracing into the given path; stopTrace must follow to finish the trace
	 * file.
	 */
	public static void startTrace(String path) {
		if (DEBUG) {
			Debug.startMethodTracing(path);
		}
	}

	public static void stopTrace() {
		if (DEBUG) {
			Debug.stopMethodTracing();
		}
	}
}
