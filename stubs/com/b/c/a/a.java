// Stands in for the animation library's view-transform proxy (com.b.c.a), as the views call it; the
// published library's proxy has no b(View) or a(). From API 11 on it hands each setter on to the
// view's own transform properties.
package com.b.c.a;

import android.view.View;
import android.view.animation.Animation;

public final class a extends Animation {
	private final View view;

	private a(View view) {
		this.view = view;
	}

	/**
	 * Returns a proxy that transforms view.
	 */
	public static a a(View view) {
		return new a(view);
	}

	/**
	 * Takes every transform off view: opaque, unrotated, unscaled and untranslated.
	 */
	public static void b(View view) {
		view.setAlpha(1f);
		view.setRotation(0f);
		view.setRotationX(0f);
		view.setRotationY(0f);
		view.setScaleX(1f);
		view.setScaleY(1f);
		view.setTranslationX(0f);
		view.setTranslationY(0f);
	}

	/**
	 * Called before the view's frame changes. The view keeps its pivot at its centre by itself,
	 * so only the area it covered needs drawing again.
	 */
	public void a() {
		view.invalidate();
	}

	public void a(float alpha) {
		view.setAlpha(alpha);
	}

	public void d(float rotation) {
		view.setRotation(rotation);
	}

	public void e(float rotationX) {
		view.setRotationX(rotationX);
	}

	public void f(float rotationY) {
		view.setRotationY(rotationY);
	}

	public void g(float scaleX) {
		view.setScaleX(scaleX);
	}

	public void h(float scaleY) {
		view.setScaleY(scaleY);
	}

	public void j(float translationX) {
		view.setTranslationX(translationX);
	}

	public void k(float translationY) {
		view.setTranslationY(translationY);
	}
}
