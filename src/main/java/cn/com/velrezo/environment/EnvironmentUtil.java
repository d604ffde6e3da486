package cn.com.velrezo.environment;

import android.util.Log;

public class EnvironmentUtil {

	public static void log(String tag, String message, LogType type) {
		log(tag, message, type, null);
	}

	/**
	 * Writes to the Android log at the level that type names.
	 */
	public static void log(String tag, String message, LogType type, Throwable throwable) {
		if (type == LogType.ERROR) {
			Log.e(tag, message, throwable);
		} else {
			Log.i(tag, message, throwable);
		}
	}
}
