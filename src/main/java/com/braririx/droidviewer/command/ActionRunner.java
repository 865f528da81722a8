/*
 * Carries out a button action against the page that owns an element: a non-null command is run
 * with the element's join properties, a non-null macro is started, and a non-empty script is
 * queued on the page's script bridge. An instance holds an element and an action so the work can
 * be posted as a Runnable, while the static execute does it directly. Nothing happens when the
 * element has no page.
 */
package com.braririx.droidviewer.command;

import com.braririx.droidviewer.element.ButtonElement;
import com.braririx.droidviewer.element.Element;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.element.ScriptBridge;
import com.braririx.droidviewer.util.TextUtils;

import java.util.Map;

public final class ActionRunner implements Runnable
{
    private final Element element;
    private final ButtonCommand action;
    
    public ActionRunner(final Element element, final ButtonCommand action) {
        this.element = element;
        this.action = action;
    }
    
    @Override
    public final void run() {
        execute(this.element, this.action);
    }
    
    public static void execute(final Element element, final ButtonCommand buttonCommand) {
        final GuiEngine page = element.getPage();
        if (page != null) {
            final Map<String, String> joinProps = element.getJoinProps();
            if (buttonCommand.command != null) {
                page.runCommand(buttonCommand.command, joinProps);
            }
            if (buttonCommand.macro != null) {
                page.startMacro(buttonCommand.macro);
            }
            final ScriptBridge eventDispatcher = page.getEventDispatcher();
            if (eventDispatcher != null && buttonCommand.script != null && !buttonCommand.script.isEmpty()) {
                final ButtonElement buttonElement = (ButtonElement)element;
                // The script is prefixed with variables: join is "d" plus the button's join
                // number, tokens is the join properties as JSON, list is the quoted "l" plus the
                // list's join number or null, and listIndex is the button's index. For example,
                // join 12 with no list gives var join="d12",...,list=null,...
                eventDispatcher.enqueueScript(String.format((java.util.Locale)null, "var join=\"d%d\",tokens=%s,list=%s,listIndex=%d;%s", buttonElement.getJoinNumber(), TextUtils.toJson(joinProps, page.getJsonMapper()), (buttonElement.getList() != null) ? String.format((java.util.Locale)null, "\"l%d\"", buttonElement.getList().getJoinNumber()) : "null", buttonElement.getListIndex(), buttonCommand.script));
            }
        }
    }
}
