/*
 * Bare element standing for a single join that plays or stops a video. The page constructor sets
 * the join number and attaches the element at once, and copy goes through the base copy
 * constructor.
 */
package com.braririx.droidviewer.element;

public final class VideoTriggerElement extends Element {
    public VideoTriggerElement(VideoTriggerElement other) {
        super(other);
    }

    public VideoTriggerElement(final GuiEngine page, final int joinNumber) {
        super(page, "d");
        this.joinNumber = joinNumber;
        this.attach();
    }

    @Override
    public final Element copy() {
        return new VideoTriggerElement(this);
    }

    @Override
    public final String toString() {
        return super.toString();
    }

    @Override
    public final String getType() {
        return "VideoTrigger";
    }
}
