/*
 * Holds what a button does on press or release: a command, a macro, a script and three timing
 * values. One constructor reads these from XML attributes and the other takes them directly; all
 * fields are final.
 */
package com.braririx.droidviewer.command;

import com.braririx.droidviewer.util.ParseUtils;

import org.xml.sax.Attributes;

public final class ButtonCommand
{
    public static enum ActionType
    {
        Press, Release
    }
    
    public final ButtonCommand.ActionType type;
    public final String command;
    public final String macro;
    public final String script;
    public final long hold;
    public final long repeat;
    public final long delay;
    
    public ButtonCommand(final String actionName, final Attributes attributes) {
        // Only the exact name "release" gives Release; "press" or any other name gives Press.
        this.type = (actionName.equals("release") ? ButtonCommand.ActionType.Release : ButtonCommand.ActionType.Press);
        this.command = ParseUtils.getString(attributes, "command", null);
        this.macro = ParseUtils.getString(attributes, "macro", null);
        // The script comes from the "js" attribute, trimmed; when the attribute is missing it
        // stays null, which ActionRunner treats like an empty script and skips.
        this.script = ParseUtils.getTrimmedString(attributes, "js", null);
        // The hold, repeat and delay values default to 0 when their attributes are absent.
        this.hold = ParseUtils.getLong(attributes, "hold", 0);
        this.repeat = ParseUtils.getLong(attributes, "repeat", 0);
        this.delay = ParseUtils.getLong(attributes, "delay", 0);
    }
    
    public ButtonCommand(final ButtonCommand.ActionType type, final String command, final String macro, final String script, final long hold, final long repeat, final long delay) {
        this.type = type;
        this.command = command;
        this.macro = macro;
        this.script = script;
        this.hold = hold;
        this.repeat = repeat;
        this.delay = delay;
    }
    
    @Override
    public final String toString() {
        return super.toString();
    }
}
