/*
 * Base for elements built from parsed XML; the constructors and child, text and CDATA hooks do
 * nothing unless overridden.
 */
package com.braririx.droidviewer.element;

import java.io.InvalidClassException;

import org.xml.sax.Attributes;

public abstract class BaseElement {
    public BaseElement() {}
    public BaseElement(Attributes attrs, GuiEngine owner, boolean attach) {}
    public void attachChild(String name, Object child) {}
    public void setText(String text) {}
    public void setCData(String tag) {}
    /**
     * Throws for every subclass that does not override it.
     */
    public void checkOrientation(String orientation, Attributes attrs) throws InvalidClassException {
        throw new InvalidClassException("Landscape / Portrait XML element should be present only in Page elements");
    }
}
