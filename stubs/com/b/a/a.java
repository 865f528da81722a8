// Stands in for the outside animation library (com.b.a): the animator base. Hands on to
// android.animation.Animator.
package com.b.a;

import android.animation.Animator;
import android.animation.TimeInterpolator;

public abstract class a {
	/**
	 * Listener callbacks, each given the animator that raised them: a() on cancel, b() on start,
	 * c() on end. A cancelled animator also gets c() after a().
	 */
	public interface a_2 {
		void a(a animation);

		void b(a animation);

		void c(a animation);
	}

	final Animator animator;

	a(Animator animator) {
		this.animator = animator;
	}

	/**
	 * Starts the animation.
	 */
	public void a() {
		animator.start();
	}

	/**
	 * Cancels the animation where it stands.
	 */
	public void b() {
		animator.cancel();
	}

	public void a(long duration) {
		animator.setDuration(duration);
	}

	public void a(TimeInterpolator interpolator) {
		animator.setInterpolator(interpolator);
	}

	public void a(final a_2 listener) {
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				listener.b(a.this);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				listener.c(a.this);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				listener.a(a.this);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
	}
}
