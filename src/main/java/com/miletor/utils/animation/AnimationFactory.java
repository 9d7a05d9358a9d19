package com.miletor.utils.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

/**
 * Card flips for a ViewAnimator: the shown view turns away about its vertical axis during the
 * first half of the duration, the next view turns in during the second half.
 */
public class AnimationFactory {

	public enum FlipDirection {
		LEFT_RIGHT(90f);

		private final float degrees;

		FlipDirection(float degrees) {
			this.degrees = degrees;
		}
	}

	/**
	 * Returns { out animation for fromView, in animation for toView }; the interpolator defaults
	 * to an accelerating one when null.
	 */
	public static Animation[] flipAnimation(View fromView, View toView, FlipDirection dir, long duration,
			Interpolator interpolator) {
		long half = duration / 2;
		Animation outFlip = new FlipAnimation(0f, dir.degrees);
		outFlip.setDuration(half);
		outFlip.setFillAfter(true);
		outFlip.setInterpolator(interpolator == null ? new AccelerateInterpolator() : interpolator);

		Animation inFlip = new FlipAnimation(-dir.degrees, 0f);
		inFlip.setDuration(half);
		inFlip.setStartOffset(half);
		inFlip.setFillBefore(true);
		inFlip.setInterpolator(interpolator == null ? new AccelerateInterpolator() : interpolator);
		return new Animation[] { outFlip, inFlip };
	}

	/**
	 * Rotates the view about the vertical line through its centre, with perspective.
	 */
	private static class FlipAnimation extends Animation {
		private final float fromDegrees;
		private final float toDegrees;
		private float centerX;
		private float centerY;
		private Camera camera;

		FlipAnimation(float fromDegrees, float toDegrees) {
			this.fromDegrees = fromDegrees;
			this.toDegrees = toDegrees;
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			centerX = width / 2f;
			centerY = height / 2f;
			camera = new Camera();
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
			Matrix matrix = t.getMatrix();
			camera.save();
			camera.rotateY(degrees);
			camera.getMatrix(matrix);
			camera.restore();
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}
}
