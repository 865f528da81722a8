/*
 * Describes a video view parsed from XML attributes. The stream URL becomes the element value, and
 * the element also carries a format, display and background flags, authentication settings in
 * props, and optional play and stop triggers. Each trigger is a VideoTriggerElement bound to a
 * join number. toJoinMap publishes the trigger join names and adds them to the caller's set of
 * output joins, and collectResources reports the URL for caching.
 */
package com.braririx.droidviewer.element;

import com.braririx.droidviewer.util.ParseUtils;

import com.braririx.droidviewer.util.StyleUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

public class VideoElement extends Element {
    public static enum VideoFormat {
        mjpeg, h264, mpeg4, rtsp
    }

    private boolean autoPlay;
    private int bgColor;
    private VideoFormat format;
    private boolean pauseInBackground;
    private VideoTriggerElement playTrigger;
    private VideoTriggerElement stopTrigger;
    private boolean showControls;
    private boolean cache;

    private VideoElement(final VideoElement other) {
        super(other);
        // Triggers are rebuilt through their own copy constructor rather than shared with the
        // source.
        if (other.playTrigger != null)
            this.playTrigger = new VideoTriggerElement(other.playTrigger);
        if (other.stopTrigger != null)
            this.stopTrigger = new VideoTriggerElement(other.stopTrigger);
        this.bgColor = other.bgColor;
        this.format = other.format;
        this.showControls = other.showControls;
        this.autoPlay = other.autoPlay;
        this.pauseInBackground = other.pauseInBackground;
        this.cache = other.cache;
    }

    public VideoElement(final Attributes attrs, final GuiEngine page, final boolean attach) {
        super(attrs, page, "s", attach);

        // The URL is stored through setValue, so it is the value that collectResources later
        // reads.
        setValue(ParseUtils.getTrimmedString(attrs, "url", ""));

        // -1 marks an absent attribute, so join 0 still creates a trigger and an absent one leaves
        // the field null.
        int triggerId;
        if ((triggerId = ParseUtils.getInt(attrs, "play", -1)) != -1)
            this.playTrigger = new VideoTriggerElement(page, triggerId);
        if ((triggerId = ParseUtils.getInt(attrs, "stop", -1)) != -1)
            this.stopTrigger = new VideoTriggerElement(page, triggerId);
        this.showControls = ParseUtils.getBoolean(attrs, "showcontrols", false);
        this.autoPlay = ParseUtils.getBoolean(attrs, "autoplay", false);
        this.bgColor = StyleUtils.parseColor(page.getContext(), ParseUtils.getTrimmedString(attrs, "bgcolor", null), 0);

        String videoFormatValue = ParseUtils.getTrimmedString(attrs, "format", "mpeg4");
        // Matching ignores case, and anything unrecognised falls back: "H264" gives h264, while
        // "vp8" or a missing attribute gives mpeg4.
        if (videoFormatValue.equalsIgnoreCase("mjpeg"))
            this.format = VideoFormat.mjpeg;
        else if (videoFormatValue.equalsIgnoreCase("h264"))
            this.format = VideoFormat.h264;
        else if (videoFormatValue.equalsIgnoreCase("rtsp"))
            this.format = VideoFormat.rtsp;
        else
            this.format = VideoFormat.mpeg4;

        // Stored inverted, and bgupdates defaults to true, so pauseInBackground is false unless
        // bgupdates is explicitly false.
        this.pauseInBackground = !ParseUtils.getBoolean(attrs, "bgupdates", true);
        this.cache = ParseUtils.getBoolean(attrs, "cache", false);

        // User, password and realm keep their surrounding whitespace, while host, method and proxy
        // are trimmed.
        String auth_username = ParseUtils.getString(attrs, "auth_user", "");
        String auth_password = ParseUtils.getString(attrs, "auth_password", "");
        String auth_realm = ParseUtils.getString(attrs, "auth_realm", "");
        String auth_host = ParseUtils.getTrimmedString(attrs, "auth_host", "");
        String auth_method = ParseUtils.getTrimmedString(attrs, "auth_method", "");
        String auth_proxy = ParseUtils.getTrimmedString(attrs, "auth_proxy", "");

        // A new map is assigned, replacing whatever props held after the base constructor; the
        // auth_user attribute is stored under the key auth_username.
        this.props = new HashMap<String, String>(6);
        this.props.put("auth_username", auth_username);
        this.props.put("auth_password", auth_password);
        this.props.put("auth_realm", auth_realm);
        this.props.put("auth_host", auth_host);
        this.props.put("auth_method", auth_method);
        this.props.put("auth_proxy", auth_proxy);
    }

    @Override
    public final Element copy() {
        return new VideoElement(this);
    }

    public final boolean isAutoPlay() {
        return autoPlay;
    }

    public final int getBgColor() {
        return bgColor;
    }

    public final VideoFormat getFormat() {
        return format;
    }

    public final boolean isPauseInBackground() {
        return pauseInBackground;
    }

    public final VideoTriggerElement getPlayTrigger() {
        return playTrigger;
    }

    public final VideoTriggerElement getStopTrigger() {
        return stopTrigger;
    }

    public final boolean isShowControls() {
        return showControls;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public final String getType() {
        return "Video";
    }

    @Override
    public final void collectResources(Set<String> images, Set<String> spritesheets, Set<String> fonts) {
        super.collectResources(images, spritesheets, fonts);
        // Only a cached, non-empty URL is collected, and it goes into the sprite sheets set.
        if (!cache || value.isEmpty())
            return;
        spritesheets.add(value);
    }

    @Override
    public final Map<String, Object> toJoinMap(Set<String> outputJoins) {
        Map<String, Object> outputs = super.toJoinMap(outputJoins);
        // Each trigger key is always present, with an empty string when the trigger is absent, and
        // only real join names go into outputJoins.
        if (playTrigger != null) {
            String triggerJoin = playTrigger.getJoinName();
            outputs.put("playTriggerJoin", triggerJoin);
            outputJoins.add(triggerJoin);
        } else {
            outputs.put("playTriggerJoin", "");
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
