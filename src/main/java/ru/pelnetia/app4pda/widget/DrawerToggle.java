/*
 * Drives a three-stroke home icon and routes taps on the home button. The toggle keeps a logical
 * state, while the icon it owns keeps the pair of states it is drawn between plus a fraction;
 * setState, reset, syncState and the drawer slide callback all write that pair. In BURGER state
 * with animation enabled, the drawer's slide offset drives the fraction toward the arrow, and taps
 * open or close the drawer unless it is locked closed. In other states the slide is ignored and a
 * tap reports the current state to the listener.
 */
package ru.pelnetia.app4pda.widget;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.b.a.a_2.b_2;

/**
 * Home button of the main screen. Its material menu icon shows one of the states BURGER, ARROW,
 * X or CHECK. With BURGER the button opens and closes the drawer and the icon follows the drawer
 * to an arrow; in any other state a tap is handed to the ToggleListener.
 */
public class DrawerToggle implements DrawerLayout.DrawerListener {

    public interface ToggleListener {
        void onToggle(b_2 newState);
    }

    private final DrawerLayout drawerLayout;
    private final boolean animate;
    private final MenuIcon icon;
    private ToggleListener toggleListener;
    /**
     * Logical state; it can differ from what the icon is drawn as while an animation runs or the
     * drawer is part open.
     */
    private b_2 state = b_2.BURGER;
    private ValueAnimator animator;

    public DrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, boolean animate,
                        int drawerImage, int openDrawerContentDesc, int closeDrawerContentDesc) {
        this.drawerLayout = drawerLayout;
        this.animate = animate;

        ActionBar actionBar = activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
        Context context = actionBar != null ? actionBar.getThemedContext() : activity;
        // The primary text colour of the themed context tints the strokes; mid grey is the
        // fallback when the theme lacks that attribute.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        icon = new MenuIcon(a.getColor(0, 0xFF808080), context.getResources().getDisplayMetrics().density);
        a.recycle();

        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(icon);
            // The description is picked once, from the drawer's state at this moment; later
            // opening or closing does not change it in this class.
            actionBar.setHomeActionContentDescription(drawerLayout.isDrawerOpen(GravityCompat.START) ? closeDrawerContentDesc : openDrawerContentDesc);
        }
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle();
                }
            });
        }
    }

    public void setToggleListener(ToggleListener listener) {
        toggleListener = listener;
    }

    /**
     * Moves the icon to the state, animated over durationMs (0 switches at once).
     */
    public void setState(final b_2 newState, int durationMs) {
        if (animator != null) {
            animator.cancel();
        }
        // starts from the state the icon is nearest to
        final b_2 from = icon.fraction >= 0.5f ? icon.to : icon.from;
        state = newState;
        // A zero or negative duration draws the new state at once and starts no new animator.
        if (durationMs <= 0) {
            icon.set(newState, newState, 1f);
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMs);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value runs from 0 to 1 over the duration and is the share of the
                // way from the start state to the new one.
                icon.set(from, newState, (Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /**
     * Back to the drawer's own icon: BURGER, drawn as an arrow while the drawer is open.
     */
    public void reset() {
        if (animator != null) {
            animator.cancel();
        }
        state = b_2.BURGER;
        syncState();
    }

    public void syncState() {
        // An open drawer maps to fraction 1 (full arrow) and a closed one to 0 (burger), matching
        // where onDrawerSlide would leave the icon.
        if (state == b_2.BURGER && animate) {
            icon.set(b_2.BURGER, b_2.ARROW, drawerLayout.isDrawerOpen(GravityCompat.START) ? 1f : 0f);
        } else {
            icon.set(state, state, 1f);
        }
    }

    public void onConfigChanged(Configuration newConfig) {
        syncState();
    }

    public boolean onOptionsSelected(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home) {
            toggle();
            return true;
        }
        return false;
    }

    private void toggle() {
        if (state == b_2.BURGER) {
            // A drawer locked closed ignores the tap.
            if (drawerLayout.getDrawerLockMode(GravityCompat.START) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        } else if (toggleListener != null) {
            // The listener receives the current state, not a new one; what happens next is up to
            // it.
            toggleListener.onToggle(state);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // slideOffset runs from 0 when closed to 1 when open, so the burger turns into the arrow
        // as the drawer slides.
        if (state == b_2.BURGER && animate) {
            icon.set(b_2.BURGER, b_2.ARROW, slideOffset);
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /**
     * Three strokes on a 24 x 24 grid, moved from the lines of one state to those of another.
     */
    private static class MenuIcon extends Drawable {
        // x1, y1, x2, y2 of the three strokes, in the order of b_2: BURGER, ARROW, X, CHECK
        private static final float[][] LINES = {
                {4, 7, 20, 7, 4, 12, 20, 12, 4, 17, 20, 17},
                {4, 12, 11, 5, 4, 12, 20, 12, 4, 12, 11, 19},
                {6, 6, 18, 18, 12, 12, 12, 12, 6, 18, 18, 6},
                {5, 13, 9, 17, 9, 17, 9, 17, 9, 17, 19, 7}
        };
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int size;
        private b_2 from = b_2.BURGER;
        private b_2 to = b_2.BURGER;
        private float fraction = 1f;

        MenuIcon(int color, float density) {
            // 24 dp, the size of the grid, is the size the icon asks for.
            size = Math.round(24 * density);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setStrokeCap(Paint.Cap.SQUARE);
        }

        void set(b_2 from, b_2 to, float fraction) {
            this.from = from;
            this.to = to;
            this.fraction = fraction;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Grid units map to pixels by the shorter side, which keeps the strokes in proportion
            // in bounds that are not square.
            float scale = Math.min(bounds.width(), bounds.height()) / 24f;
            // Rows are picked by ordinal, so LINES must keep one row per state, in the enum's
            // order.
            float[] a = LINES[from.ordinal()];
            float[] b = LINES[to.ordinal()];
            float[] points = new float[a.length];
            for (int i = 0; i < a.length; i++) {
                // Each coordinate is blended, then scaled and offset: BURGER to ARROW at fraction
                // 0.5 on 48 px bounds at (0,0) puts the first stroke's y1 at (7 + 5 x 0.5) x 2 =
                // 19 px.
                points[i] = (a[i] + (b[i] - a[i]) * fraction) * scale + (i % 2 == 0 ? bounds.left : bounds.top);
            }
            // drawLines takes four values per stroke, so the twelve values draw three strokes.
            canvas.drawLines(points, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // The strokes cover only part of the bounds, so the drawable reports itself as
            // translucent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
