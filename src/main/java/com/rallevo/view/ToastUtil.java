package com.rallevo.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

/**
 * A lasting toast: one message at a time, shown until its time is up or it is dismissed, and
 * whose text can be changed while it shows (e.g. "正在下单..." becoming the server's answer).
 */
public class ToastUtil {
	/** A system toast lasts about two seconds, so a longer message is shown again every so often. */
	private static final long SHOW_AGAIN = 2000;
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static Context appContext;
	private static String message;
	private static Toast toast;
	private static long until;

	private static final Runnable show = new Runnable() {
		@Override
		public void run() {
			if (toast != null) {
				toast.cancel();
				toast = null;
			}
			long left = until - SystemClock.uptimeMillis();
			if (left > 0) {
				toast = Toast.makeText(appContext, message, Toast.LENGTH_SHORT);
				toast.show();
				handler.postDelayed(this, Math.min(SHOW_AGAIN, left));
			}
		}
	};

	/** Shows msg until dismiss() or a later dismissDelay(). */
	public static void showToast(String msg, Context context) {
		showToast(msg, context, Long.MAX_VALUE / 2);
	}

	/** Shows msg for duration milliseconds. */
	public static void showToast(String msg, Context context, long duration) {
		appContext = context.getApplicationContext();
		message = msg;
		until = SystemClock.uptimeMillis() + duration;
		restart();
	}

	/** Changes the text of the message that shows. */
	public static void setMessage(String msg) {
		message = msg;
		if (toast != null) {
			restart();
		}
	}

	public static void setMessage(String msg, long delay) {
		setMessage(msg);
		dismissDelay(delay);
	}

	/** Ends the message delay milliseconds from now. */
	public static void dismissDelay(long delay) {
		until = SystemClock.uptimeMillis() + delay;
		if (toast != null) {
			restart();
		}
	}

	public static void dismiss() {
		until = 0;
		restart();
	}

	private static void restart() {
		handler.removeCallbacks(show);
		show.run();
	}
}
