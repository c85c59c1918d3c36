/*
 * Second report page: the user writes the description by typing or through the platform speech
 * recognizer, picks the event date and time, enters a signed decimal value and, when the report
 * has no group id, chooses among their owned groups. Every widget writes directly into the shared
 * report from getReport(), so the report object holds the state and the views only mirror it.
 * onCreateView binds the views and wires the listeners, then calls updateUIStatus. updateUIStatus
 * refreshes the header colour, the arrow and the date-time label from the report whenever the
 * fragment is attached.
 */
package ar.com.lorvedex.cdirecto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import ar.com.lorvedex.cdirecto.classes.Group;
import ar.com.lorvedex.cdirecto.classes.ReportFragment;
import ar.com.lorvedex.cdirecto.libs.DatabaseHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * The view fields are bound only in onCreateView; the listeners, onActivityResult and
 * updateUIStatus read them afterwards.
 */
public class ReportActivityPage2 extends ReportFragment {
    private TextView tvReportDescription;
    private ImageView rtArrow;
    private TextView tvDateTime;
    private EditText etReportDescription;
    private EditText etValue;
    /**
     * Kept as fields so each click can attach the same listeners to a newly built date-time
     * dialog.
     */
    private TimePicker.OnTimeChangedListener onTimechangedListener;
    private DatePicker.OnDateChangedListener onDatechangedListener;
    /**
     * onActivityResult checks this code to tell the speech result apart from other results
     * delivered to the fragment.
     */
    private static final int SPEECH_REQUEST_CODE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.reportactivitypage2_themed, container, false);
        tvReportDescription = (TextView) rootView.findViewById(R.id.tvReportDescription);
        rtArrow = (ImageView) rootView.findViewById(R.id.rtArrow);
        etReportDescription = (EditText) rootView.findViewById(R.id.etReportDescription);
        ImageButton btnSpeech = (ImageButton) rootView.findViewById(R.id.btnSpeech);
        btnSpeech.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                displaySpeechRecognizer();
            }
        });
        tvDateTime = (TextView) rootView.findViewById(R.id.tvDateTime);
        onTimechangedListener = new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    // Stores the time as zero-padded hours and minutes, so 9 and 5 give "09:05",
                    // then shows the combined date-time the report builds.
                    getReport().setTime(String.format("%02d:%02d", hourOfDay, minute));
                    tvDateTime.setText(getReport().getEvent_datetime());
                }
            };

        onDatechangedListener = new DatePicker.OnDateChangedListener(){
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker reports a zero-based month, so one is added: January is "2016/01/15";
                // "%1d" pads nothing and only sets a minimum width of one.
                getReport().setDate(String.format("%1d/%02d/%02d", year, month + 1, dayOfMonth));
                tvDateTime.setText(getReport().getEvent_datetime());
            }
        };
        ImageButton btnPickDateTime = (ImageButton) rootView.findViewById(R.id.btnPickDateTime);
        btnPickDateTime.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // A new dialog is built on each click, and the pickers are found in that
                        // dialog rather than in rootView, which is why the lookups come after
                        // setContentView.
                        final Dialog dialog = new Dialog(getActivity());
                        dialog.setContentView(R.layout.datetime_dialog);
                        dialog.setTitle(getString(R.string.pick_date_time_title));
                        dialog.show();
                        TimePicker tp = (TimePicker) dialog.findViewById(R.id.tpReportEventTime);
                        tp.setOnTimeChangedListener(onTimechangedListener);
                        DatePicker dp = (DatePicker) dialog.findViewById(R.id.dpReportEventDate);
                        // Limits the picker to the current moment, so no future date can be
                        // chosen.
                        dp.setMaxDate(new Date().getTime());
                        // init keeps the picker's current date and only registers the listener;
                        // without this call, date changes would never reach the report.
                        dp.init(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), onDatechangedListener);

                    }
                });

        etValue = (EditText) rootView.findViewById(R.id.etValue);
        // Accepts digits with a leading sign and a decimal point, for example "-12.5".
        etValue.setKeyListener(DigitsKeyListener.getInstance(true, true));
        etValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //validate value
                if (etValue.getText().length()>0) {
                    // Text that the keys allow but Double cannot parse, such as a lone "-" or ".",
                    // throws here; the exception is printed and the report keeps its previous
                    // value.
                    try {
                        getReport().setValue(Double.parseDouble(etValue.getText().toString()));
                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                }
                else {
                    // Clearing the field resets the value to zero instead of leaving the last
                    // number in place.
                    getReport().setValue(0.0);
                }
            }
        });


        final ImageButton btnManageGroups = (ImageButton) rootView.findViewById(R.id.btnManageGroups);
        // Group management is offered only when the report's group id is -1, and the label takes
        // the same visibility as the button.
        btnManageGroups.setVisibility(getReport().getIdGroup()==-1? View.VISIBLE:View.GONE);
        rootView.findViewById(R.id.btnManageGroupsLabel).setVisibility(btnManageGroups.getVisibility());
        btnManageGroups.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {

                        // Holds list positions, not group ids, in the order they were checked,
                        // starting with the groups already stored in the report.
                        final ArrayList selectedItemsIndexList;
                        selectedItemsIndexList = new ArrayList();

                        DatabaseHandler db = new DatabaseHandler(getActivity());
                        final Group[] groupsArray = db.getMyOwnedGroupsList();
                        String[] groupsList = new String[groupsArray.length];
                        boolean[] isSelectedArray = new boolean[groupsArray.length];
                        for (int i=0; i < groupsArray.length;i++) {
                            groupsList[i] = groupsArray[i].getName();
                            // A group counts as preselected when its id, turned into a string,
                            // appears in the report's groups array.
                            isSelectedArray[i] = Arrays.asList(getReport().getGroupsArray()).contains(String.valueOf(groupsArray[i].getIdGroup()));
                            if(isSelectedArray[i])
                                selectedItemsIndexList.add(i);
                        }

                        final Vector<Group> selectedGroupsVector = new Vector<>();
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                                .setTitle("Seleccione grupos")
                                .setMultiChoiceItems(groupsList, isSelectedArray,
                                        new DialogInterface.OnMultiChoiceClickListener(){
                                            @Override
                                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                                if (isChecked) {
                                                    selectedItemsIndexList.add(which );
                                                } else if (selectedItemsIndexList.contains(which)) {
                                                    // The value is boxed so that remove(Object) drops
                                                    // that position value; remove(int) would instead
                                                    // drop whatever sits at that index.
                                                    selectedItemsIndexList.remove(Integer.valueOf(which));
                                                }
                                            }
                                        } )
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // For example, with owned groups of ids 10, 20 and 30,
                                        // where the report already holds 30 and the user then
                                        // checks the first group, the list is [2, 0] and the
                                        // report receives "30,10".
                                        String[] selectedGroupsArray = new String[selectedItemsIndexList.size()];
                                        for (int i = 0; i < selectedItemsIndexList.size(); i++) {
                                            selectedGroupsVector.addElement(groupsArray[Integer.valueOf(selectedItemsIndexList.get(i).toString())]);
                                            selectedGroupsArray[i] = String.valueOf(groupsArray[Integer.valueOf(selectedItemsIndexList.get(i).toString())].getIdGroup());
                                        }
                                        // Replaces the report's groups with the comma-joined ids;
                                        // if nothing is selected, the result is an empty string.
                                        getReport().setGroupsArray(TextUtils.join(",", selectedGroupsArray));
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });

                        dialog.show();

                    }
                });

        // Fills the labels from the report once the views exist.
        updateUIStatus();
        return rootView;
    }

    private void displaySpeechRecognizer() {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

            // Given an hint to the recognizer about what the user is going to say
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

            // The result comes back through onActivityResult with this request code.
            startActivityForResult(intent, SPEECH_REQUEST_CODE);
        }
        catch (Exception x){
            // Starting the intent throws when no activity can handle speech recognition; in that
            // case the user sees an alert.
            x.printStackTrace();
            DatabaseHandler.showAlert(getString(R.string.error_use_mic), getActivity());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == Activity.RESULT_OK)
        {

            ArrayList<String> speech = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Takes the first candidate, which the recognizer ranks as the most likely.
            String spokenText = speech.get(0);
            // Dictation is added on a new line, so "Broken light" followed by spoken "corner"
            // becomes "Broken light\ncorner".
            if (this.etReportDescription.getText().length()>0)
                spokenText = this.etReportDescription.getText() + "\n" + spokenText;

            etReportDescription.setText(spokenText);
        }
        // Every result is passed up, including ones this page ignores.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void updateUIStatus() {
        // Skips the refresh while the fragment is not attached, since the view fields may not be
        // bound yet.
        if (isAdded()) {
            if (getReport().getColor()!=null)
                tvReportDescription.setBackgroundColor(Color.parseColor(getReport().getColor()));

            // The arrow shows only when the report's parent id is -1.
            rtArrow.setVisibility(getReport().getIdParent() != -1 ? View.GONE : View.VISIBLE);
            // Joins the date and time with a space, reading them separately instead of through
            // getEvent_datetime as the picker listeners do.
            tvDateTime.setText(getReport().getDate()+" "+ getReport().getTime());
        }
    }




    public void showCase() {
    }
}
