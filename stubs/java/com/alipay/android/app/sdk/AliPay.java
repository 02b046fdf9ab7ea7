/* Stand-in for the Alipay billing SDK: payment cannot be made here, so every payment answers unpaid unless a test asks otherwise (stubs/, not the real library). */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {
	private static final String PAID = "resultStatus=9000;memo=支付成功;result=";
	private static final String UNPAID = "resultStatus=6001;memo=未支付;result=";

	private static volatile boolean answerPaidForTest;

	public AliPay(Activity activity, Handler handler) {
	}

	/** Returns the unpaid result, or the paid one while a test has set setAnswerPaidForTest(true). */
	public String pay(String orderInfo) {
		return answerPaidForTest ? PAID : UNPAID;
	}

	/** True exactly for the paid result that pay returns. */
	public static boolean isPaid(String result) {
		return PAID.equals(result);
	}

	/** For tests only; the app never calls it. */
	public static void setAnswerPaidForTest(boolean paid) {
		answerPaidForTest = paid;
	}
}
