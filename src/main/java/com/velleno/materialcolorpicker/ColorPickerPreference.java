/*
 * Stores one colour as an int preference and edits it through a picker dialog. setDefaultValue or
 * the XML default gives the fallback colour, and onBindView paints the swatch from the stored
 * value. A click shows the dialog, whose choice comes back through onColorSelected to be saved and
 * redrawn.
 */
package com.velleno.materialcolorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;

/**
 * An int colour preference. A click opens ColorPickerDialog through the fragment manager set with
 * a(), the chosen colour is stored and shown in the row's colour swatch.
 */
public class ColorPickerPreference extends Preference implements ColorPickerDialog.OnColorSelectedListener {
    private FragmentManager fragmentManager;
    /**
     * Fallback shown while nothing is stored; it stays 0, fully transparent, until a default is
     * given.
     */
    private int defaultColor;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The widget layout holds the swatch view that onBindView colours.
        setWidgetLayoutResource(ResourceIds.LayoutIds.color_preference);
    }

    /**
     * Sets the fragment manager the picker dialog is shown with; without one a click does nothing.
     */
    public void a(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);
        if (defaultValue instanceof Integer) {
            defaultColor = (Integer) defaultValue;
            // Redraws the row so the swatch shows the new default while nothing is stored yet.
            notifyChanged();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the XML default as a colour, so colour literals and colour resources both work; 0
        // if none can be read.
        return a.getColor(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When a stored value exists nothing happens here, since onBindView reads it directly;
        // otherwise the default is both kept and saved.
        if (!restorePersistedValue && defaultValue instanceof Integer) {
            defaultColor = (Integer) defaultValue;
            persistInt(defaultColor);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View colorView = view.findViewById(ResourceIds.ViewIds.color_view);
        if (colorView != null) {
            // The stored colour wins; defaultColor only fills in when nothing has been saved.
            colorView.setBackgroundColor(getPersistedInt(defaultColor));
        }
    }

    @Override
    protected void onClick() {
        if (fragmentManager != null) {
            ColorPickerDialog dialog = new ColorPickerDialog();
            dialog.setOnColorSelectedListener(this);
            // The preference key serves as the dialog's fragment tag.
            dialog.show(fragmentManager, getKey());
        }
    }

    @Override
    public void onColorSelected(int color) {
        // A change listener that returns false rejects the colour, and nothing is saved or
        // redrawn.
        if (callChangeListener(color)) {
            persistInt(color);
            notifyChanged();
        }
    }
}
