/*
 * Third report page: a set of type buttons, each tied by its array index to a report type id.
 * Tapping a button records the type, its label and its colour in the shared report and notifies
 * the host through updateReportData. Index 7 is the custom type: it opens a colour picker and then
 * a dialog for a free label of 5 to 20 characters. updateUIStatus repaints the highlighted button,
 * the custom swatch and the header colour from the report.
 */
package ar.com.lorvedex.cdirecto;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ar.com.lorvedex.cdirecto.classes.Report;
import ar.com.lorvedex.cdirecto.classes.ReportFragment;
import ar.com.lorvedex.cdirecto.libs.DatabaseHandler;

import com.android.colorpicker.ColorPickerDialog;
import com.android.colorpicker.ColorPickerSwatch;

public class ReportActivityPage3 extends ReportFragment {


    private TextView tvReportType;
    private View btnCustomColor;
    /**
     * Sized to the number of report types; onCreateView fills indices 0 to 8, and the loops in
     * fireToggle and updateUIStatus visit every slot.
     */
    TextView[] buttons = new TextView[Report.report_types.length];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.reportactivitypage3_themed, container, false);
        tvReportType = (TextView) rootView.findViewById(R.id.tvReportType);
        btnCustomColor = rootView.findViewById(R.id.btnCustomColor);

        // The array index is the type id passed to fireToggle and, for preset types, also the
        // position in report_types_colors, so the order of these blocks is free but each index is
        // not.
        buttons[6] = (TextView) rootView.findViewById(R.id.btnInventory);
        buttons[6].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireToggle(6);
            }
        });

        buttons[2] = (TextView) rootView.findViewById(R.id.btnWorks);
        buttons[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireToggle(2);
            }
        });

        buttons[0] = (TextView) rootView.findViewById(R.id.btnControl);
        buttons[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireToggle(0);
            }
        });

        buttons[4] = (TextView) rootView.findViewById(R.id.btnSocialNet);
        buttons[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireToggle(4);
            }
        });

        buttons[3] = (TextView) rootView.findViewById(R.id.btnHealth);
        buttons[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireToggle(3);
            }
        });

        buttons[5] = (TextView) rootView.findViewById(R.id.btnSurvey);
        buttons[5].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireToggle(5);
            }
        });

        buttons[1] = (TextView) rootView.findViewById(R.id.btnComplaint);
        buttons[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireToggle(1);
            }
        });

        buttons[8] = (TextView) rootView.findViewById(R.id.btnCDARC2016);
        buttons[8].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireToggle(8);
            }
        });

        buttons[7] = (TextView) rootView.findViewById(R.id.btnCustom);
        buttons[7].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireToggle(7);
            }
        });

        // Applies the report's current type to the newly bound buttons.
        updateUIStatus();
        return rootView;
    }
    private void fireToggle(final int btnIndex) {
        // The type id is stored before either branch runs, so it changes even if the custom
        // dialogs are later cancelled.
        getReport().setIdType(btnIndex);
        if (btnIndex==7) {
            // Highlights the custom button immediately, because the picker opens before any other
            // refresh.
            for (int i = 0; i < buttons.length; i++)
                buttons[i].setTextColor(i == getReport().getIdType() ? Color.WHITE:Color.BLACK);

            ColorPickerDialog colorPickerDialog = new ColorPickerDialog();
            int[] colors = getContext().getResources().getIntArray(R.array.report_types_alter_colors);
            // Passes 0 as the selected colour, four columns, and a size equal to the number of
            // colours in report_types_alter_colors.
            colorPickerDialog.initialize(
                    R.string.color_picker_title, colors, 0, 4, colors.length);

            String tag = "picker_tag";
            colorPickerDialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
                @Override
                public void onColorSelected(int color) {
                    final EditText customTitle = new EditText(getContext());
                    customTitle.setHint("Texto personalizado");
                    new AlertDialog.Builder(getContext())
                            .setTitle("Texto personalizado")
                            .setMessage("Ingrese el tipo de reporte")
                            .setView(customTitle)
                            .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Only labels of 5 to 20 characters are accepted; a
                                    // 4-character label brings up the alert instead.
                                    if (customTitle.getText().toString().length() >= 5 && customTitle.getText().toString().length() <= 20) {
                                        getReport().setType(customTitle.getText().toString());
                                        buttons[7].setText(getReport().getType());
                                    } else {
                                        DatabaseHandler.showAlert(getString(R.string.invalid_type_name), getContext(), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Dismissing the alert restarts the whole custom
                                                // flow: the colour picker first, then the label
                                                // dialog.
                                                fireToggle(btnIndex);
                                            }
                                        });
                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Cancel keeps the custom type id but restores the default
                                    // custom label on both the button and the report.
                                    buttons[7].setText(getString(R.string.report_type_custom));
                                    getReport().setType(getString(R.string.report_type_custom));

                                }
                            }).show();

                    // show() does not block, so the colour is stored and the host notified right
                    // away, before the label dialog is answered.
                    btnCustomColor.setBackgroundColor(color);
                    getReport().setColor(color);
                    getReportInterface().updateReportData();
                }

            });
            colorPickerDialog.show(getActivity().getFragmentManager(), tag);
        }
        else {
            // Preset types take their label from the button text and their colour from
            // report_types_colors at the same index.
            getReport().setType(buttons[getReport().getIdType()].getText().toString());
            getReport().setColor(getResources().getIntArray(R.array.report_types_colors)[getReport().getIdType()]);
            getReportInterface().updateReportData();
        }


    }

    @Override
    public void updateUIStatus() {
        if (isAdded()) {
            // The selected type's button is white and all the others are black.
            for (int i = 0; i < buttons.length; i++)
                buttons[i].setTextColor(i == getReport().getIdType() ? Color.WHITE : Color.BLACK);

            // Only the custom type shows its stored colour in the swatch and its stored label on
            // its button.
            if (getReport().getIdType() == 7) {
                btnCustomColor.setBackgroundColor(Color.parseColor(getReport().getColor()));
                buttons[7].setText(getReport().getType());
            }
            // The header takes the report colour whenever one is set.
            if (getReport().getColor() != null)
                tvReportType.setBackgroundColor(Color.parseColor(getReport().getColor()));
        }
    }

    public void showCase() {

    }
}
