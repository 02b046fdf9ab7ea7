package com.rallevo.util;

import android.content.Context;

public class DensityUtil {

	/** dp to pixels, rounded: 79dp at density 2 gives 158. */
	public static int dip2px(Context context, float dpValue) {
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
