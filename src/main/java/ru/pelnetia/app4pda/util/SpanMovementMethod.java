/*
 * A TextView movement method that lets the user reach and activate ClickableSpans by touch, D-pad
 * and Enter, and sends URL links to a listener instead of their own click handling. A touch down
 * on a link selects its span and a touch up activates it. Arrow keys call moveCursor with UP or
 * DOWN to select the previous or next clickable span among the visible lines, and Enter or the
 * D-pad centre calls it with CLICK to activate the single span under the selection. In both paths
 * a URLSpan is passed to OnLinkClickListener with its URL, while other spans run their own
 * onClick; anything not handled falls back to ScrollingMovementMethod. A single static instance
 * serves every caller, and each getInstance call replaces its weakly held listener.
 */
package ru.pelnetia.app4pda.util;

import android.text.Layout;
import android.text.NoCopySpan;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.MovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class SpanMovementMethod extends ScrollingMovementMethod {
    // Actions for moveCursor
    private static final int CLICK = 1;
    private static final int UP = 2;
    private static final int DOWN = 3;

    /**
     * Zero-length marker placed at offset 0 when focus arrives backward; moveCursor reads it to
     * start from the end of the text.
     */
    private static Object focusMarker = new NoCopySpan.Concrete();
    private static SpanMovementMethod instance;

    /**
     * Held weakly, so the static instance does not keep the listener reachable; set to null once
     * its referent has been collected.
     */
    private WeakReference<OnLinkClickListener> listener;

    /**
     * The instance is shared, so the listener from the latest call applies to every TextView using
     * it.
     */
    public static MovementMethod getInstance(OnLinkClickListener listener) {
        if (instance == null) {
            instance = new SpanMovementMethod();
        }
        instance.listener = new WeakReference<>(listener);
        return instance;
    }

    private boolean moveCursor(int dir, TextView widget, Spannable buffer) {
        Layout layout = widget.getLayout();

        // The visible text area runs from scrollY to scrollY plus the view height minus vertical
        // padding; first and last are the character offsets of the lines in that area.
        int padding = widget.getTotalPaddingTop() +
                widget.getTotalPaddingBottom();
        int areaTop = widget.getScrollY();
        int areaBot = areaTop + widget.getHeight() - padding;

        int lineTop = layout.getLineForVertical(areaTop);
        int lineBot = layout.getLineForVertical(areaBot);

        int first = layout.getLineStart(lineTop);
        int last = layout.getLineEnd(lineBot);
        boolean handled = false;

        // Only spans overlapping the visible lines are candidates for UP and DOWN.
        ClickableSpan[] candidates = buffer.getSpans(first, last, ClickableSpan.class);

        int a = Selection.getSelectionStart(buffer);
        int b = Selection.getSelectionEnd(buffer);

        int selStart = Math.min(a, b);
        int selEnd = Math.max(a, b);

        // With no selection, a backward-focus marker puts the cursor at the end of the text, so UP
        // picks the last visible span.
        if (selStart < 0) {
            if (buffer.getSpanStart(focusMarker) >= 0) {
                selEnd = selStart = buffer.length();
            }
        }

        // A selection below the visible area is moved past the end: UP then picks the span with
        // the largest end, and because start equals end, DOWN picks the smallest start.
        if (selStart > last) {
            selEnd = selStart = Integer.MAX_VALUE;
        }
        // A selection above the visible area becomes -1. Example with spans at 10–15 and 30–40:
        // DOWN selects 10–15, and a second DOWN needs a start above 10, so it selects 30–40.
        if (selEnd < first) {
            selEnd = selStart = -1;
        }

        switch (dir) {
            case UP:
                int bestStart = -1;
                int bestEnd = -1;

                for (int i = 0; i < candidates.length; i++) {
                    int end = buffer.getSpanEnd(candidates[i]);

                    if (end < selEnd || selStart == selEnd) {
                        if (end > bestEnd) {
                            bestStart = buffer.getSpanStart(candidates[i]);
                            bestEnd = end;
                        }
                    }
                }

                if (bestStart >= 0) {
                    // The anchor is the span's end and the focus its start, so the selected range
                    // is the span taken backward.
                    Selection.setSelection(buffer, bestEnd, bestStart);
                    handled = true;
                }
                break;

            case DOWN:
                bestStart = Integer.MAX_VALUE;
                bestEnd = Integer.MAX_VALUE;

                for (int i = 0; i < candidates.length; i++) {
                    int start = buffer.getSpanStart(candidates[i]);

                    if (start > selStart || selStart == selEnd) {
                        if (start < bestStart) {
                            bestStart = start;
                            bestEnd = buffer.getSpanEnd(candidates[i]);
                        }
                    }
                }

                if (bestEnd < Integer.MAX_VALUE) {
                    Selection.setSelection(buffer, bestStart, bestEnd);
                    handled = true;
                }
                break;

            case CLICK:
                // An empty selection means no span has been chosen, so there is nothing to
                // activate.
                if (selStart == selEnd)
                    break;

                candidates = buffer.getSpans(selStart, selEnd, ClickableSpan.class);

                // Acts only when exactly one clickable span overlaps the selection; zero or
                // several do nothing.
                if (candidates.length == 1) {
                    if (candidates[0] instanceof URLSpan) {
                        if (this.listener != null) {
                            if (this.listener.get() != null) {
                                this.listener.get().onLinkClick(widget, ((URLSpan) candidates[0]).getURL());
                            } else {
                                this.listener = null;
                            }
                        }
                    } else {
                        candidates[0].onClick(widget);
                    }
                }
                break;
        }

        return handled;
    }

    public boolean canSelectArbitrarily() {
        return true;
    }

    protected boolean down(TextView widget, Spannable buffer) {
        // down and right go to the next span, and up and left go to the previous one; when none is
        // found the view scrolls as usual.
        if (moveCursor(DOWN, widget, buffer))
            return true;

        return super.down(widget, buffer);
    }

    protected boolean handleMovementKey(TextView widget, Spannable buffer,
                                        int keyCode, int movementMetaState, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Only the first press without modifiers activates a link; repeats and key
                // releases go to the superclass.
                if (KeyEvent.metaStateHasNoModifiers(movementMetaState)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN &&
                            event.getRepeatCount() == 0 && moveCursor(CLICK, widget, buffer)) {
                        return true;
                    }
                }
                break;
        }

        return super.handleMovementKey(widget, buffer, keyCode, movementMetaState, event);
    }

    /**
     * Clears any selection and backward-focus marker left on the text when it is attached.
     */
    public void initialize(TextView widget, Spannable text) {
        Selection.removeSelection(text);
        text.removeSpan(focusMarker);
    }

    protected boolean left(TextView widget, Spannable buffer) {
        if (moveCursor(UP, widget, buffer)) {
            return true;
        }

        return super.left(widget, buffer);
    }

    public void onTakeFocus(TextView view, Spannable text, int dir) {
        Selection.removeSelection(text);

        // Backward focus sets the marker so navigation starts from the end; any other direction
        // removes it.
        if ((dir & View.FOCUS_BACKWARD) != 0) {
            text.setSpan(focusMarker, 0, 0, Spannable.SPAN_POINT_POINT);
        } else {
            text.removeSpan(focusMarker);
        }
    }

    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts the touch point to layout coordinates by removing padding and adding the
            // scroll offset.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-length query returns every span covering the offset; when spans are nested,
            // only the first is acted on.
            ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);

            if (links.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    if (links[0] instanceof URLSpan) {
                        if (listener != null) {
                            if (listener.get() != null) {
                                listener.get().onLinkClick(widget, ((URLSpan) links[0]).getURL());
                            } else {
                                listener = null;
                            }
                        }
                    } else {
                        links[0].onClick(widget);
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(links[0]),
                            buffer.getSpanEnd(links[0]));
                }
                // Both events on a link are consumed, so the scrolling superclass never sees them.
                return true;
            } else {
                // A touch away from any link clears the selection before normal scrolling handles
                // the event.
                Selection.removeSelection(buffer);
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    protected boolean right(TextView widget, Spannable buffer) {
        if (moveCursor(DOWN, widget, buffer)) {
            return true;
        }

        return super.right(widget, buffer);
    }

    protected boolean up(TextView widget, Spannable buffer) {
        if (moveCursor(UP, widget, buffer)) {
            return true;
        }

        return super.up(widget, buffer);
    }

    public interface OnLinkClickListener {
        void onLinkClick(TextView view, String url);
    }
}
