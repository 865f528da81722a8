package com.braririx.droidviewer.element;

import android.graphics.Rect;

import com.b.c.a.a;

/**
 * This contains all graphical properties of GDC elements.
 */
public final class ElementState {
	/**
	 * The size and origin of the element.
	 */
	public final Rect frame = new Rect();

	/**
	 * The opacity. A value of 0.0 represents a fully transparent view, whereas
	 * a value of 1.0 represents a fully opaque view.
	 */
	public float opacity;

	/**
	 * The view's scale.
	 */
	public float scale;

	/**
	 * The view's angle of rotation around the x axis.
	 */
	public float xRotation;

	/**
	 * The view's angle of rotation around the y axis.
	 */
	public float yRotation;

	/**
	 * The view's angle of rotation around the z axis.
	 */
	public float zRotation;

	/**
	 * The element's style here.
	 */
	public TextStyle theme;

	/**
	 * The translation along the x axis.
	 */
	public int xTranslation;

	/**
	 * The translation along the y axis.
	 */
	public int yTranslation;

	/**
	 * Opacity and scale default to 1 while rotations and translations stay 0, so a fresh state has
	 * no transform.
	 */
	public ElementState() {
		opacity = 1;
		scale = 1;
	}

	/**
	 * This constructor builds an element state instance from the passed
	 * element.
	 */
	public ElementState(Element element) {
		// This constructor does not apply the defaults of 1, so a null element leaves opacity and
		// scale at 0.
		loadFrom(element);
	}

	/**
	 * Copy constructor.
	 */
	public ElementState(ElementState state) {
		this.frame.set(state.frame);
		this.opacity = state.opacity;
		this.scale = state.scale;
		this.xRotation = state.xRotation;
		this.yRotation = state.yRotation;
		this.zRotation = state.zRotation;
		this.theme = state.theme;
		this.xTranslation = state.xTranslation;
		this.yTranslation = state.yTranslation;
	}

	/**
	 * Loads the properties of the passed element into this state instance; the
	 * frame is scaled by the element's page. <b>This will not change the
	 * <code>state</code> reference of the element passed.</b>
	 */
	public final void loadFrom(Element element) {
		if (element != null) {
			frame.set(element.getFrame());
			// The element must still have a page. The copied frame is scaled, but the element's
			// own frame is not. Translations are not loaded.
			element.getPage().scaleRect(frame);
			opacity = element.getOpacity();
			scale = element.getScale();
			xRotation = element.getXRotation();
			yRotation = element.getYRotation();
			zRotation = element.getZRotation();
			theme = element.getTheme();
		}
	}

	/**
	 * Returns the straight java.lang.Object.toString() output.
	 */
	@Override
	public final String toString() {
		return super.toString();
	}

	/**
	 * Applies properties from this element to the specified target.
	 * 
	 * @param target
	 *            the target
	 */
	public final void applyTo(a target) {
		target.a(opacity);
		target.e(xRotation);
		target.f(yRotation);
		target.d(zRotation);
		target.g(scale);
		target.h(scale);
		target.j(xTranslation);
		target.k(yTranslation);
	}

	/**
	 * Returns <code>true</code> if and only if this element state has any
	 * graphical properties set that affect the underlying matrix.
	 * 
	 * @return {@code true} if any such properties are set
	 */
	public final boolean hasTransform() {
		// Opacity and translation count here but not in hasRotationOrScale, so an element that is
		// only faded has a transform but no rotation or scale.
		return opacity != 1f || scale != 1f || xRotation != 0f || yRotation != 0f
				|| zRotation != 0f || xTranslation != 0 || yTranslation != 0;
	}

	/**
	 * Returns <code>true</code> if and only if this element state has any
	 * scale/rotation properties set that affect the underlying matrix.
	 * 
	 * @return {@code true} if any such properties are set
	 */
	public final boolean hasRotationOrScale() {
		return scale != 1f || xRotation != 0f || yRotation != 0f || zRotation != 0f;
	}
}
