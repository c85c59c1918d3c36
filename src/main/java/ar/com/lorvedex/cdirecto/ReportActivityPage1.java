/*
 * Runs the first page of a report editor. It copies each control's input into the shared report
 * object from getReport(), and updateUIStatus redraws the page from that object after every
 * change. Picture, gallery and map choices are launched with startActivityForResult and come back
 * through onActivityResult, which writes the results into the report before redrawing. Recording
 * and playback keep their MediaRecorder and MediaPlayer in fields, so a second button press or a
 * dialog button can stop them. Recording needs both permission checks to pass first, and a
 * one-time chain of tips starts once the host activity exists.
 */
package ar.com.lorvedex.cdirecto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lorvedex.cdirecto.classes.FileUtils;
import ar.com.lorvedex.cdirecto.classes.Location;
import ar.com.lorvedex.cdirecto.classes.MyLocationsSpinAdapter;
import ar.com.lorvedex.cdirecto.classes.ReportFragment;
import ar.com.lorvedex.cdirecto.libs.DatabaseHandler;
import ar.com.lorvedex.cdirecto.libs.ShowcaseTipsListener;
import ar.com.lorvedex.cdirecto.libs.UserFunctions;

import com.google.android.maps.GeoPoint;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Fragment page for the picture, audio, address, saved location and flag fields of the report. The
 * chosen values live in the report, and this class re-reads them in updateUIStatus; its own fields
 * hold view references, media objects and temporary file names.
 */
