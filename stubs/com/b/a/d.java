// Stands in for the outside animation library (com.b.a): holds d.a, the builder an animator set
// returns from a(j). Hands on to android.animation.AnimatorSet.Builder.
package com.b.a;

import android.animation.AnimatorSet;

public final class d {
	private d() {
	}

	public static final class a {
		private final AnimatorSet.Builder builder;

		a(AnimatorSet.Builder builder) {
			this.builder = builder;
		}

		/**
		 * Plays item together with the animator this builder was made for.
		 */
		public a a(j item) {
			builder.with(item.animator);
			return this;
		}
	}
}
