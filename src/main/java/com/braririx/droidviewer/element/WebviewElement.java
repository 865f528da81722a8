/*
 * Describes an embedded web view parsed from XML attributes. setValue normalises the page address
 * into url and falls back to defaultUrl when given an empty value, while the raw trimmed text goes
 * to the base value. The back, forward, refresh and stop triggers are optional
 * WebviewTriggerElements bound to non-zero join numbers. toJoinMap publishes their join names and
 * adds them to the caller's output joins. The getters expose a title resource number and flags for
 * background updates and debug logging.
 */
package com.braririx.droidviewer.element;

import com.braririx.droidviewer.util.ParseUtils;

import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

public class WebviewElement extends Element {
    private String url;
    /**
     * An empty setValue restores this address; the constructor fixes it to the first normalised
     * URL.
     */
    private String defaultUrl;
    private WebviewTriggerElement backTrigger;
    private WebviewTriggerElement forwardTrigger;
    private WebviewTriggerElement refreshTrigger;
    private WebviewTriggerElement stopTrigger;
    private int titleResource;
    private boolean bgUpdates;
    private boolean debugLog;

    private WebviewElement(WebviewElement other) {
        super(other);
        url = other.url;
        defaultUrl = other.defaultUrl;
        // Triggers are copied, not shared, and absent ones stay null.
        if (other.backTrigger != null) {
            backTrigger = new WebviewTriggerElement(other.backTrigger);
        } else {
            backTrigger = null;
        }
        if (other.forwardTrigger != null) {
            forwardTrigger = new WebviewTriggerElement(other.forwardTrigger);
        } else {
            forwardTrigger = null;
        }
        if (other.refreshTrigger != null) {
            refreshTrigger = new WebviewTriggerElement(other.refreshTrigger);
        } else {
            refreshTrigger = null;
        }
        if (other.stopTrigger != null) {
            stopTrigger = new WebviewTriggerElement(other.stopTrigger);
        } else {
            stopTrigger = null;
        }
        titleResource = other.titleResource;
        bgUpdates = other.bgUpdates;
        debugLog = other.debugLog;
    }

    public WebviewElement(final Attributes attrs, final GuiEngine page, final boolean attach) {
        super(attrs, page, "s", attach);
        setValue(ParseUtils.getTrimmedString(attrs, "url", ""));
        defaultUrl = url;

        int triggerId;
        // Join 0 marks an absent trigger here, unlike VideoElement, which uses -1.
        if ((triggerId = ParseUtils.getInt(attrs, "back", 0)) != 0) {
            backTrigger = new WebviewTriggerElement(page, triggerId);
        } else {
            backTrigger = null;
        }
        if ((triggerId = ParseUtils.getInt(attrs, "forward", 0)) != 0) {
            forwardTrigger = new WebviewTriggerElement(page, triggerId);
        } else {
            forwardTrigger = null;
        }
        if ((triggerId = ParseUtils.getInt(attrs, "refresh", 0)) != 0) {
            refreshTrigger = new WebviewTriggerElement(page, triggerId);
        } else {
            refreshTrigger = null;
        }
        if ((triggerId = ParseUtils.getInt(attrs, "stop", 0)) != 0) {
            stopTrigger = new WebviewTriggerElement(page, triggerId);
        } else {
            stopTrigger = null;
        }
        if ((triggerId = ParseUtils.getInt(attrs, "title", 0)) != 0) {
            // Without a non-zero title attribute, titleResource stays 0.
            titleResource = triggerId;
        }
        bgUpdates = ParseUtils.getBoolean(attrs, "bgupdates", false);
        debugLog = ParseUtils.getBoolean(attrs, "debuglog", false);
    }

    @Override
    public final Element copy() {
        return new WebviewElement(this);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public final String getType() {
        return "Webview";
    }

    @Override
    public final void setValue(String value) {
        // Null becomes the empty string, and whitespace is trimmed before either branch.
        value = (value == null) ? "" : value.trim();
        if (value.isEmpty()) {

            url = defaultUrl;
        } else {
            // Fix url.
            String fixed = value.replace('\\', '/');
            int start;
            for (start = 0; fixed.length() > start && fixed.charAt(start) == '/'; start++) {
            }
            if (start > 0) {
                fixed = fixed.substring(start);
            }
            url = (fixed.startsWith("http://") || fixed.startsWith("https://")) ? fixed : "http://" + fixed;

        }
        // The base class receives the trimmed text, not the rewritten url, so value and getUrl can
        // differ.
        super.setValue(value);
    }

    public final String getUrl() {
        return url;
    }


    public final WebviewTriggerElement getBackTrigger() {
        return backTrigger;
    }

    public final WebviewTriggerElement getForwardTrigger() {
        return forwardTrigger;
    }

    public final WebviewTriggerElement getRefreshTrigger() {
        return refreshTrigger;
    }

    public final WebviewTriggerElement getStopTrigger() {
        return stopTrigger;
    }

    public final int getTitleResource() {
        return titleResource;
    }

    public final boolean isBgUpdates() {
        return bgUpdates;
    }

    public final boolean isDebugLog() {
        return debugLog;
    }

    @Override
    public final Map<String, Object> toJoinMap(Set<String> outputJoins) {
        Map<String, Object> outputs = super.toJoinMap(outputJoins);
        // Every trigger key is always written, with an empty string when the trigger is absent,
        // and only present triggers add their join name to outputJoins.
        if (backTrigger != null) {
            String triggerJoin = backTrigger.getJoinName();
            outputs.put("backTriggerJoin", triggerJoin);
            outputJoins.add(triggerJoin);
        } else {
            outputs.put("backTriggerJoin", "");
        }
        if (forwardTrigger != null) {
            String triggerJoin = forwardTrigger.getJoinName();
            outputs.put("forwardTriggerJoin", triggerJoin);
            outputJoins.add(triggerJoin);
        } else {
            outputs.put("forwardTriggerJoin", "");
        }
        if (refreshTrigger != null) {
            String triggerJoin = refreshTrigger.getJoinName();
            outputs.put("refreshTriggerJoin", triggerJoin);
            outputJoins.add(triggerJoin);
        } else {
            outputs.put("refreshTriggerJoin", "");
        }
        if (stopTrigger != null) {
            String triggerJoin = stopTrigger.getJoinName();
            outputs.put("stopTriggerJoin", triggerJoin);
            outputJoins.add(triggerJoin);
        } else {
            outputs.put("stopTriggerJoin", "");
        }
        return outputs;
    }
}
