package com.velleno.materialcolorpicker;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.velleno.materialcolorpicker.views.ColorCircleView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple Dialog for choosing a color.
 */
public class ColorPickerDialog extends DialogFragment {

    /**
     * This is a fixed pool of cells built in onCreateView, so no palette may hold more colors than
     * there are cells.
     */
    private List<ColorCircleView> colorViews;
    /**
     * This maps each color to the palette resource it opens, where 0 means none. Because it is
     * keyed by color, a repeated color keeps only its last target.
     */
    private Map<Integer, Integer> colorTargets;
    private OnColorSelectedListener listener;

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    /** Dp to pixels */
    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    /**
     * Any failure returns 0, which the touch handler treats as a color with no sub-palette, so a
     * misspelt name makes that color directly selectable.
     */
    public static int readStaticInt(String name, Class<?> clazz) {
        try {
            Field field = clazz.getDeclaredField(name);
            // For a static field the object argument is ignored.
            return field.getInt(field);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Plays a circular reveal on the view once it is laid out.
     * Before Lollipop the dialog is dismissed instead.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void animateReveal(final View view, final int cx, final int cy) {

        // Below API 21 no reveal is played, and the dialog is dismissed if one exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (getDialog() != null) {
                getDialog().dismiss();
            }
            return;
        }

        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // The listener removes itself, so the reveal plays only on the first layout pass.
                int finalRadius = v.getWidth();

                // stop from listening further
                v.removeOnLayoutChangeListener(this);

                // create the custom reveal animation
                Animator animator = ViewAnimationUtils.createCircularReveal(v, cx, cy, 0, finalRadius);
                animator.setDuration(300); // 300ms

                // start the animation
                animator.start();
            }
        });
    }

    private LinkedHashMap<Integer, Integer> loadColorMap(int resource) {
        LinkedHashMap<Integer, Integer> colorTargets = new LinkedHashMap<Integer, Integer>();

        // Entries read "color|target", e.g. "#F44336|red". With a split limit of 2, a bare
        // "#F44336" has length 1 and gets target 0. An unparsable color makes parseColor throw.
        String[] splitColors = getResources().getStringArray(resource);
        int[] colors = new int[splitColors.length];
        // split the color|target value and add them to the temporary color map
        for (int i=0; i<splitColors.length; i++) {
            // 0: color, 1: target
            String[] splitColor = splitColors[i].split("\\|", 2);
            colors[i] = Color.parseColor(splitColor[0]);
            int target = 0;
            if (splitColor.length > 1) {
                target = readStaticInt(splitColor[1], ResourceIds.ColorIds.class);
            }
            colorTargets.put(colors[i], target);
        }
        return colorTargets;
    }

    /**
     * This relies on colorViews, so it can only run after onCreateView has built the cells.
     */
    public void showPalette(int colorPaletteResourceId) {
        colorTargets = loadColorMap(colorPaletteResourceId);
        setSwatchColors(new ArrayList<Integer>(colorTargets.keySet()));
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Set all the color options
     */
    public void setSwatchColors(List<Integer> colors) {
        // More colors than cells throws an IndexOutOfBoundsException. The cells left over are
        // hidden with GONE.
        int i = 0;
        for (int c: colors) {
            ColorCircleView colorCircleView = colorViews.get(i++);
            colorCircleView.setColor(c);
            colorCircleView.setVisibility(View.VISIBLE);
        }
        for (; i<colorViews.size(); i++) {
            colorViews.get(i).setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);

        d.setTitle("Select a color");

        // set the animation type of the dialog
        Window window = d.getWindow();
        View v = window.getDecorView();
        if (v != null) {
            animateReveal(v, 0, 0);
        }

        return d;
    }

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                ColorCircleView colorCircleView = (ColorCircleView) view;
                // Every visible cell's color is a key of the current map, so the unboxing finds a
                // value. A color missing from the map would throw a NullPointerException here.
                int target = colorTargets.get(colorCircleView.getColor());
                // a target of 0 means the color has no sub-palette to open
                if (target == 0) {
                    // The dialog is dismissed before the listener runs, so the listener sees it
                    // already closing.
                    dismiss();
                    if (listener != null) listener.onColorSelected(colorCircleView.getColor());
                } else {
                    showPalette(target);
                }
            }
            // The touch is not consumed, so later handlers on the view still receive it.
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 5 rows of 4 give 20 cells, which is the most a palette can show.
        int numRows = 5, numColumns = 4;

        LinearLayout root = (LinearLayout) inflater.inflate(ResourceIds.LayoutIds.color_palette, container, false);
        colorViews = new ArrayList<ColorCircleView>();
        // This placeholder is replaced by the ordered map from showPalette below.
        colorTargets = new HashMap<Integer, Integer>();

        int size = (int) dpToPx(48f);
        LinearLayout.LayoutParams cellParams =
                new LinearLayout.LayoutParams(size, size);
        // These margins are raw pixels, while the cell size is converted from dp.
        cellParams.setMargins(5, 5, 5, 5);
        LinearLayout.LayoutParams lineParams=
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        for (int i = 0; i < numRows; ++i) {
            LinearLayout line = new LinearLayout(getActivity());
            line.setLayoutParams(lineParams);
            line.setGravity(Gravity.CENTER_HORIZONTAL);
            line.setOrientation(LinearLayout.HORIZONTAL);

            for (int j = 0; j < numColumns; ++j) {
                ColorCircleView colorCircleView = new ColorCircleView(getActivity());
                colorCircleView.setLayoutParams(cellParams);
                colorCircleView.setOnTouchListener(touchListener);

                line.addView(colorCircleView);
                colorViews.add(colorCircleView);
            }

            root.addView(line);
        }

        showPalette(ResourceIds.ColorIds.primary_colors);

        return root;
    }
}
