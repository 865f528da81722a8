// Stands in for the outside animation library (com.b.a): the property animator. Hands on to
// android.animation.ObjectAnimator.
package com.b.a;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;

public final class j extends a {
	private j(ObjectAnimator animator) {
		super(animator);
	}

	/**
	 * Animates the float property of target through values.
	 */
	public static j a(Object target, String property, float... values) {
		return new j(ObjectAnimator.ofFloat(target, property, values));
	}

	/**
	 * Animates the property of target through values, interpolated by evaluator.
	 */
	public static j a(Object target, String property, final l evaluator, Object... values) {
		return new j(ObjectAnimator.ofObject(target, property, new TypeEvaluator<Object>() {
			@Override
			public Object evaluate(float fraction, Object from, Object to) {
				return evaluator.a(fraction, from, to);
			}
		}, values));
	}

	public void b(long duration) {
		animator.setDuration(duration);
	}

	/**
	 * Returns the animated object.
	 */
	public Object f() {
		return ((ObjectAnimator) animator).getTarget();
	}
}
