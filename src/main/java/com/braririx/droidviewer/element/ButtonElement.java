/*
 * Builds a button from XML attributes, then gathers its active and inactive ButtonState children
 * and any action command lists while the element is parsed. When parsing of the button itself
 * ends, a single default Press command is built from the macro, cmd and js attributes if no action
 * child arrived. Each state is given the page's theme style, index 1 for active and 0 for
 * inactive, and applyProps repeats this when the theme changes. attach and detach register the
 * button and any joined state labels with the page, and copy duplicates the button through the
 * private copy constructor.
 */
package com.braririx.droidviewer.element;

import android.graphics.Rect;

import com.braririx.droidviewer.command.ButtonCommand;
import com.braririx.droidviewer.util.ParseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

public class ButtonElement extends Element {
    /**
     * One entry per action; each inner list is that action's command sequence.
     */
    private List<List<ButtonCommand>> actions = new ArrayList<List<ButtonCommand>>();

    private ButtonState activeState;
    private ButtonState inactiveState;

    private String flip;
    private String theme;

    private String href;
    private String macro;
    private String cmd;

    private long repeatDelay;
    
    private String js;

    private boolean simulated;
    private boolean simulatedDouble;

    /**
     * The outer list is new but shares the prototype's inner command lists, while each state is
     * rebuilt through ButtonState's copy constructor so the copy gets its own image and label.
     */
    private ButtonElement(ButtonElement proto) {
        super(proto);
        this.actions.addAll(proto.actions);
        if (proto.activeState != null)
            this.activeState = new ButtonState(proto.activeState);
        if (proto.inactiveState != null)
            this.inactiveState = new ButtonState(proto.inactiveState);
        this.flip = proto.flip;
        this.theme = proto.theme;
        this.href = proto.href;
        this.macro = proto.macro;
        this.cmd = proto.cmd;
        this.repeatDelay = proto.repeatDelay;
        this.js = proto.js;
        this.simulated = proto.simulated;
        this.simulatedDouble = proto.simulatedDouble;
    }

