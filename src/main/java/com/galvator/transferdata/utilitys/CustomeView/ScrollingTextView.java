/*
 * Keeps a single-line marquee scrolling by making focus loss invisible to the base text view.
 * Focus gains still reach the base class, but losses of view or window focus are dropped, and the
 * focus query always answers yes.
 */
package com.galvator.transferdata.utilitys.CustomeView;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A single-line TextView whose text keeps scrolling sideways (marquee). A marquee only runs while
 * the view is focused, so the view reports itself as always focused and ignores focus and window
 * focus losses. The layout sets singleLine and ellipsize="marquee".
 */
public class ScrollingTextView extends AppCompatTextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only gains reach the base class, so it never receives focused == false and nothing there
        // reacts to the loss.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // The same filter for the window, so switching to a dialog or another window does not pass
        // a loss of window focus to the base class.
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }

    @Override
    public boolean isFocused() {
        // Answers true whatever the real focus state is, even before the view has been focused
        // once and while another view holds the focus.
        return true;
    }
}
