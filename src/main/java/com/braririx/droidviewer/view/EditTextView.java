/*
 * Wraps a platform EditText in an element view and keeps it in step with an InputField. User
 * typing commits each change to the field and claims the engine's keyboard field for the current
 * orientation. Value changes from elsewhere are written back into the EditText unless this field
 * holds the keyboard. A text style sets padding, font, colours and a BorderDrawable background.
 * The text watcher and the shared resign event are attached for exactly the window-attached
 * period.
 */
package com.braririx.droidviewer.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.braririx.droidviewer.transition.PageViewController;
import com.braririx.droidviewer.element.Element;
import com.braririx.droidviewer.element.ElementState;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.element.InputField;
import com.braririx.droidviewer.element.TextStyle;
import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.event.EventTask;
import com.braririx.droidviewer.util.StyleUtils;
import com.braririx.droidviewer.util.TextShadow;

import java.beans.PropertyChangeEvent;

/**
 * An inline edit text UI component.
 */
public final class EditTextView extends ElementView implements TextWatcher, TextView.OnEditorActionListener {
    /**
     * One shared task serves every field; the event source is the EditTextView that registered it.
     * Once PageViewController.hideKeyboard has hidden the keyboard, the field that had it gives up
     * its focus to its own view: cleared alone, the focus would go back to the first focusable view
     * of the window (targetSdkVersion 18).
     */
    private static final EventTask resignTask = new EventTask() {
        @Override public final void run() {
            // The source is cast to EditTextView, which holds because only this class registers
            // the task.
            final EditTextView view = (EditTextView) getEvent().getSource();
            if (view.editText.hasFocus()) {
                view.setFocusableInTouchMode(true);
                view.requestFocus();
            }
        }
    };

    private final EditText editText;
    private boolean ignoreChange;

    /**
     * Creates a new text view instance.
     *
     * @param context The hosting context.
     * @param element The custom element.
     */
    public EditTextView(Context context, Element element) {
        super(context, element);

        InputField field = (InputField) element;

        editText = new EditText(getContext());
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.setLinksClickable(false);
        // The input type comes straight from the field's flags. The hint is shown only when it is
        // non-empty.
        editText.setInputType(field.getFlags());
        editText.setFadingEdgeLength(0);
        editText.setHorizontalFadingEdgeEnabled(false);
        editText.setOnEditorActionListener(this);

        String hint = field.getInputText();
        if (!hint.isEmpty())
            editText.setHint(hint);

        TextStyle theme = getTheme();
        if (theme != null)
            applyStyle(theme);

        addView(editText);
    }

    @Override public final void release() {
        if (editText != null)
            editText.setOnEditorActionListener(null);

        super.release();
    }

    @Override protected final boolean hasContent() {
        ElementState state = this.state;
        return super.hasContent() || ((state != null) && (state.theme != null) && (state.theme.getBorderImageUrl() != null));
    }

