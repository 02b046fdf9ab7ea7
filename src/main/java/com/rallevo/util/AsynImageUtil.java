package com.rallevo.util;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rallevo.pengpeng.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Picture loading options and the shared rotate animation of the loading views.
 */
public class AsynImageUtil {

	public static final Interpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();

	/** One object for every loading view: whoever uses it sets its duration and repeat. */
	public static Animation mRotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
			Animation.RELATIVE_TO_SELF, 0.5f);

	/** Rounded pictures with the round placeholder. */
	public static DisplayImageOptions options = builder(R.drawable.img_load_round)
			.displayer(new RoundedBitmapDisplayer(8)).build();

	/** Square pictures with the plain placeholder. */
	public static DisplayImageOptions optionNoneRoude = builder(R.drawable.img_load).build();

	/** Square pictures with the round placeholder. */
	public static DisplayImageOptions optionLoadRound = builder(R.drawable.img_load_round).build();

	/** Fades a picture in the first time its address is shown. */
	public static ImageLoadingListener animateFirstListener = new SimpleImageLoadingListener() {
		private final Set<String> shown = Collections.synchronizedSet(new HashSet<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null && shown.add(imageUri)) {
				FadeInBitmapDisplayer.animate((ImageView) view, 500);
			}
		}
	};

	private static DisplayImageOptions.Builder builder(int placeholder) {
		return new DisplayImageOptions.Builder().showImageOnLoading(placeholder).showImageForEmptyUri(placeholder)
				.showImageOnFail(placeholder).cacheInMemory(true).cacheOnDisk(true);
	}
}
