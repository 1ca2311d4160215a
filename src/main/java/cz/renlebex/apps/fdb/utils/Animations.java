/*
 * Starts the platform fade-in or fade-out on a view and returns the animation, e.g. so a caller
 * can add a listener; UrlImageViewHelper fades in newly set bitmaps.
 */
package cz.renlebex.apps.fdb.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Prolínací animace pohledů. Viditelnost si nastavují volající sami; ViewGroup vykreslí
 * i skrytý pohled, dokud jeho animace běží.
 */
public class Animations {

	public static Animation runFadeInAnimationOn(Context ctx, View target) {
		return run(ctx, target, android.R.anim.fade_in);
	}

	public static Animation runFadeOutAnimationOn(Context ctx, View target) {
		return run(ctx, target, android.R.anim.fade_out);
	}

	private static Animation run(Context ctx, View target, int anim) {
		// Loaded anew on each call, so views never share an animation object.
		Animation animation = AnimationUtils.loadAnimation(ctx, anim);
		target.startAnimation(animation);
		return animation;
	}
}
