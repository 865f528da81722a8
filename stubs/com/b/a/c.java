// Stands in for the outside animation library (com.b.a): the animator set. Hands on to
// android.animation.AnimatorSet.
package com.b.a;

import android.animation.Animator;
import android.animation.AnimatorSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class c extends a {
	public c() {
		super(new AnimatorSet());
	}

	/**
	 * Plays the given animators together.
	 */
	public void a(Collection<a> items) {
		List<Animator> animators = new ArrayList<Animator>(items.size());
		for (a item : items) {
			animators.add(item.animator);
		}
		((AnimatorSet) animator).playTogether(animators);
	}

	public void a(a... items) {
		Animator[] animators = new Animator[items.length];
		for (int i = 0; i < items.length; i++) {
			animators[i] = items[i].animator;
		}
		((AnimatorSet) animator).playTogether(animators);
	}

	/**
	 * Adds item to the set; the returned builder adds more animators that play with it.
	 */
	public d.a a(j item) {
		return new d.a(((AnimatorSet) animator).play(item.animator));
	}

	/**
	 * Ends the set, moving its animators to their end values.
	 */
	public void c() {
		animator.end();
	}

	public void c(long duration) {
		animator.setDuration(duration);
	}

	public void b(long startDelay) {
		animator.setStartDelay(startDelay);
	}
}
