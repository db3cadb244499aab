/*
 * Small working replacement of ColorPicker (com.flask.colorpicker), which is not served here:
 * the positive-button listener of the colour picker dialog.
 */
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {

    /**
     * @param d                 the dialog
     * @param lastSelectedColor the colour chosen in the picker (opaque ARGB)
     * @param allColors         every colour of the picker; here the one chosen colour
     */
    void onClick(DialogInterface d, int lastSelectedColor, Integer[] allColors);
}
