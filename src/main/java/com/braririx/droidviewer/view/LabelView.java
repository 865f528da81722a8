package com.braririx.droidviewer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;

import com.braririx.droidviewer.element.Element;
import com.braririx.droidviewer.element.Label;
import com.braririx.droidviewer.util.TextUtils;
import com.braririx.droidviewer.util.UiResources;
import com.braririx.droidviewer.util.WeakPropertyChangeSupport;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Caches the text Layout between draws; the cache is dropped whenever the bounds change, the view
 * detaches or a new value arrives.
 */
public final class LabelView extends ComponentView {
    private static final Pattern JOIN_REFERENCE = Pattern.compile("\\[@(\\w+)");
    private Layout cachedLayout;

    public LabelView(Context context, Element element) {
        super(context, element);
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            cachedLayout = null;
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cachedLayout = null;
    }

    @Override
    protected final boolean acceptsValue(Object source, String value) {
        // Every value is accepted, and each one invalidates the cached layout so the next draw
        // lays the text out again.
        cachedLayout = null;
        return true;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final Label label = (Label) component;
        if (label != null && label.getPage() != null
                && renderState.theme != null) {
            // The joins that the text refers to ([@s10]) redraw the label when they change, through
            // acceptsValue; taken off first so that a listener is held once. Done when the text is
            // laid out anew, not on each draw.
            final Matcher joins = JOIN_REFERENCE.matcher(label.getValue());
            while (cachedLayout == null && joins.find()) {
                for (Element element : label.getPage().getElements(joins.group(1))) {
                    final WeakPropertyChangeSupport listener = element.getListener();
                    if (listener != null) {
                        listener.removePropertyListener("value", this);
                        listener.addPropertyListener("value", this);
                    }
                }
            }
            // drawText receives the cached layout and returns the one to keep. Nothing is drawn
            // without a page or a theme.
            cachedLayout = UiResources.drawText(canvas, cachedLayout,
                    TextUtils.resolveTemplate(label.getValue(), label, null, label.getPage()), getBounds(), renderState.theme,
                    label.isWrapText());
        }
    }
}
