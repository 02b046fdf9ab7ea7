/* Stand-in for the JPush push service that does nothing (stubs/, not the real library). */
package cn.jpush.android.api;

import android.content.Context;

public final class JPushInterface {
	private JPushInterface() {
	}

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onResume(Context context) {
	}
}
