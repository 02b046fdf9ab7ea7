/* Stand-in for the ShareSDK sign-in service: starting and stopping it does nothing (stubs/, not the real library). */
package cn.sharesdk.framework;

import android.content.Context;

public final class ShareSDK {
	private ShareSDK() {
	}

	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}
}
