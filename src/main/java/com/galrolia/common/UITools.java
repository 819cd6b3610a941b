/*
 * Builds the four slide animations that move a page in or out sideways. Each is a 300 ms
 * TranslateAnimation whose X runs between 0 and ±1 parent widths while Y stays at 0. A new object
 * is returned on every call.
 */
package com.galrolia.common;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Horizontal slide animations for switching between pages, each moving one full width of the
 * parent.
 */
public final class UITools {

	private static final long SLIDE_DURATION = 300;

	private UITools() {

	}

	public static Animation slideFromLeftAnimation() {
		// Starts one width left of its place (-1.0) and ends in place.
		return slide(-1.0f, 0.0f);
	}

	public static Animation slideToRightAnimation() {
		return slide(0.0f, 1.0f);
	}

	public static Animation slideFromRightAnimation() {
		return slide(1.0f, 0.0f);
	}

	public static Animation slideToLeftAnimation() {
		return slide(0.0f, -1.0f);
	}

	private static Animation slide(final float fromX, final float toX) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
				Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(SLIDE_DURATION);
		return animation;
	}
}
