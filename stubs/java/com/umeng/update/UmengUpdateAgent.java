/* Stand-in for the Umeng update agent that does nothing (stubs/, not the real library). */
package com.umeng.update;

import android.content.Context;

public final class UmengUpdateAgent {
	private UmengUpdateAgent() {
	}

	public static void update(Context context) {
	}
}
