package com.braririx.droidviewer.element;

public final class WebviewTriggerElement extends Element {

    public WebviewTriggerElement(WebviewTriggerElement proto) {
        super(proto);
    }
    
    /**
     * Creates an element bound to the given join and attaches it.
     * 
     * @param owner
     * @param join
     */
    public WebviewTriggerElement(GuiEngine owner, int join){
        super(owner, "d");
        // The join is set before attach() runs, so attach sees this join and not the default.
        this.joinNumber = join;
        attach();
    }
    
    @Override
    public final Element copy() {
        // Copies go through the proto constructor, which does not call attach().
        return new WebviewTriggerElement(this);
    }

    @Override
    public final String toString() {
        return super.toString();
    }

    @Override
    public final String getType() {
        return "Webview Trigger";
    }
       
}
