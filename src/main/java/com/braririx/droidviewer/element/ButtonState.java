/*
 * Holds one visual state of a button: an optional image child, a text label created from the
 * element's text, and a text style pushed to both whenever it changes. The slot from attribute s
 * is kept for the label, and the copy constructor duplicates image and label so copies restyle
 * independently.
 */
package com.braririx.droidviewer.element;

import android.graphics.Rect;

import com.braririx.droidviewer.util.ParseUtils;

import java.util.Set;

import org.xml.sax.Attributes;

public class ButtonState extends BaseElement {
    private GuiEngine owner;

    private ImageElement image;

    protected Label shape;

    private TextStyle style;

    private int slot;

    public ButtonState(ButtonState prototype) {
        this.owner = prototype.owner;
        if (prototype.image != null)
            this.image = new ImageElement(prototype.image);
        if (prototype.shape != null)
            this.shape = new Label(prototype.shape);
        if (prototype.style != null)
            this.style = prototype.style;
        this.slot = prototype.slot;
    }

    public ButtonState(Attributes attrs, GuiEngine owner, boolean attach) {
        this.owner = owner;
        this.slot = ParseUtils.getInt(attrs, "s", 0);
    }
    
    @Override
    public final void setText(String text) {
        // Each call replaces the label; its frame starts empty until the button sizes it, and it
        // takes whatever style is set at this moment.
        this.shape = new Label(new Rect(), this.slot, this.style, this.owner);
        shape.setValue(text);
    }

    @Override
    public final void attachChild(String name, Object child) {
        if (child != this && name.equals("img")) {
            this.image = (ImageElement)child;
        }
    }

    public final ImageElement getImage() { return this.image; }

    public final Label getShape() { return this.shape; }
    
    public final TextStyle getStyle(){ return this.style; }

    public final void setStyle(TextStyle style) {
        // Identity check: passing the same style object again skips re-theming the image and
        // label.
        if (style != this.style) {
            this.style = style;
            if (this.image != null)
                this.image.setTheme(this.style);
            if (this.shape != null)
                this.shape.setTheme(this.style);
        }
    }    

    public final void collectResources(Set<String> images, Set<String> spritesheets, Set<String> fonts) {
        if (style != null)
            style.collectResources(images);
        if (image != null)
            image.collectResources(images, spritesheets, fonts);
    }
}
