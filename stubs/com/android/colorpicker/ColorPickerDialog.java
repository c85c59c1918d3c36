// Stand-in for the Android colour-picker library's ColorPickerDialog: a framework DialogFragment
// showing the given colours as swatches in rows of the given number of columns; a tap on one
// reports its colour to the listener and closes the dialog.
package com.android.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.LinearLayout;

/**
 * Colours, selected colour, column count and title go into the arguments Bundle in initialize and
 * are read back in onCreateDialog, so initialize must run before the dialog is shown; with no
 * arguments it builds an empty grid of swatches with four columns and no title.
 */
public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {
    private static final String KEY_TITLE_ID = "title_id";
    private static final String KEY_COLORS = "colors";
    private static final String KEY_SELECTED_COLOR = "selected_color";
    private static final String KEY_COLUMNS = "columns";

    private ColorPickerSwatch.OnColorSelectedListener listener;

    public ColorPickerDialog() {
    }

    /** size (the swatch size in the original library) is accepted and not used. */
    public void initialize(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE_ID, titleResId);
        args.putIntArray(KEY_COLORS, colors);
        args.putInt(KEY_SELECTED_COLOR, selectedColor);
        args.putInt(KEY_COLUMNS, columns);
        setArguments(args);
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        int[] colors = args.getIntArray(KEY_COLORS) != null ? args.getIntArray(KEY_COLORS) : new int[0];
        int columns = Math.max(1, args.getInt(KEY_COLUMNS, 4));
        int selected = args.getInt(KEY_SELECTED_COLOR);
        float density = getResources().getDisplayMetrics().density;
        int side = (int) (48 * density);
        int margin = (int) (4 * density);

        LinearLayout grid = new LinearLayout(getActivity());
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(margin * 4, margin * 4, margin * 4, margin * 4);
        LinearLayout row = null;
        for (int i = 0; i < colors.length; i++) {
            if (i % columns == 0) {
                row = new LinearLayout(getActivity());
                grid.addView(row);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side, side);
            params.setMargins(margin, margin, margin, margin);
            row.addView(new ColorPickerSwatch(getActivity(), colors[i], colors[i] == selected, this), params);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(grid);
        if (args.getInt(KEY_TITLE_ID) != 0) {
            builder.setTitle(args.getInt(KEY_TITLE_ID));
        }
        return builder.create();
    }

    @Override
    public void onColorSelected(int color) {
        if (listener != null) {
            listener.onColorSelected(color);
        }
        dismiss();
    }
}