public class ReportActivityPage1 extends ReportFragment {
    /**
     * Downscaled picture from decodeFile, kept unrotated so that updateUIStatus can build a
     * freshly rotated copy from it on each redraw.
     */
    private Bitmap bitmap = null;
    /**
     * Non-null exactly while a recording is running; the capture button uses this to decide
     * between start and stop, and stopRecording sets it back to null.
     */
    private MediaRecorder mediaRecorder = null;
    /**
     * Output path of the take in progress; stopRecording copies it into the report only when the
     * take lasted at least two seconds.
     */
    private String audioFileName = null;
    /**
     * Path of the empty file created for the camera to write into.
     */
    private String pictureFileName = null;
    private ImageButton btnCaptureAudio;
    private ImageButton btnListenAudio;
    private TextView tvReportMainData;
    private ImageView ivReport;
    private ImageView ivArrowrt;
    private EditText etMyLocation;
    private AutoCompleteTextView etAddress;
    private Spinner spnMyLocationsList;
    private CheckBox chkHdPicture;
    private CheckBox chkPublic;
    private CheckBox chkSavePOI;
    private CheckBox chkSaveGPSLocation;
    /**
     * System.nanoTime() taken just before the recorder starts, used by stopRecording to measure
     * the length of the take.
     */
    long startTime;
    /**
     * Non-cancelable progress dialog shared by recording and playback; its single button is the
     * only control offered to end either one.
     */
    ProgressDialog mediaDialog;
    /**
     * Gallery URI from the last pick, resolved to a file path in onActivityResult.
     */
    private Uri imageCaptureUri;
    private MyLocationsSpinAdapter myLocationsSpinAdapter;
    /**
     * Request codes that onActivityResult switches on; each must stay distinct.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 2;
    private static final int TURN_GPS_ON = 3;
    private static final int OPEN_MAP_ACTIVITY = 4;
    /**
     * Id of the saved location picked in the spinner, -1 when none applies; while it is not -1,
     * updateUIStatus locks the address field and hides the save checkbox, and the map screen
     * receives it.
     */
    private long idMyLocation = -1;
    ImageButton btnShowMap;
    private TextView tvGPSLocation;
    private LinearLayout lblGPSLocation;
    /**
     * Player for the recorded audio; it is non-null only during playback and is released and
     * cleared by stopPlayer.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Guards showCase so that its chain of tips starts at most once per fragment instance.
     */
    private boolean showCased = false;
    /**
     * Used by the permission request. checkAudioPermissions returns false right after asking,
     * so recording starts only on a later press, once both permissions are granted.
     */
    private static final int RECORD_REQUEST_CODE = 101;

    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
        }
    };

    // Definition of the listener of MediaRecorder
    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the page, caches every widget, attaches listeners that write straight into the
     * report, fills the saved-locations spinner from the database, shows any picture already in
     * the report, and renders once through updateUIStatus. All widgets must be cached before the
     * first updateUIStatus call, because it reads every one of them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        final View rootView = inflater.inflate(
                R.layout.reportactivitypage1_themed, container, false);
        tvReportMainData = (TextView) rootView.findViewById(R.id.tvReportMainData);
        tvGPSLocation = (TextView) rootView.findViewById(R.id.tvGPSLocation);
        lblGPSLocation = (LinearLayout) rootView.findViewById(R.id.lblGPSLocation);
        ivArrowrt = (ImageView) rootView.findViewById(R.id.ivArrowrt);
        ivReport = (ImageView) rootView.findViewById(R.id.ivReport);
        // A tap on the picture rotates it in the report and redraws; any exception from the
        // rotation or the redraw is swallowed, so a tap never ends the page.
        ivReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    getReport().rotatePicture();
                    updateUIStatus();
                } catch (Exception e) {

                }
            }
        });
        btnCaptureAudio = (ImageButton) rootView.findViewById(R.id.btnAudioCapture);
        btnListenAudio = (ImageButton) rootView.findViewById(R.id.btnListenAudio);
        btnListenAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback starts only when the report has an audio path. Each press builds a new
                // MediaPlayer, which stopPlayer releases on completion, on the dialog button, or
                // after an I/O failure.
                if (getReport().getAudioPath() != null) {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            stopPlayer();
                        }
                    });
                    try {
                        // prepare() is synchronous, so start() can follow directly; an unreadable
                        // file shows up as the IOException below.
                        mediaPlayer.setDataSource(getReport().getAudioPath());
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                        // Non-cancelable, so back or an outside tap cannot hide it while the audio
                        // keeps playing.
                        mediaDialog = new ProgressDialog(getContext());
                        mediaDialog.setMessage(getString(R.string.message_playing_audio));
                        mediaDialog.setCancelable(false);
                        mediaDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getString(R.string.finish_play), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // stopPlayer also dismisses the dialog if it is still showing, so
                                // dismissing here first causes no double dismissal.
                                mediaDialog.dismiss();
                                stopPlayer();
                            }
                        });
                        mediaDialog.show();
                    } catch (IOException e) {
                        Toast.makeText(getContext(), getString(R.string.error_playing_audio), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                        stopPlayer();
                    }
                }
            }
        });
        chkSaveGPSLocation = (CheckBox) rootView.findViewById(R.id.chkSaveGPSLocation);
        // When the account makes GPS mandatory, the box is forced on and disabled so it cannot be
        // cleared; otherwise it starts unticked and is user-controlled.
        chkSaveGPSLocation.setChecked(UserFunctions.accountFeatures.isGPSMandatory());
        chkSaveGPSLocation.setEnabled(!UserFunctions.accountFeatures.isGPSMandatory());
        chkSaveGPSLocation.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The flag goes into the report first, because the redraw decides whether to show
                // the coordinates label from the checkbox state.
                getReport().setSaveGPSLocation(chkSaveGPSLocation.isChecked());
                updateUIStatus();
            }
        });
        chkHdPicture = (CheckBox) rootView.findViewById(R.id.chkHdPicture);
        chkHdPicture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // HD is accepted only when the account allows it; otherwise the tick is undone and
                // an alert explains why, leaving the report unchanged.
                if (UserFunctions.accountFeatures.isHdAllowed()) {
                    getReport().setHdPicture(chkHdPicture.isChecked());
                } else {
                    chkHdPicture.setChecked(false);
                    DatabaseHandler.showAlert(getString(R.string.error_cannot_upload_hdpictures), getActivity());
                }
            }
        });
        chkPublic = (CheckBox) rootView.findViewById(R.id.chkPublic);
        chkPublic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The public flag is mirrored into the report on each click; updateUIStatus later
                // re-ticks the box from the report.
                getReport().setPublic(chkPublic.isChecked());
            }
        });

        /**
         * Save Report
         */
        ImageButton btnSaveReport = (ImageButton) rootView.findViewById(R.id.btnSaveReport);
        btnSaveReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving and closing are handed to getReportInterface(); this page contributes
                // only the values its listeners have already written into the report.
                getReportInterface().saveAndFinishReport();
            }
        });

        spnMyLocationsList = (Spinner) rootView.findViewById(R.id.spnMyLocationsList);
        /* ****************************************************************************************
        Audio Capture
         **************************************************************************************** */
        btnCaptureAudio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Does nothing until both microphone and storage permissions are granted; any
                // missing one is requested here, and the user must press again afterwards.
                if (checkAudioPermissions()) {
                    // A running recorder means this press is the stop action.
                    if (mediaRecorder != null) {
                        stopRecording();
                    } else if (getReport().getAudioPath() != null) {
                        DialogInterface.OnClickListener backClickListener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        audioFileName = getReport().getAudioPath();
                                        startRecording();
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(R.string.overwrite_audio_question).setPositiveButton(R.string.yes, backClickListener).setNegativeButton(R.string.no, backClickListener).show();
                    } else {
                        // A first recording gets a fresh file name from FileUtils.
                        audioFileName = FileUtils.getAudioFilename();
                        startRecording();
                    }
                }
            }
        });

        etAddress = (AutoCompleteTextView) rootView.findViewById(R.id.etAddress);
        etAddress.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Every edit is mirrored into the report at once. Because updateUIStatus calls
                // setText on this field with the report's address, each redraw also fires this
                // watcher with the same text.
                getReport().setAddress(etAddress.getText().toString());
            }

            public void beforeTextChanged(CharSequence value, int start,
                                          int before, int count) {
            }

            public void onTextChanged(CharSequence value, int start, int before,
                                      int count) {
            }
        });

        /* ****************************************************************************************
        Picture Pick Dialog
         **************************************************************************************** */
        // Create a container for the items
        String[] items = new String[]{getString(R.string.from_camera),
                getString(R.string.from_internal_storage)};

        // Item 0 is the camera and item 1 the gallery; the click handler below depends on this
        // order.
        ArrayAdapter<String> adPictureSelection = new ArrayAdapter<String>(
                getActivity(), android.R.layout.select_dialog_item, items);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.select_picture);
        builder.setAdapter(adPictureSelection,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The camera writes to EXTRA_OUTPUT and returns no path, so an empty file
                        // is created first and its path kept in pictureFileName before launch.
                        // onActivityResult then puts that path in the report, or deletes the
                        // file if the capture is cancelled, leaving the report's picture as it was.
                        if (item == 0) {
                            pictureFileName = FileUtils.getPictureFilename();
                            File newfile = new File(pictureFileName);
                            try {
                                // A failure to create the file is only logged; the camera still
                                // receives the URI.
                                newfile.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            Uri outputFileUri = Uri.fromFile(newfile);
                            Intent cameraIntent = new Intent(
                                    android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                            cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputFileUri);
                            startActivityForResult(cameraIntent, PICK_FROM_CAMERA);
                            dialog.cancel();
                        } else {
                            // The gallery returns a content URI, which onActivityResult turns into
                            // a file path through getPath.
                            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.complete_action_using)), PICK_FROM_FILE);
                        }
                    }
                });
        // Built once per view creation and reused on every press of the picture button.
        final AlertDialog selectPictureDialog = builder.create();
        ImageButton btnPicture = (ImageButton) rootView.findViewById(R.id.btnPicture);
        btnPicture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectPictureDialog.show();
            }
        });

        btnShowMap = (ImageButton) rootView.findViewById(R.id.btnShowMap);
        btnShowMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map screen gets the current address, the saved-location id and, when
                // present, the GPS fix as E6 integer microdegrees. Its answer arrives in
                // onActivityResult under OPEN_MAP_ACTIVITY.
                Intent openMap = new Intent(getContext(), ReportActivityShowMap.class);
                openMap.putExtra("address", getReport().getAddress());
                openMap.putExtra("idmylocation", idMyLocation);
                if (getReport().getGpsLocation() != null) {
                    openMap.putExtra("gpsLocationLatitude", getReport().getGpsLocation().getLatitudeE6());
                    openMap.putExtra("gpsLocationLongitude", getReport().getGpsLocation().getLongitudeE6());
                }
                startActivityForResult(openMap, OPEN_MAP_ACTIVITY);
            }
        });

        chkSavePOI = (CheckBox) rootView.findViewById(R.id.chkSavePOI);
        chkSavePOI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ticking this makes updateUIStatus show the name field and hide the
                // saved-locations spinner; unticking reverses both.
                getReport().setSavePOI(chkSavePOI.isChecked());
                updateUIStatus();
            }
        });

        etMyLocation = (EditText) rootView.findViewById(R.id.etMyLocation);
        etMyLocation.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The typed name becomes the report's location name; it is entered only while the
                // save checkbox shows this field.
                getReport().setMyLocation(etMyLocation.getText().toString());
            }

            public void beforeTextChanged(CharSequence value, int start,
                                          int before, int count) {
            }

            public void onTextChanged(CharSequence value, int start, int before,
                                      int count) {
            }
        });

        // Saved locations are loaded once per view creation. With no entries the spinner is hidden
        // here, though every updateUIStatus call sets its visibility again from the save checkbox.
        DatabaseHandler db = new DatabaseHandler(getContext());
        Location[] myLocationsList = db.getMyLocationsList(true);
        if (myLocationsList.length > 0) {
            myLocationsSpinAdapter = new MyLocationsSpinAdapter(this.getContext(), android.R.layout.simple_spinner_dropdown_item, myLocationsList);
            spnMyLocationsList.setAdapter(myLocationsSpinAdapter);
            spnMyLocationsList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Choosing a saved location turns off saving a new one, because the name and
                    // address now come from the chosen entry. Android spinners also report their
                    // initial selection after layout, so this runs once without a tap.
                    Location myLocation = myLocationsSpinAdapter.getItem(position);
                    getReport().setSavePOI(false);
                    chkSavePOI.setChecked(false);
                    setMyLocation(myLocation);
                    updateUIStatus();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // With no selection, the name field and the save checkbox are shown so that a
                    // new location can be entered.
                    etMyLocation.setVisibility(View.VISIBLE);
                    chkSavePOI.setVisibility(View.VISIBLE);
                }
            });
        } else {
            spnMyLocationsList.setVisibility(View.GONE);
        }
        // A picture already in the report is decoded again so that the preview is not empty.
        if (getReport().getPicturePath() != null) {
            setImagePath(getReport().getPicturePath());
        }
        // Asks for the permissions up front so that the first record press can succeed.
        checkAudioPermissions();
        updateUIStatus();
        return rootView;
    }

    /**
     * Returns true only when both RECORD_AUDIO and WRITE_EXTERNAL_STORAGE are granted. Otherwise
     * it requests both in one request (a second request made while one is pending is dropped) and
     * returns false without waiting for the answer.
     */
    private boolean checkAudioPermissions() {
// do we have the permission.
        int recordAudio = ContextCompat.checkSelfPermission(this.getActivity(), android.Manifest.permission.RECORD_AUDIO);
        int writeExternalStorage = ContextCompat.checkSelfPermission(this.getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if ((recordAudio == PackageManager.PERMISSION_GRANTED)
                && (writeExternalStorage == PackageManager.PERMISSION_GRANTED)) {
            return true;
        } else {
            makeRequest(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return false;
    }

    /**
     * Uses the fragment's own requestPermissions, so the answer goes to this fragment rather than
     * its activity; both permissions share RECORD_REQUEST_CODE.
     */
    protected void makeRequest(String... permissions) {
        requestPermissions(permissions,
                RECORD_REQUEST_CODE);
    }

    /**
     * Copies a saved location into the report. An id of -1 only records that no saved location
     * applies, leaving the address, name and map point untouched. The map point is set only when
     * the entry has coordinates, and the method redraws on its own.
     */
    private void setMyLocation(Location myLocation) {
        idMyLocation = myLocation.getIdMyLocation();
        if (idMyLocation != -1) {
            getReport().setAddress(myLocation.getAddress());
            getReport().setMyLocation(myLocation.getName());
            GeoPoint geoLocation = myLocation.getGeoLocation();
            if (geoLocation != null) {
                getReport().setMapLocation(geoLocation.getLatitudeE6(), geoLocation.getLongitudeE6());
            }
        }
        updateUIStatus();
    }

    /*
     * **************************************************************************************** Audio/Picture Manage/Chooser
     * *************************************************************************************** *
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // check for the result
        switch (requestCode) {

            // Camera and gallery share one path. On success the picture is loaded from the gallery
            // URI or, for the camera, from the path kept before launch; any failure hides the
            // image and shows a toast.
            case PICK_FROM_CAMERA:
            case PICK_FROM_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    ivReport.setVisibility(View.VISIBLE);
                    try {
                        String path;
                        if (requestCode == PICK_FROM_FILE) {
                            // data is read only for the gallery, since a camera launched with
                            // EXTRA_OUTPUT may return no data.
                            imageCaptureUri = data.getData();
                            path = getPath(imageCaptureUri); // from Gallery
                            // getPath returns null when the query gives no cursor, so the URI's
                            // own path is used instead.
                            if (path == null) {
                                path = imageCaptureUri.getPath(); // from File
                                // Manager
                            }
                            setImagePath(path);
                        } else {
                            setImagePath(pictureFileName);

                        }
                    } catch (Exception e) {
                        ivReport.setVisibility(View.GONE);
                        Toast.makeText(getActivity(),
                                R.string.no_picture_selected, Toast.LENGTH_LONG)
                                .show();
                        Log.e(e.getClass().getName(), e.getMessage(), e);
                    }
                } else {
                    // A cancelled camera capture deletes the empty file created before launch.
                    if (requestCode == PICK_FROM_CAMERA) {
                        try {
                            new File(pictureFileName).delete();
                        } catch (Exception x) {
                            x.printStackTrace();
                        }
                    }
                }
                break;
            case OPEN_MAP_ACTIVITY:
                if (resultCode == Activity.RESULT_OK) {
                    // A null address extra keeps the current address.
                    String strAddress = data.getStringExtra("address");
                    if (strAddress != null) {
                        getReport().setAddress(strAddress);
                    }
                    int mapLocationLatitude, mapLocationLongitude;
                    mapLocationLatitude = data.getIntExtra("mapLocationLatitude", -1);
                    mapLocationLongitude = data.getIntExtra("mapLocationLongitude", -1);
                    // Only both coordinates equal to -1 clear the map point; any other pair is
                    // stored as E6 values. For example, (12500000, 45000000) becomes 12.5, 45.0
                    // degrees, while (-1, 3000000) is stored unchanged.
                    if ((mapLocationLatitude == -1) && (mapLocationLongitude == -1)) {
                        getReport().unsetMapLocation();
                    } else {
                        getReport().setMapLocation(mapLocationLatitude, mapLocationLongitude);
                    }

                    // The same variables are reused for the GPS pair, with the same both-minus-one
                    // rule for clearing.
                    mapLocationLatitude = data.getIntExtra("gpsLocationLatitude", -1);
                    mapLocationLongitude = data.getIntExtra("gpsLocationLongitude", -1);
                    if ((mapLocationLatitude == -1) && (mapLocationLongitude == -1)) {
                        getReport().unsetGpsLocation();
                    } else {
                        getReport().setGpsLocation(new GeoPoint(mapLocationLatitude, mapLocationLongitude));
                    }
                    updateUIStatus();
                }
                break;
            // Whatever the result, a redraw is all that is needed.
            case TURN_GPS_ON:
                updateUIStatus();
                break;
        }

    }

    /**
     * helper to retrieve the path of an image URI
     */
    public String getPath(Uri uri) {
        // try to retrieve the image from the media store first
        // this will only work for images selected from gallery
        String[] projection = {MediaStore.Images.Media.DATA};
        // Reads the DATA column, which holds a file path for media store images, and returns the
        // first row. A null cursor makes it return null, and the caller then falls back to the
        // URI's own path.
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            // The cursor is closed before returning, so it is not left open.
            cursor.close();
            return path;
        }
        return null;
    }

    /*
     * **************************************************************************************** Set single image
     * *************************************************************************************** *
     */
    public void setImagePath(String imagePath) {

        // The rotate tip is shown first, even for a null path. The method then stores the path,
        // gates the HD option by file size, decodes a preview and turns the EXIF orientation into
        // the report's rotation before redrawing.
        DatabaseHandler db = new DatabaseHandler(getActivity());
        db.showTip(ivReport, ShowcaseTipsListener.ROTATE_PICTURE, R.string.rotatepicture_help, R.string.tap_circle_to_continue, true, false, null);

        if (imagePath != null) {
            try {
                getReport().setPicturePath(imagePath);
                // Files above 16,000,000 bytes cannot go in HD. A 17,000,000-byte file disables
                // the box and, if HD was already on, switches it off with an alert; a
                // 5,000,000-byte file re-enables it.
                if (new File(getReport().getPicturePath()).length() > (16 * 1000 * 1000)) {
                    chkHdPicture.setChecked(false);
                    chkHdPicture.setEnabled(false);
                    if (getReport().isHdPicture()) {
                        getReport().setHdPicture(false);
                        DatabaseHandler.showAlert(getString(R.string.file_size_limit_error), getContext());
                    }
                } else {
                    chkHdPicture.setEnabled(true);
                }
                // The preview is decoded before the rotation is read, and updateUIStatus later
                // rotates it by the stored angle.
                bitmap = decodeFile(getReport().getPicturePath());
                // EXIF is read from the given path. Orientations other than the four listed, such
                // as mirrored ones, leave the report's rotation as it was.
                ExifInterface exifInterface = new ExifInterface(imagePath);
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        getReport().setRotation(0);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        getReport().setRotation(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        getReport().setRotation(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        getReport().setRotation(270);
                        break;
                    default:
                        break;
                }
                updateUIStatus();
            } catch (NullPointerException e) {
                // A null message is possible here, in which case Log.i itself receives null.
                Log.i("Exception", e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // A null path clears the picture in the report; the preview keeps whatever it showed
            // before.
            getReport().setPicturePath(null);
        }
    }

    /**
     * Decodes the file with power-of-two downsampling so that neither side reaches 1024 pixels. A
     * bounds-only pass reads the size, then the loop halves it until both sides are below 1024.
     * For example, 4000x3000 goes to 2000x1500 and then 1000x750, giving inSampleSize 4. An
     * undecodable file reports -1 sizes, so the scale stays 1 and BitmapFactory returns null.
     */
    public Bitmap decodeFile(String filePath) {
        // Decode image size
        Bitmap b = null;

        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the dimensions are read here, so no pixel memory is allocated for the full-size
        // image.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, o);

        int IMAGE_MAX_SIZE = 1024; // maximum dimension limit

        int scale = 1;
        while (o.outWidth >= IMAGE_MAX_SIZE || o.outHeight >= IMAGE_MAX_SIZE) {
            // Halving only the recorded sizes; the file itself is untouched until the second
            // decode.
            o.outWidth /= 2;
            o.outHeight /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        b = BitmapFactory.decodeFile(filePath, o2);
        return b;
    }

    /*
     * **************************************************************************************** Update UI *
     * ***************************************************************************************
     */
    public void updateLocation() {
        // Skips all work while detached, since the widgets and getString need an attached host.
        // With GPS saving on, it shows the map point if set, else the GPS fix, in degrees to six
        // decimals: 12500000 and -45250000 display as 12.500000; -45.250000. If neither exists,
        // the label keeps its previous text.
        if (isAdded()) {
            if (chkSaveGPSLocation.isChecked()) {
                lblGPSLocation.setVisibility(View.VISIBLE);
                GeoPoint location = getReport().getMapLocation();
                if (location != null) {
                    tvGPSLocation.setText(String.format("%1$f; %2$f", location.getLatitudeE6() / 1000000.0, location.getLongitudeE6() / 1000000.0));
                } else {
                    location = getReport().getGpsLocation();
                    if (location != null) {
                        tvGPSLocation.setText(String.format("%1$f; %2$f", location.getLatitudeE6() / 1000000.0, location.getLongitudeE6() / 1000000.0));
                    }
                }
            } else {
                // With GPS saving off, the label is hidden and its text reset.
                lblGPSLocation.setVisibility(View.GONE);
                tvGPSLocation.setText(getString(R.string.no_gps_location));
            }
        }
    }

    /**
     * Redraws the whole page from the report and is called after every change; while detached it
     * does nothing. It applies the visibility rules: the name field and the spinner depend on the
     * save checkbox in opposite ways, and a chosen saved location locks the address field.
     */
    @Override
    public void updateUIStatus() {
        if (isAdded()) {
            btnListenAudio.setVisibility((getReport().getAudioPath() != null) ? View.VISIBLE : View.GONE);
            updateLocation();
            // TYPE_NULL makes the name field non-editable while saving is off; it is hidden then
            // as well.
            etMyLocation.setInputType(chkSavePOI.isChecked() ? (InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) : InputType.TYPE_NULL);
            etMyLocation.setVisibility(chkSavePOI.isChecked() ? View.VISIBLE : View.GONE);
            // Each redraw with saving on shows the name tip and moves focus to the name field.
            if (chkSavePOI.isChecked()) {
                DatabaseHandler db = new DatabaseHandler(getActivity());
                db.showTip(etMyLocation, ShowcaseTipsListener.LOCATION_NAME, R.string.locationname_help, R.string.tap_circle_to_continue, true, false, null);
                etMyLocation.requestFocus();
            }
            spnMyLocationsList.setVisibility(chkSavePOI.isChecked() ? View.GONE : View.VISIBLE);
            // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException
            // for an unknown format.
            if (getReport().getColor() != null)
                tvReportMainData.setBackgroundColor(Color.parseColor(getReport().getColor()));
            // A rotated copy is built from the unrotated bitmap on every redraw, so rotations
            // never pile up: a stored 90 always means 90 degrees from the original.
            Matrix m = new Matrix();
            m.setRotate(getReport().getRotation());
            if (bitmap != null) {
                Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                ivReport.setImageBitmap(b);
            }
            // A known address wins. Otherwise, with a GPS fix and a connection, one
            // reverse-geocoded result is written to the text field, whose watcher then copies it
            // into the report.
            if (getReport().getAddress() != null) {
                etAddress.setText(getReport().getAddress());
            } else {
                GeoPoint p = getReport().getGpsLocation();
                if ((p != null) && FileUtils.isConnected(getContext(), false)) {
                    Geocoder geoCoder = new Geocoder(getContext(), Locale.getDefault());
                    try {
                        List<Address> addresses = geoCoder.getFromLocation(
                                p.getLatitudeE6() / 1E6,
                                p.getLongitudeE6() / 1E6,
                                1
                        );
                        // Address lines are joined with " - " and the trailing separator is cut,
                        // so lines "A" and "B" give "A - B - " and then "A - B". With no lines,
                        // the text becomes an error message plus the degrees. A newline is
                        // appended in both cases.
                        String addressText = "";
                        for (int j = 0; j < addresses.size(); j++) {
                            for (int i = 0; i <= addresses.get(j).getMaxAddressLineIndex(); i++)
                                addressText += addresses.get(j).getAddressLine(i) + " - ";
                        }
                        if (addressText.length() >= 3) {
                            addressText = addressText.substring(0, addressText.length() - 3);
                        } else {
                            addressText = getString(R.string.error_cant_find_address);
                            addressText += ": (" + (p.getLatitudeE6() / 1E6) + "," + (p.getLongitudeE6() / 1E6) + ")";
                        }

                        addressText += "\n";
                        etAddress.setText(addressText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // A chosen saved location fixes the address, so editing it and saving a new location
            // are both turned off.
            if (idMyLocation != -1) {
                etAddress.setEnabled(false);
                chkSavePOI.setVisibility(View.GONE);
            } else {
                etAddress.setEnabled(true);
                chkSavePOI.setVisibility(View.VISIBLE);
            }
            // The checkboxes are reset from the report last, so a refused HD tick or a stale
            // public tick is corrected on each redraw.
            chkHdPicture.setChecked(getReport().isHdPicture());
            chkPublic.setChecked(getReport().isPublic());
        }
    }
    /*
     * End Update UI
     */



    /*
     * **************************************************************************************** Audio Player
     * and Recorder *
     * ***************************************************************************************
     */
    private void stopPlayer() {

        // Does nothing when no player exists, so the completion callback and the dialog button can
        // both call it. A failure in stop or reset still releases the player, and the field is
        // cleared so that the next press builds a new one.
        if (mediaPlayer != null) {
            if (mediaDialog != null && mediaDialog.isShowing())
                mediaDialog.dismiss();
            try {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
                mediaPlayer.release();
            }
            mediaPlayer = null;
        }
    }

    /**
     * Stops and releases the recorder, then keeps the take only if it ran at least two seconds:
     * 1.4 s clears the report's audio path with an alert, while 2.0 s stores audioFileName. When
     * overwriting, a short take also drops the earlier recording from the report. A cue plays
     * either way, the mic icon returns, and the field is cleared.
     */
    private void stopRecording() {
        if (mediaRecorder != null) {
            // Nanoseconds to seconds: a difference of 2,500,000,000 gives 2.5.
            double estimatedTime = ((System.nanoTime() - startTime) / 1000000000.0);
            try {
                mediaRecorder.stop();
                mediaRecorder.reset();
                mediaRecorder.release();
            } catch (Exception e) {
                e.printStackTrace();
                mediaRecorder.release();
            }
            // The two-second threshold is inclusive, so exactly 2.0 seconds is accepted.
            if (estimatedTime >= 2) {
                getReport().setAudioPath(audioFileName);
                Toast toast = Toast.makeText(getContext(), getString(R.string.recording_ok), Toast.LENGTH_SHORT);
                toast.show();
                MediaPlayer mPlayer = MediaPlayer.create(getContext(), R.raw.recordaccepted);
                mPlayer.start();
            } else {
                getReport().setAudioPath(null);
                DatabaseHandler.showAlert(getString(R.string.error_recording_too_short), getContext());
                MediaPlayer mPlayer = MediaPlayer.create(getContext(), R.raw.recordrejected);
                mPlayer.start();
            }
            btnCaptureAudio.setImageResource(R.drawable.btnmic);
            updateUIStatus();
            mediaRecorder = null;
        }
    }

    /**
     * Plays a short cue, then sets up AMR-NB audio in a 3GP container written to audioFileName.
     * MediaRecorder requires source, format, encoder and output file in this order before
     * prepare(), or it throws IllegalStateException. startTime is taken just before start(), so
     * setup time is not counted.
     */
    private void startRecording() {

        try {
            MediaPlayer mPlayer = MediaPlayer.create(getContext(), R.raw.shortnotice);
            mPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        /*
         * Set up the mediaRecorder to begin recording
         */
        mediaRecorder = new MediaRecorder();
        // IMPORTANTE, need order
        mediaRecorder.reset();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setOutputFile(audioFileName);
        mediaRecorder.setOnErrorListener(errorListener);
        mediaRecorder.setOnInfoListener(infoListener);

        // If prepare or start throws, the error is logged and the recorder released and cleared,
        // so the next press starts a new take rather than keeping this one.
        try {
            mediaRecorder.prepare();
            startTime = System.nanoTime();
            mediaRecorder.start();
            mediaDialog = new ProgressDialog(getContext());
            mediaDialog.setMessage(getString(R.string.message_recording_audio));
            mediaDialog.setCancelable(false);
            mediaDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getString(R.string.finish_record), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mediaDialog.dismiss();
                    stopRecording();
                }
            });
            mediaDialog.show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
        } catch (IOException e) {
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
        }
        // The stop icon is set only when the recorder is running, for the next press to stop it.
        if (mediaRecorder != null)
            btnCaptureAudio.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
    }

    /**
     * A take or playback still running when the page goes, as when the editor closes, is
     * released with its dialog, so the microphone and the player are not kept.
     */
    @Override
    public void onDestroy() {
        stopPlayer();
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (mediaDialog != null && mediaDialog.isShowing())
            mediaDialog.dismiss();
        super.onDestroy();
    }
    /*
     * End Recorder
     */

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The tips start only once the host activity exists, since showCase needs it and the
        // widgets it targets.
        super.onActivityCreated(savedInstanceState);
        showCase(getActivity());
    }

    /**
     * Shows the tips one after another: each tip's dismiss callback opens the next, in the order
     * map button, save checkbox, saved-locations list, HD checkbox, next-page arrow. The flag is
     * set before the first tip, so repeated calls do nothing, and nothing runs while detached.
     */
    public void showCase(Activity activity) {
        if (!showCased && isAdded()) {
            showCased = true;
            DatabaseHandler db = new DatabaseHandler(activity);
            db.showTip(btnShowMap, ShowcaseTipsListener.SHOW_MAP, R.string.showmap_help, R.string.tap_circle_to_continue, true, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    db.showTip(chkSavePOI, ShowcaseTipsListener.SAVE_POI, R.string.savepoi_help, R.string.tap_circle_to_continue, true, false, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            db.showTip(spnMyLocationsList, ShowcaseTipsListener.POI_LIST, R.string.poilist_help, R.string.tap_circle_to_continue, true, false, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    db.showTip(chkHdPicture, ShowcaseTipsListener.SAVE_HD, R.string.savehd_help, R.string.tap_circle_to_continue, true, false, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    db.showTip(ivArrowrt, ShowcaseTipsListener.MOREPAGES_RIGHT, R.string.morepagesright_help, R.string.tap_circle_to_continue, true, false, null);
                                                }
                                            }
                                    );
                                }
                            });
                        }
                    });
                }
            });
        }
    }
}
