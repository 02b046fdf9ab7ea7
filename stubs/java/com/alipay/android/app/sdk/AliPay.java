/* Stand-in for the Alipay billing SDK: payment cannot be made here, so every payment answers unpaid (stubs/, not the real library). */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {

	public AliPay(Activity activity, Handler handler) {
	}

	/** Always the unpaid result. */
	public String pay(String orderInfo) {
		return "resultStatus=6001;memo=未支付;result=";
	}

	/** True for a paid result (status 9000). */
	public static boolean isPaid(String result) {
		return result.startsWith("resultStatus=9000;");
	}
}