    @Override protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (element != null) {
            Rect targetFrame = state.frame;
            // The EditText and its border background always fill the element's frame. With no
            // element, the EditText is laid out empty.
            editText.layout(0, 0, targetFrame.width(), targetFrame.height());

            if (editText.getBackground() instanceof BorderDrawable)
                ((BorderDrawable) editText.getBackground()).setBounds(0, 0, targetFrame.width(), targetFrame.height());
        } else {
            editText.layout(0, 0, 0, 0);
        }
    }

    @Override public final void setTheme(TextStyle theme) {
        super.setTheme(theme);

        if ((editText == null) || (element == null))
            return;

        if (theme != null) {
            applyStyle(theme);
        } else {
            editText.setPadding(0, 0, 0, 0);
            Rect frame = element.getFrame();
            BorderDrawable bd = new BorderDrawable(0, 0, 0);
            bd.setBounds(0, 0, frame.width(), frame.height());
            editText.setBackgroundDrawable(bd);
        }
    }

    private void applyStyle(TextStyle theme) {
        int bgColor = theme.getBackgroundColor();
        int textColor = theme.getTextColor();
        // The padding equals the border width, so the text starts inside the stroke that the
        // BorderDrawable draws with that same width.
        int padding = StyleUtils.parsePixels(theme.getProperty("border-width"));

        editText.setPadding(padding, padding, padding, padding);
        editText.setGravity(theme.getGravity());
        editText.setTypeface(theme.getTypeface());
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.getTextSize());
        editText.setTextColor(textColor);
        editText.setCompoundDrawables(null, null, null, null);

        // The frame is scaled by the page before it sizes the background. The background is then
        // sized again in onLayout.
        Rect frame = element.getPage().scaledRectCopy(element.getFrame());
        BorderDrawable bd = new BorderDrawable(bgColor, padding, theme.getBorderColor());
        bd.setBounds(0, 0, frame.width(), frame.height());
        editText.setBackgroundDrawable(bd);

        String text = ((InputField) element).getInputText();
        if (!text.isEmpty()) {
            // The hint is shown at half of the text colour's alpha. For example, text 0xFF336699
            // gives a hint alpha of 127 with the same red, green and blue.
            editText.setHintTextColor(Color.argb(Color.alpha(textColor) / 2, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
        }

        TextShadow shadow = theme.getTextShadow();
        if ((shadow != null) && (shadow.color != 0)) {
            editText.setShadowLayer(shadow.blur, shadow.dx, shadow.dy, shadow.color);
        } else {
            editText.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
        }
    }

    @Override protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        editText.addTextChangedListener(this);
        // The view registers itself as the event source, which the shared resignTask reads back.
        EventBus.register("resignInputField", null, this, resignTask);
        refreshText();
    }

    @Override protected final void onDetachedFromWindow() {
        editText.removeTextChangedListener(this);
        EventBus.unregister("resignInputField", this);
        // A detached field gives up the keyboard-field slot if it still holds it.
        claimTouchHandler(false);

        super.onDetachedFromWindow();
    }

    @Override protected final void onPropertyChanged(PropertyChangeEvent event) {
        Element el = element;
        if (el == null)
            return;

        GuiEngine engine = el.getPage();
        if (engine == null)
            return;

        if (event.getPropertyName().equals("value")) {
            PageViewController animator = getPageController();
            if ((animator != null) && (editText != null)) {
                // While this field is the keyboard field, its value changes come from the user's
                // own typing. Rewriting the text then would reset what is being edited.
                if (engine.getKeyboardField(animator.isPortrait()) != el)
                    refreshText();
            }
        } else {
            super.onPropertyChanged(event);
        }
    }

    /**
     * Focuses the inner text editing component.
     */
    public final void focusEditText() {
        editText.requestFocus();
    }

    /**
     * Sets or releases this element as the engine's keyboard field for the current orientation. On
     * release, the slot is cleared only if this element still holds it, so another field's claim
     * is left alone.
     */
    private void claimTouchHandler(boolean claim) {
        if (element == null)
            return;

        GuiEngine engine = element.getPage();
        if (engine == null)
            return;

        PageViewController animator = getPageController();
        if (animator == null)
            return;

        boolean portrait = animator.isPortrait();
        if (claim) {
            engine.setKeyboardField((InputField) element, portrait);
        } else if (engine.getKeyboardField(portrait) == element) {
            engine.setKeyboardField(null, portrait);
        }
    }

    private void refreshText() {
        final EditTextView owner = this;
        String value = "";
        Element current = this.element;
        if (current != null) {
            value = current.getValue();
            if (value == null)
                value = "";
        }

        // setText fires onTextChanged, which commits the same value. ignoreChange keeps such
        // programmatic updates from claiming the keyboard field. Off the main thread, the update
        // is posted to the view's queue.
        if (isMainThread()) {
            owner.ignoreChange = true;
            try {
                owner.editText.setText(value);
            } catch (Exception e) {
                // Ignored
            }
            owner.ignoreChange = false;
        } else {
            final String text = value;
            post(new Runnable() {
                @Override public final void run() {
                    owner.ignoreChange = true;
                    try {
                        owner.editText.setText(text);
                    } catch (Exception e) {
                        // Ignored
                    }
                    owner.ignoreChange = false;
                }
            });
        }
    }

    @Override public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Every change is committed to the field, including programmatic ones. Only user edits, seen
     * while ignoreChange is false, make this field the keyboard field.
     */
    @Override public final void onTextChanged(CharSequence s, int start, int before, int count) {
        InputField field = (InputField) element;
        if (field == null)
            return;

        if (!ignoreChange)
            claimTouchHandler(true);

        field.commit(s.toString());
    }

    @Override public final void afterTextChanged(Editable s) {
    }

    @Override public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // The Done action triggers the field and gives up the keyboard-field slot. Returning false
        // leaves the default handling of the action in place.
        if ((actionId == EditorInfo.IME_ACTION_DONE) && (element != null)) {
            ((InputField) element).trigger();
            claimTouchHandler(false);
        }
        return false;
    }
}