    public ButtonElement(Attributes attrs, GuiEngine owner, boolean attach) {
        super(attrs, owner, "d", attach);
        this.flip = ParseUtils.getTrimmedString(attrs, "flip", "none");
        // A flip of none in any letter case is kept as null, so readers test only for null.
        if(this.flip.equalsIgnoreCase("none")) this.flip = null;
        this.theme = ParseUtils.getTrimmedString(attrs, "t", "");
        // 0 means not simulated and any other value means simulated; only 2 also sets
        // simulatedDouble, so sim=3 gives simulated true and simulatedDouble false.
        int buttonAction = ParseUtils.getInt(attrs, "sim", 0);
        this.simulated = buttonAction != 0;
        this.simulatedDouble = buttonAction == 2;
        this.href = ParseUtils.getTrimmedString(attrs, "href", null);
        this.macro = ParseUtils.getString(attrs, "macro", null);
        this.cmd = ParseUtils.getString(attrs, "cmd", null);
        this.repeatDelay = ParseUtils.getLong(attrs, "repeatdelay", 0);
        this.js = ParseUtils.getTrimmedString(attrs, "js", null);
        // A non-empty script makes the engine preload; an empty js string does not.
        if(this.js != null && !this.js.isEmpty())
            owner.enablePreload();
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public final String getType() {
        return "Button";
    }

    @Override
    public final void attachChild(String name, Object child) {
        if (child == this) {
            // Closing tag: build a default action from the macro, cmd and js attributes
            if (this.actions.isEmpty() && (this.macro != null || this.cmd != null || this.js != null)) {
                // Only reached when no action child was attached and at least one of macro, cmd or
                // js is set, so explicit action children replace these attributes.
                ArrayList<ButtonCommand> commands = new ArrayList<ButtonCommand>(1);
                commands.add(new ButtonCommand(ButtonCommand.ActionType.Press, this.cmd, this.macro, this.js, 0, this.repeatDelay, 0));
                this.actions.add(commands);
                if(this.js != null && !this.js.isEmpty())
                    this.page.enablePreload();
            }
        } else if (name.equals("active")) {
            this.activeState = (ButtonState)child;
            // The label frame keeps the button's size but starts at the origin: a frame 120 wide
            // and 40 high yields Rect(0, 0, 120, 40).
            if (activeState.getShape() != null)
                activeState.getShape().setFrame(new Rect(0, 0, this.state.frame.width(), this.state.frame.height()));
            // Active states use theme style index 1 and inactive ones index 0; applyProps keeps
            // the same mapping.
            activeState.setStyle(this.page.getThemeStyle(theme, 1));
        } else if (name.equals("inactive")) {
            this.inactiveState = (ButtonState)child;
            if (inactiveState.getShape() != null)
                inactiveState.getShape().setFrame(new Rect(0, 0, this.state.frame.width(), this.state.frame.height()));
            inactiveState.setStyle(this.page.getThemeStyle(theme, 0));
        } else if (name.equals("action")) {
            // The child must be an ArrayList, or the cast throws; its element type is not checked
            // here.
            this.actions.add((ArrayList<ButtonCommand>)child);
        } else {
            // Any other child name falls through to Element's handling.
            super.attachChild(name, child);
        }
    }

    @Override
    public final void attach() {
        // Only state labels with a non-zero join are registered. detach applies the same
        // test, so the two stay symmetric.
        this.page.registerElement(this);
        if (activeState != null) {
            if (activeState.getShape() != null && activeState.getShape().getJoinNumber() != 0) {
                this.page.registerLabel(activeState.getShape());
            }
        }
        if (inactiveState != null) {
            if (inactiveState.getShape() != null && inactiveState.getShape().getJoinNumber() != 0) {
                this.page.registerLabel(inactiveState.getShape());
            }
        }
    }

    @Override
    public final void detach() {
        this.page.unregisterElement(this);
        if (activeState != null) {
            if (activeState.getShape() != null && activeState.getShape().getJoinNumber() != 0) {
                this.page.unregisterLabel(activeState.getShape());
            }
        }
        if (inactiveState != null) {
            if (inactiveState.getShape() != null && inactiveState.getShape().getJoinNumber() != 0) {
                this.page.unregisterLabel(inactiveState.getShape());
            }
        }
    }

    @Override
    public final void collectResources(Set<String> images, Set<String> spritesheets, Set<String> fonts) {
        // Resources of both states are added to the same sets as the base element's.
        super.collectResources(images, spritesheets, fonts);
        if (activeState != null) {
            activeState.collectResources(images, spritesheets, fonts);
        }
        if (inactiveState != null) {
            inactiveState.collectResources(images, spritesheets, fonts);
        }
    }

    /**
     * Returns the live list, so changes by a caller alter this button's actions.
     */
    public final List<List<ButtonCommand>> getActions() { return this.actions; }
    public final ButtonState getActiveState() { return this.activeState; }
    public final ButtonState getInactiveState() { return this.inactiveState; }
    public final String getFlip() { return this.flip; }
    public final String getHref() { return this.href; }
    public final boolean isSimulated() { return simulated; }
    public final boolean isSimulatedDouble() { return simulatedDouble; }

    @Override
    public final Element copy() {
        return new ButtonElement(this);
    }

    @Override
    public final void attachToList(ListElement list, PageState pageState, int index) {
        // Each state's image and label join the list with the same list, page state and index as
        // the button.
        super.attachToList(list, pageState, index);
        if (activeState != null) {
            if (activeState.getImage() != null) {
                activeState.getImage().attachToList(list, pageState, index);
            }
            if (activeState.getShape() != null) {
                activeState.getShape().attachToList(list, pageState, index);
            }
        }
        if (inactiveState != null) {
            if (inactiveState.getImage() != null) {
                inactiveState.getImage().attachToList(list, pageState, index);
            }
            if (inactiveState.getShape() != null) {
                inactiveState.getShape().attachToList(list, pageState, index);
            }
        }
    }

    @Override
    protected final void applyProps(Map<String, Object> augPropValues) {
        // A null map changes nothing, not even the base properties.
        if (augPropValues != null) {
            super.applyProps(augPropValues);
            String theme = (String)augPropValues.get("theme");
            if (theme != null) {
                // Styles are refetched only when the theme name differs from the stored one, so
                // repeating the current theme costs nothing.
                if (!theme.equals(this.theme)) {
                    this.theme = theme;
                    if(activeState != null) activeState.setStyle(this.page.getThemeStyle(theme, 1));
                    if(inactiveState != null) inactiveState.setStyle(this.page.getThemeStyle(theme, 0));
                }
            }
        }
    }

    @Override
    public final Map<String, Object> toJoinMap(Set<String> joins) {
        // Each state contributes its label's join name, which is also added to joins regardless of
        // join number, unlike attach; a state without a label maps to an empty string and adds
        // nothing.
        Map<String, Object> joinDetails = super.toJoinMap(joins);
        if (activeState != null && activeState.getShape() != null) {
            String textJoin = activeState.getShape().getJoinName();
            joinDetails.put("activeTextJoin", textJoin);
            joins.add(textJoin);
        } else {
            joinDetails.put("activeTextJoin", "");
        }
        if (inactiveState != null && inactiveState.getShape() != null) {
            String textJoin = inactiveState.getShape().getJoinName();
            joinDetails.put("inactiveTextJoin", textJoin);
            joins.add(textJoin);
        } else {
            joinDetails.put("inactiveTextJoin", "");
        }
        return joinDetails;
    }
}
