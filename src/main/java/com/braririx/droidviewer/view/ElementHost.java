package com.braririx.droidviewer.view;

import com.braririx.droidviewer.element.Element;
import com.braririx.droidviewer.element.ElementState;

/**
 * Methods shared between views that are associated with an {@link Element}.
 */
public interface ElementHost {
	void setElement(Element element);
	/** @return
	 * 		The {@link Element} attached to this view or <code>null</code> if initializing/released. */
	Element getElement();
	void syncWithElement();
	/**
	 * A parent lays out each child at this state's frame. A null state leaves the child where it
	 * was.
	 */
	ElementState getViewState();
}
