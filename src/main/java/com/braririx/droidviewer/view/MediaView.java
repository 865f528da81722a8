/*
 * Plays the URL held by a VideoElement's value inside this view, through a VideoPlayerView child
 * or, for the mjpeg format, an MjpegView child; the other kind is released before one is made.
 * setElement and value changes call refresh, which compares the value with the stored url and
 * calls loadMedia only when it differs. loadMedia runs on the main thread and resolves the URL
 * against the page; for non-mjpeg media it prefers a cached file and adds Basic auth headers from
 * join props. Play and stop trigger elements drive playback through onPropertyChanged, while
 * attach, detach and onScreen changes pause and resume media through shouldPlay and syncPlayback.
 * The notify methods pass one lazily built movie info map to script listeners.
 */
package com.braririx.droidviewer.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.braririx.droidviewer.element.Element;
import com.braririx.droidviewer.element.Events;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.element.ScriptBridge;
import com.braririx.droidviewer.element.TextStyle;
import com.braririx.droidviewer.element.VideoElement;
import com.braririx.droidviewer.element.VideoTriggerElement;
import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.event.EventTask;
import com.braririx.droidviewer.util.ParseUtils;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.WeakPropertyChangeSupport;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;

public final class MediaView extends ElementView {
    /**
     * Static and shared: the event's source is the view that registered in refresh, so this one
     * task instance serves every view.
     */
    private static final EventTask reanimateTask = new EventTask() {
        @Override
        public final void run() {
            final MediaView view = (MediaView) getEvent().getSource();

            // The GUI is live again: stop listening and refresh the view.
            EventBus.unregister("reanimateGUI", view);

            // refresh touches views, so off the main thread it is posted to the main thread, also
            // for a view not attached yet: nothing else would load its media.
            if (MediaView.isMainThread()) {
                view.refresh();
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        view.refresh();
                    }
                });
            }
        }
    };
    /**
     * Auth headers passed to the video player; reset to null on each non-mjpeg load and filled
     * only when a username is set.
     */
    private Map<String, String> headers;
    private VideoPlayerView video;
    private MjpegView mjpegView;
    /**
     * Last media value accepted by refresh, or null when the element's value is empty; refresh
     * compares the value against it, ignoring case.
     */
    private String url;
    /**
     * Movie info handed to script listeners; built with defaults on the first event, then updated
     * in place.
     */
    private PropertyMap movieInfo;
    /**
     * Last visibility result kept by updatePlaybackVisibility and the onScreen handler; playback
     * changes only when this value flips.
     */
    private boolean visibleOnScreen;
    /**
     * True while media is paused because it is not showing, so syncPlayback resumes only media it
     * paused itself; a pause from the play trigger does not set it.
     */
    private boolean pausedForVisibility;

    public MediaView(Context context, Element element) {
        super(context, element);
    }

    /**
     * Tears down whichever player exists: playback is stopped, the view removed, then its
     * resources released. Only one branch runs, which holds because loadMedia keeps at most one
     * player.
     */
    private void releaseView() {
        if (video != null) {
            video.stopPlayback();
            removeView(video);
            video.releaseVideo();
            video = null;
        } else if (mjpegView != null) {
            mjpegView.stop();
            removeView(mjpegView);
            mjpegView.releaseHandler();
            mjpegView = null;
        }
    }

    private void refresh() {
        final VideoElement videoElement = (VideoElement) element;
        if (videoElement != null) {
            final GuiEngine page = videoElement.getPage();
            // A page that exists but is not live (batch mode off) defers the refresh: it registers
            // for reanimateGUI and returns without touching url.
            if (page != null && !page.isBatchMode()) {
                // Wait until the GUI is reanimated (signalled by a
                // reanimateGUI event).
                EventBus.register("reanimateGUI", null, this, reanimateTask);
                return;
            }
        }

        // An empty value counts as no media, so str stays null.
        String str = null;
        if (videoElement != null) {
            final String value = videoElement.getValue();
            if (!value.isEmpty()) {
                str = value;
            }
        }

        // Reloads when exactly one of str and url is null, or when both are set and differ
        // ignoring case. For example, url "clip.mp4" with value "CLIP.MP4" keeps the player; an
        // empty value with a stored url sets url to null, and loadMedia then releases the player.
        if (str == null != (url == null)
                || url != null && !url.equalsIgnoreCase(str)) {
            url = str;
            loadMedia();
        }
    }

    /**
     * Off the main thread, the call is reposted through the view's handler and is dropped when
     * there is no handler. On the main thread, it builds or reuses the player that matches the
     * element's format.
     */
    private void loadMedia() {
        if (!isMainThread()) {
            if (getHandler() != null) {
                getHandler().post(new Runnable() {
                    @Override
                    public final void run() {
                        loadMedia();
                    }
                });
            }
        } else {
            final VideoElement videoElement = (VideoElement) element;
            // Media is loaded only with a non-empty value and a url; otherwise, and also when the
            // element has no page, the current player is released.
            if (videoElement != null
                    && !videoElement.getValue().isEmpty() && url != null) {
                final GuiEngine page = videoElement.getPage();
                if (page == null) {
                    releaseView();
                } else {
                    final Rect frame = page
                            .scaledRectCopy(element.getFrame());

                    final String absUrl = page.resolveUrl(url);

                    if (videoElement.getFormat() == VideoElement.VideoFormat.mjpeg) {
                        // Switching from the video format releases the video player before the
                        // MJPEG view is made.
                        if (video != null) {
                            releaseView();
                        }
                        // The view is made once per format and measured and laid out right away at
                        // the page-scaled frame size, so it already has a size when added;
                        // onLayout later sizes it from state.frame.
                        if (mjpegView == null) {
                            mjpegView = new MjpegView(getContext(), this);
                            mjpegView.setLayoutParams(new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));
                            mjpegView.measure(
                                    MeasureSpec.makeMeasureSpec(frame.width(),
                                            MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(frame.height(),
                                            MeasureSpec.EXACTLY));
                            mjpegView.layout(0, 0, frame.width(), frame.height());
                            addView(mjpegView);
                        }

                        // The source is set on every load, also for a reused view, with the
                        // element's headers and props and the page's decode options.
                        mjpegView.setSource(Uri.parse(absUrl), element
                                .getHttpHeaders(), element.getProps(), element
                                .getPage().getDecodeOptions());
                        if (videoElement.isAutoPlay()) {
                            mjpegView.play();
                        }

                        // Autoplay starts first; autoplayed media that should not be showing is
                        // then paused at once and flagged, so syncPlayback resumes it when it
                        // becomes visible. Other media waits for its play trigger.
                        if (videoElement.isAutoPlay() && !shouldPlay(videoElement, true)) {
                            mjpegView.pause();
                            pausedForVisibility = true;
                        }
                    } else {
                        // Credentials come from join props. A non-empty auth_username creates the
                        // header map, and a missing password becomes an empty one. Only
                        // auth_method "basic" (any case) yields a header, and a non-empty
                        // auth_proxy makes BasicScheme build a proxy authorization header instead
                        // of a plain one.
                        final Map<String, String> props = element.getJoinProps();
                        final String username = props.get("auth_username");
                        final String password = props.get("auth_password");
                        final String realm = props.get("auth_realm");
                        final String host = props.get("auth_host");
                        final String method = props.get("auth_method");
                        final String preemptive = props.get("auth_proxy");
                        headers = null;
                        if (username != null && !username.isEmpty()) {
                            headers = new HashMap<String, String>(6);

                            UsernamePasswordCredentials creds;
                            if (password != null) {
                                creds = new UsernamePasswordCredentials(username, password);
                            } else {
                                creds = new UsernamePasswordCredentials(username, "");
                            }

                            if ("basic".equalsIgnoreCase(method)) {
                                final Header header = BasicScheme.authenticate(
                                        creds,
                                        "US-ASCII",
                                        preemptive != null && !preemptive.isEmpty());
                                if (header != null) {
                                    headers.put(header.getName(), header.getValue());
                                }
                            }
                        }

                        // A cached local copy of the resource takes priority over the remote URL;
                        // the cache keeps it under the element's unresolved URL.
                        final File file = page.getResourceLoader().getCachedFile(url);
                        final Uri uri = file != null ? Uri.fromFile(file) : Uri.parse(absUrl);

                        if (mjpegView != null) {
                            releaseView();
                        }
                        // The player and its MediaController are created only when no player
                        // exists, so isShowControls is read once per player; the URI and headers
                        // are set on every load.
                        if (video == null) {
                            video = new VideoPlayerView(getContext(), this);
                            video.setLayoutParams(new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));
                            video.measure(
                                    MeasureSpec.makeMeasureSpec(frame.width(), MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(frame.height(), MeasureSpec.EXACTLY));
                            video.layout(0, 0, frame.width(), frame.height());
                            addView(video);

                            if (videoElement.isShowControls()) {
                                final MediaController controller = new MediaController(getContext());
                                video.setMediaController(controller);
                            }
                        }

                        video.setVideoURI(uri, headers);
                        if (videoElement.isAutoPlay()) {
                            video.start();
                        }

                        if (videoElement.isAutoPlay() && !shouldPlay(videoElement, true)) {
                            video.pause();
                            pausedForVisibility = true;
                        }
                    }
                }
            } else {
                releaseView();
            }
        }
    }

    /**
     * Reports the state of whichever player exists; with no player, both isPlaying and isPaused
     * return false.
     */
    private boolean isPlaying() {
        if (video != null) {
            return video.isPlaying();
        } else if (mjpegView != null) {
            return mjpegView.isPlaying();
        }

        return false;
    }

    private boolean isPaused() {
        if (video != null) {
            return video.isPaused();
        } else if (mjpegView != null) {
            return mjpegView.isPaused();
        }

        return false;
    }

    /**
     * Media counts as showing when the view is attached, the element is on screen and its opacity
     * is at least 0.1; with checkVisibility, the view must also be VISIBLE. An opacity of 0.05
     * gives false whatever else holds.
     */
    private boolean shouldPlay(VideoElement video, boolean checkVisibility) {
        boolean onScreen = attached && video.isOnScreen()
                && video.getOpacity() >= 0.1;
        if (checkVisibility) {
            onScreen = onScreen && getVisibility() == VISIBLE;
        }

        return onScreen;
    }

    /**
     * On becoming visible, only media flagged as paused for visibility is resumed, and the flag is
     * cleared. On becoming hidden, playing media is paused and flagged only when the element asks
     * to pause in the background.
     */
    private void syncPlayback(VideoElement video) {
        if (visibleOnScreen) {
            if (pausedForVisibility) {
                pausedForVisibility = false;
                if (this.video != null) {
                    this.video.start();
                } else if (mjpegView != null) {
                    mjpegView.play();
                }
            }
        } else if (video.isPauseInBackground() && isPlaying()) {
            pausedForVisibility = true;
            if (this.video != null) {
                this.video.pause();
            } else if (mjpegView != null) {
                mjpegView.pause();
            }
        }
    }

    /**
     * Re-evaluates shouldPlay, including the view's own visibility, and acts only on a change, so
     * repeated calls with the same result do nothing.
     */
    private void updatePlaybackVisibility() {
        final VideoElement video = (VideoElement) element;
        if (video != null) {
            final boolean newVisible = shouldPlay(video, true);
            if (newVisible != visibleOnScreen) {
                visibleOnScreen = newVisible;
                syncPlayback(video);
            }
        }
    }

    /**
     * Keeps the player filling the element's frame from the view's origin; the superclass layout
     * is not called.
     */
    @Override
    protected final void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        if (element != null) {
            final Rect frame = state.frame;
            if (video != null) {
                video.layout(0, 0, frame.width(), frame.height());
            } else if (mjpegView != null) {
                mjpegView.layout(0, 0, frame.width(), frame.height());
            }
        }
    }

    /**
     * Attaching or detaching can change shouldPlay, which reads attached, so visibility is checked
     * again after the superclass handler has run.
     */
    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        updatePlaybackVisibility();
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        updatePlaybackVisibility();
    }

    /**
     * Moves the trigger listeners from the old element's play and stop triggers to the new
     * element's, then refreshes. With a null element, refresh clears a stored url and so releases
     * any player; a non-null element must be a VideoElement.
     */
    @Override
    public final void setElement(Element element) {
        if (element != this.element) {
            // Stop listening to the old element
            if (this.element != null) {
                final VideoElement video = (VideoElement) this.element;
                unbindListener(video.getPlayTrigger());
                unbindListener(video.getStopTrigger());
            }

            super.setElement(element);

            if (element != null) {
                final VideoElement video = (VideoElement) element;
                bindListener(video.getPlayTrigger());
                bindListener(video.getStopTrigger());
            }

            // Do this even if the element is null.
            refresh();
        }
    }

    /**
     * A trigger that is null or has no listener support is skipped.
     */
    private void unbindListener(VideoTriggerElement trigger) {
        if (trigger != null) {
            final WeakPropertyChangeSupport listener = trigger.getListener();
            if (listener != null) {
                listener.removeListener(this);
            }
        }
    }

    /**
     * Registers this view for the trigger's property changes, which reach onPropertyChanged as
     * value events from that source.
     */
    private void bindListener(VideoTriggerElement trigger) {
        if (trigger != null) {
            final WeakPropertyChangeSupport listener = trigger.getListener();
            if (listener != null) {
                listener.addListener(this);
            }
        }
    }

    /**
     * The player's background follows the theme's color, except that it becomes transparent when
     * there is no theme or the theme has a background image for the element. The view itself takes
     * the element's bgColor, or transparent without an element.
     */
    @Override
    public final void setTheme(TextStyle theme) {
        super.setTheme(theme);

        final View view = video != null ? video : mjpegView;
        if (view != null) {
            if (theme != null
                    && theme.getBackgroundImage(element) == null) {
                view.setBackgroundColor(theme.getBackgroundColor());
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        final VideoElement video = (VideoElement) element;
        if (video != null) {
            setBackgroundColor(video.getBgColor());
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Value events are told apart by their source: from the element they refresh the media, from
     * the play or stop trigger they control playback, and from any other source they are ignored.
     * Properties other than value and onScreen go to the superclass.
     */
    @Override
    protected final void onPropertyChanged(PropertyChangeEvent event) {
        if (element != null) {
            final String property = event.getPropertyName();
            if (property.equals("value")) {
                final Object elementSrc = event.getSource();
                final VideoElement videoElement = (VideoElement) element;
                if (elementSrc == videoElement) {
                    refresh();
                } else if (elementSrc == videoElement.getPlayTrigger()) {
                    // A truthy play trigger toggles playback: paused media is reopened (video) or
                    // resumed (MJPEG), playing media is paused, and idle media with a source is
                    // started. A false value does nothing.
                    final boolean set = ParseUtils.toBoolean(event.getNewValue());
                    if (set) {
                        if (isPaused()) {
                            if (video != null) {
                                video.reopenVideo();
                            } else if (mjpegView != null) {
                                mjpegView.play();
                            }
                        } else if (isPlaying()) {
                            if (video != null) {
                                video.pause();
                            } else if (mjpegView != null) {
                                mjpegView.pause();
                            }
                        } else if (video != null ? video.hasVideoUri() : mjpegView != null && mjpegView.hasSource()) {
                            if (video != null) {
                                video.start();
                            } else if (mjpegView != null) {
                                mjpegView.play();
                            }
                        }
                    }
                } else if (elementSrc == videoElement.getStopTrigger()) {
                    final boolean set = ParseUtils.toBoolean(event.getNewValue());
                    // Stop acts only on a truthy value, and only while media is playing or paused.
                    if (set && (isPlaying() || isPaused())) {
                        if (video != null) {
                            video.stopPlayback();
                        } else if (mjpegView != null) {
                            mjpegView.stop();
                        }
                    }
                }
            } else if (property.equals("onScreen")) {
                final VideoElement video = (VideoElement) element;
                if (video != null) {
                    // This check ignores the view's own visibility, unlike
                    // updatePlaybackVisibility, although both paths update the same
                    // visibleOnScreen.
                    final boolean newVisible = shouldPlay(video, false);
                    if (visibleOnScreen != newVisible) {
                        visibleOnScreen = newVisible;
                        // Showing re-adds a player that lost its parent and makes it visible
                        // before resuming it; hiding pauses first, then makes the player INVISIBLE
                        // rather than removing it.
                        if (newVisible) {
                            if (this.video != null) {
                                if (this.video.getParent() == null) {
                                    addView(this.video);
                                }

                                this.video.setVisibility(VISIBLE);
                            } else if (mjpegView != null) {
                                if (mjpegView.getParent() == null) {
                                    addView(mjpegView);
                                }

                                mjpegView.setVisibility(VISIBLE);
                            }

                            syncPlayback(video);
                        } else {
                            syncPlayback(video);
                            if (this.video != null) {
                                this.video.setVisibility(INVISIBLE);
                            } else if (mjpegView != null) {
                                mjpegView.setVisibility(INVISIBLE);
                            }
                        }
                    }
                }
            } else {
                super.onPropertyChanged(event);
            }
        }
    }

    /**
     * Does nothing unless the element has a page, the page has an event dispatcher and the
     * dispatcher has listeners for this event type and join name. Listeners receive the join name
     * and the movie info map.
     */
    private void fireMovieEvent(Events.EventType eventType) {
        final Element element = this.element;
        if (element != null) {
            final GuiEngine page = element.getPage();
            if (page != null) {
                final ScriptBridge bridge = page.getEventDispatcher();
                if (bridge != null) {
                    final String join = element.getJoinName();
                    if (bridge.hasListeners(eventType, join)) {
                        final Object[] args = new Object[2];
                        args[0] = join;
                        Object info = null;
                        // The map is built once and reused, so its url keeps the value from the
                        // first event; later events overwrite only the player fields below.
                        if (movieInfo != null) {
                            info = movieInfo;
                        } else {
                            // Default movie state before any player information is known
                            boolean streaming = false;
                            boolean finished = false;
                            boolean buffered = false;
                            boolean playable = false;
                            boolean stopped = true;
                            boolean playing = false;
                            boolean paused = true;
                            boolean hasAudio = false;
                            boolean hasVideo = false;
                            boolean stalled = false;
                            Object dataURL = null;
                            int duration = 0;
                            int width = 0;
                            int height = 0;
                            String url = this.url;
                            boolean error = false;
                            boolean seekingForward = false;
                            boolean seekingBackward = false;

                            // The capacity 18 matches the number of keys put below.
                            movieInfo = new PropertyMap(18);
                            info = movieInfo;
                            final PropertyMap map = (PropertyMap) info;
                            map.put("url", url);
                            map.put("dataURL", dataURL);
                            map.put("duration", duration);
                            map.put("width", width);
                            map.put("height", height);
                            map.put("hasAudio", hasAudio);
                            map.put("hasVideo", hasVideo);
                            map.put("stalled", stalled);
                            map.put("playable", playable);
                            map.put("buffered", buffered);
                            map.put("streaming", streaming);
                            map.put("stopped", stopped);
                            map.put("playing", playing);
                            map.put("paused", paused);
                            map.put("seekingForward", seekingForward);
                            map.put("seekingBackward", seekingBackward);
                            map.put("finished", finished);
                            map.put("error", error);
                        }

                        // Only the video player refreshes the map; with the MJPEG view, the stored
                        // values (the defaults at first) are sent unchanged. For example, a 50
                        // percent buffer gives playable true and buffered false.
                        if (video != null) {
                            final PropertyMap map = (PropertyMap) info;
                            map.put("duration", video.getDuration());
                            map.put("width", video.getVideoWidth());
                            map.put("height", video.getVideoHeight());
                            map.put("hasVideo", video.getVideoWidth() != 0);
                            map.put("hasAudio", video.hasAudioSession());
                            map.put("playable", video.getBufferPercentage() != 0);
                            map.put("buffered", video.getBufferPercentage() == 100);
                            map.put("streaming", !video.isLocalFile());
                            map.put("playing", video.isPlaying());
                            map.put("stopped", video.isPausedOrCompleted());
                            map.put("paused", video.isPaused());
                            map.put("finished", video.isCompleted());
                        }

                        args[1] = info;
                        bridge.fireEvent(eventType, join, args);
                    }
                }
            }
        }
    }

    /**
     * Public entry points, each firing one movie event type with the current info.
     */
    public final void notifyMovieInfo() {
        fireMovieEvent(Events.EventType.MovieInfoReceived);
    }

    public final void notifyLoadState() {
        fireMovieEvent(Events.EventType.MovieLoadStateChanged);
    }

    public final void notifyPlaybackState() {
        fireMovieEvent(Events.EventType.MoviePlaybackStateChanged);
    }
}
