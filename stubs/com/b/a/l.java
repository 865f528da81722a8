// Stands in for the outside animation library (com.b.a): the type evaluator that a property
// animator asks for each frame's value.
package com.b.a;

public interface l {
	/**
	 * Returns the value at fraction (0 to 1) of the way from from to to.
	 */
	Object a(float fraction, Object from, Object to);
}
