/*
 * Shows one report that is fetched from the server and lets its owner act on it. onCreate wires
 * the fixed buttons and reads the "idreport" extra, then fetchReportData posts a getReport
 * request, fills the shared report object in place and calls updateUIStatus, which sets section
 * visibility, binds the report-dependent buttons and starts the picture download. Transfer,
 * HD-picture deletion and group sharing each post to the same reports URL through JSONHandler and
 * call fetchReportData again on success so the screen shows the new server state. Two AsyncTasks
 * handle images: DownloadImageTask fills ivReport and the bitmap used by the full-screen dialog,
 * and SaveImageTask copies a picture to external storage behind a progress dialog. mediaPlayer and
 * mediaDialog are shared between the play handler and stopPlayer.
 */
package ar.com.lorvedex.cdirecto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lorvedex.cdirecto.classes.FileUtils;
import ar.com.lorvedex.cdirecto.classes.Group;
import ar.com.lorvedex.cdirecto.classes.Report;
import ar.com.lorvedex.cdirecto.libs.DatabaseHandler;
import ar.com.lorvedex.cdirecto.libs.JSONHandler;
import ar.com.lorvedex.cdirecto.libs.UserFunctions;
import ar.com.lorvedex.cdirecto.libs.VolleyCallback;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.maps.GeoPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for viewing a single report; every handler reads the report field when it is clicked,
 * not when it is bound, so handlers bound before a refetch still act on the latest data.
 */
public class ShowReportActivity extends Activity {
	/**
	 * Request codes passed to startActivityForResult by the map, add-sub-report, sub-report list
	 * and transfer buttons; onActivityResult receives them back.
	 */
	private static final int OPEN_MAP_ACTIVITY = 1;
	private static final int ADD_REPORT = 2;
	private static final int SHOW_SUB_REPORTS = 3;
	private static final int SHOW_TRANSFERS = 4;

    private ImageView ivReport;

    /**
     * Created empty in onCreate and then only mutated in place by setIdReport and
     * populateSingleReportDataFromJSON, so anonymous listeners holding the activity always see the
     * current values.
     */
    private Report report;

    /**
     * Built anew on every call to showFullScreenImage and kept so the image's click listener can
     * dismiss it.
     */
    private Dialog fsImageDialog;
    /**
     * Set by DownloadImageTask.onPostExecute and shown by showFullScreenImage; stays null until
     * the first download finishes, and is null again if decoding fails.
     */
    private Bitmap bitmap = null;

    private TextView tvReportMainData;
    private TextView tvGPSLocation;
    private ImageButton btnListenAudio;
    private TextView tvMyLocation;
    private TextView tvAddress;

    /**
     * savePrgDialog is created in SaveImageTask.onPreExecute; mediaDialog is created for each
     * playback and dismissed by its button or by stopPlayer.
     */
    ProgressDialog savePrgDialog,mediaDialog;

    /**
     * Non-null only between the start of a playback and stopPlayer, which releases it and clears
     * this field.
     */
    private MediaPlayer mediaPlayer = null;

    /**
     * Made by the first fetchReportData and used by every later one; stopped in onDestroy.
     */
    private RequestQueue requestQueue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // The layout must be inflated before any findViewById call below, or they would all return
        // null.
        setContentView(R.layout.showreportactivity_themed);

        // Starts empty; if no "idreport" extra arrives it stays empty and fetchReportData is never
        // called.
        this.report = new Report();

        this.tvReportMainData = (TextView) findViewById(R.id.tvReportMainData);
        this.ivReport = (ImageView) findViewById(R.id.ivReport);
        this.tvGPSLocation = (TextView) findViewById(R.id.tvGPSLocation);
        this.btnListenAudio = ((ImageButton) findViewById(R.id.btnListenAudio));
        this.tvMyLocation = (TextView) findViewById(R.id.tvMyLocation);
        this.tvAddress = (TextView) findViewById(R.id.tvAddress);

        // home button
        findViewById(R.id.btnGoHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goHome = new Intent(ShowReportActivity.this, MainActivity.class);
                goHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(goHome);
            }
        });

        // Streams the report's audio from the server and blocks further interaction with a
        // non-cancelable dialog until playback ends or the user stops it.
        this.btnListenAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null audio path means the report has no audio; updateUIStatus also hides
                // lyAudio in that case.
                if (report.getAudioPath() != null) {
                    // A new player is made on every click; completion, the dialog button and the
                    // error path all release it through stopPlayer.
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Runs when the stream ends by itself, which also dismisses
                            // mediaDialog inside stopPlayer.
                            stopPlayer();
                        }
                    });
                    // A stream that fails is told to the user; returning false lets the completion
                    // listener release the player.
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            Toast.makeText(ShowReportActivity.this, getString(R.string.error_playing_audio), Toast.LENGTH_LONG).show();
                            return false;
                        }
                    });
                    try {
                        // The full URL is the document root with the report's relative path
                        // appended directly; prepareAsync() fetches the stream off the UI thread
                        // and playback starts once it is ready.
                        mediaPlayer.setDataSource(DatabaseHandler.api_document_root + report.getAudioPath());
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                            }
                        });
                        mediaPlayer.prepareAsync();

                        // Creo un diálogo en modo indeterminado.
                        mediaDialog = new ProgressDialog(ShowReportActivity.this);

                        // Personalizamos el diálogo
                        mediaDialog.setMessage(getString(R.string.message_playing_audio));
                        // Not cancelable, so the back key cannot close the dialog while audio
                        // keeps playing; the only exits are the button below and playback
                        // completion.
                        mediaDialog.setCancelable(false);
                        mediaDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.finish_play), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mediaDialog.dismiss();
                                stopPlayer();
                            }
                        });

                        // Lo mostramos
                        mediaDialog.show();
                    } catch (IOException e) {
                        // On failure setDataSource threw before this playback's dialog was
                        // created, so stopPlayer only has to release the half-initialised
                        // player.
                        Toast.makeText(ShowReportActivity.this, getString(R.string.error_playing_audio), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                        stopPlayer();
                    }
                }
            }
        });


        // Opens the map screen with the report id and whichever locations exist; a missing
        // location means its extras are simply absent.
        ImageButton btnShowMap = (ImageButton) findViewById(R.id.btnShowMap);
        btnShowMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openMap = new Intent(ShowReportActivity.this, ReportActivityShowMap.class);
                openMap.putExtra("idreport", report.getIdReport());
                if (report.getMapLocation() != null) {
                    // Coordinates travel as the GeoPoint's integer E6 values (microdegrees), not
                    // as doubles.
                    openMap.putExtra("mapLocationLatitude", report.getMapLocation().getLatitudeE6());
                    openMap.putExtra("mapLocationLongitude", report.getMapLocation().getLongitudeE6());
                }
                if (report.getGpsLocation() != null) {
                    openMap.putExtra("gpsLocationLatitude", report.getGpsLocation().getLatitudeE6());
                    openMap.putExtra("gpsLocationLongitude", report.getGpsLocation().getLongitudeE6());
                }
                startActivityForResult(openMap, OPEN_MAP_ACTIVITY);
            }
        });

        // -1 is the "no id" sentinel; without the extra the report is never fetched and
        // updateUIStatus never runs, so the layout keeps its defaults.
        long idReport = getIntent().getLongExtra("idreport", -1);
        if (idReport != -1) {
            report.setIdReport(idReport);
            fetchReportData();
        }

        // The client has to exist before onStart, which connects it.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}


    /**
     * Releases the player and hides the playback dialog; the null check and the null assignment at
     * the end make repeated calls harmless, e.g. completion firing after the button already
     * stopped it.
     */
    private void stopPlayer() {
        if (mediaPlayer != null)
        {
            // Dismisses the dialog first so it never stays on screen for a player that is already
            // gone.
            if (mediaDialog != null && mediaDialog.isShowing())
                mediaDialog.dismiss();
            // stop() throws IllegalStateException when the player never reached a started or
            // prepared state, e.g. after prepare failed; the catch still releases it.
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
     * Flips the public flag on the in-memory report and stores it locally through
     * DatabaseHandler.storeReport, after setting the saved flags, the finished flag and the
     * current user's uid and email on it; then renders the report again so the button shows the
     * next action.
     */
    private void togglePublicPrivate() {
        this.report.setPublic(!this.report.isPublic());
        this.report.setPictureSaved(true);
        this.report.setHDPictureSaved(true);
        this.report.setAudioSaved(true);
        this.report.setDataSaved(false);
        this.report.setFinished(true);
        this.report.setUid(UserFunctions.uid);
        this.report.setEmail(UserFunctions.email);

        DatabaseHandler db = new DatabaseHandler(this);
        db.storeReport(this.report);
        updateUIStatus();
    }

    /**
     * Asks the server to delete this report, only when FileUtils.isConnected reports a connection;
     * on success the user sees a confirmation whose button closes this screen.
     */
    private void deleteReport() {
        if (FileUtils.isConnected(this, true)) {
            JSONHandler handler = new JSONHandler(getApplicationContext());
            Map<String, String> params = new HashMap<String, String>();
            params.put("action", "deleteReport");
            params.put("uid", UserFunctions.uid);
            params.put("email", UserFunctions.email);
            params.put("idreport", this.report.getIdReport() + "");

            handler.getJSONRequest(params, DatabaseHandler.api_reports_url, new VolleyCallback() {
                @Override
                public void triggerSuccess(String result) {
                    // Starts as an error and is cleared only when the success value parses to 1,
                    // so a JSONException or any other value shows the error alert.
                    boolean error = true;
                    JSONObject json = null;
                    try {
                        json = new JSONObject(result);
                        // DatabaseHandler.KEY_SUCCESS is a string resource id, so getString turns
                        // it into the JSON key name before the lookup.
                        if (json.getString(getString(DatabaseHandler.KEY_SUCCESS)) != null) {
                            String _success = json.getString(getString(DatabaseHandler.KEY_SUCCESS));
                            // The success field is read as text and parsed, so "1" counts as
                            // success and "0" does not.
                            if (Integer.parseInt(_success) == 1) {
                                DatabaseHandler.showAlert(getString(R.string.deport_deleted_message), ShowReportActivity.this, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // finish is deferred to the alert's button so the
                                        // confirmation stays visible until the user acknowledges
                                        // it.
                                        finish();
                                    }
                                });
                                error = false;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (error)
                        DatabaseHandler.showAlert(getString(R.string.error_deleting_report), ShowReportActivity.this);
                }

                @Override
                public void triggerError(String error) {
                    // Network or server failures show the message text JSONHandler passes back,
                    // unchanged.
                    DatabaseHandler.showAlert(error, ShowReportActivity.this);
                }
            });
        }
    }

    /**
     * No request code leads to any work here, so the displayed data only changes after
     * fetchReportData runs again.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ADD_REPORT:
				break;
		}
	}

    /**
     * Renders the current report and rebinds its buttons; it runs after every fetch, and because
     * setOnClickListener replaces the previous listener, repeated calls do not stack handlers.
     */
    public void updateUIStatus() {
        // Each media section is shown only when the report has a path for it, so a report without
        // audio hides the play button entirely.
        findViewById(R.id.lyAudio).setVisibility(this.report.getAudioPath() != null ? View.VISIBLE : View.GONE);

        findViewById(R.id.lyPicture).setVisibility(this.report.getPicturePath() != null ? View.VISIBLE : View.GONE);
        findViewById(R.id.lyHDPicture).setVisibility(this.report.getHDPicturePath() != null ? View.VISIBLE : View.GONE);
        // Deleting the HD picture needs both an HD picture and ownership of the report.
        findViewById(R.id.lyDelHDPicture).setVisibility(this.report.getHDPicturePath() != null && (this.report.isOwner()) ? View.VISIBLE : View.GONE);

        findViewById(R.id.btnSavePicture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path is read at click time, so a later refetch that changes it is picked up
                // without rebinding.
                savePicture(report.getPicturePath());
            }
        });

        findViewById(R.id.btnSaveHDPicture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePicture(report.getHDPicturePath());
            }
        });

        findViewById(R.id.btnDeleteHDPicture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both dialog buttons; only the positive button starts the
                // deletion.
                DialogInterface.OnClickListener deleteClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface _dialog, int _which) {
                        switch (_which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                deleteHDPicture(report.getIdReport());
                                break;
                        }
                    }
                };

                AlertDialog.Builder deletebuilder = new AlertDialog.Builder(ShowReportActivity.this);
                deletebuilder.setMessage(R.string.delete_hdpicture_question).setPositiveButton(R.string.yes, deleteClickListener)
                        .setNegativeButton(R.string.no, deleteClickListener).show();
            }
        });

        // Color.parseColor accepts forms like "#RRGGBB"; a null color throws NullPointerException,
        // which is caught so the header keeps its layout background.
        try {
            tvReportMainData.setBackgroundColor(Color.parseColor(this.report.getColor()));
        } catch (NullPointerException e1) {
            e1.printStackTrace();
        }
        
        Matrix matrix = new Matrix();
        matrix.setRotate(this.report.getRotation());
        
        // The preview is downloaded again on every updateUIStatus call, so each refetch reloads
        // the picture.
        if (this.report.getPicturePath() != null)
            new DownloadImageTask(this.ivReport).execute(DatabaseHandler.api_document_root + this.report.getPicturePath());

        // The map location wins over the GPS location; E6 values are divided by 1E6 to get
        // degrees, e.g. a latitudeE6 of -34603722 shows as -34.603722, and the text is "lat;lon".
        GeoPoint location = this.report.getMapLocation();
        if (location != null) {
            this.tvGPSLocation.setText((location.getLatitudeE6() / 1E6) + ";" + (location.getLongitudeE6() / 1E6));
        }
        else {
            location = this.report.getGpsLocation();
            if (location != null) {
                this.tvGPSLocation.setText((location.getLatitudeE6() / 1E6) + ";" + (location.getLongitudeE6() / 1E6));
            }
        }
        // Address and typed location are only written when present, so a null value leaves
        // whatever the view already showed.
        if (this.report.getAddress() != null) {
            this.tvAddress.setText(this.report.getAddress());
        }
        if (this.report.getMyLocation() != null) {
            this.tvMyLocation.setText(this.report.getMyLocation());
        }

        ImageButton btnAddSubReport = (ImageButton) findViewById(R.id.btnAddSubReport);
        ImageButton btnShowSubReports = (ImageButton) findViewById(R.id.btnShowSubReports);
        ImageButton btnShowTransfers = (ImageButton) findViewById(R.id.btnShowTransfers);
        ImageButton btnPublicPrivate = (ImageButton) findViewById(R.id.btnPublicPrivate);
        ImageButton btnManageGroups = (ImageButton) findViewById(R.id.btnManageGroups);
        ImageButton btnTransferOwnership = (ImageButton) findViewById(R.id.btnTransferOwnership);

        btnManageGroups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Holds list indices, boxed to Integer, of the currently checked groups; it is
                // seeded with the groups the report is already shared with, so pressing OK without
                // changes resends the same set.
                final ArrayList selectedItemsIndexList = new ArrayList();

                DatabaseHandler db = new DatabaseHandler(ShowReportActivity.this);
                // Only groups the user owns can be chosen here.
                final Group[] groupsArray = db.getMyOwnedGroupsList();
                final String[] groupsList = new String[groupsArray.length];
                boolean[] isSelectedArray = new boolean[groupsArray.length];
                for (int i = 0; i < groupsArray.length; i++) {
                    groupsList[i] = groupsArray[i].getName();
                    // The report keeps its groups as id strings, so ids are compared as text, e.g.
                    // group id 7 is pre-checked when the array contains "7".
                    isSelectedArray[i] = Arrays.asList(report.getGroupsArray()).contains(String.valueOf(groupsArray[i].getIdGroup()));
                    if (isSelectedArray[i])
                        selectedItemsIndexList.add(i);
                }

                final Vector<Group> selectedGroupsVector = new Vector<Group>();

                AlertDialog.Builder loadItemsDialog = new AlertDialog.Builder(ShowReportActivity.this);
                // Keeps the index list in step with the checkboxes as the user toggles them.
                loadItemsDialog.setTitle(getString(R.string.select_groups_to_share)).setMultiChoiceItems(groupsList, isSelectedArray, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {   /* click event on every items */
                        // remove(Integer.valueOf(which)) removes the element by value;
                        // remove(which) would remove by position and drop the wrong index.
                        if (isChecked)
                            selectedItemsIndexList.add(which);
                        else
                        if (selectedItemsIndexList.contains(which))
                            selectedItemsIndexList.remove(Integer.valueOf(which));
                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {   /* click event of ok button*/
                        // Converts the checked indices into group ids in click order and sends
                        // them comma-joined, e.g. indices [2, 0] for groups with ids 15 and 4 give
                        // "15,4"; with nothing checked the joined string is empty.
                        final String[] selectedGroupsArray = new String[selectedItemsIndexList.size()];
                        for (int i = 0; i < selectedItemsIndexList.size(); i++) {
                            selectedGroupsVector.addElement(groupsArray[Integer.valueOf(selectedItemsIndexList.get(i).toString())]);
                            selectedGroupsArray[i] = String.valueOf(groupsArray[Integer.valueOf(selectedItemsIndexList.get(i).toString())].getIdGroup());
                        }
                        setReportGroups(TextUtils.join(",", selectedGroupsArray));
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() { /* click event of cancel button*/
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        });

        btnTransferOwnership.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the user pick one destination group for ownership transfer from
                // getMyGroupsList(true); the list opens with no item selected (-1).
                final ArrayList selectedItemsIndexList = new ArrayList();

                DatabaseHandler db = new DatabaseHandler(ShowReportActivity.this);
                final Group[] groupsArray = db.getMyGroupsList(true);
                final String[] groupsList = new String[groupsArray.length];
                boolean[] isSelectedArray = new boolean[groupsArray.length];
                for (int i = 0; i < groupsArray.length; i++) {
                    groupsList[i] = groupsArray[i].getName();
                    isSelectedArray[i] = Arrays.asList(report.getGroupsArray()).contains(String.valueOf(groupsArray[i].getIdGroup()));
                }

                final Vector<Group> selectedGroupsVector = new Vector<Group>();

                AlertDialog.Builder loadItemsDialog = new AlertDialog.Builder(ShowReportActivity.this);
                loadItemsDialog.setTitle(getString(R.string.select_transfer_destination_group)).setSingleChoiceItems(groupsList, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {   /* click event on every item */
                        // only 1 item allowed
                        selectedItemsIndexList.clear();
                        selectedItemsIndexList.add(which);
                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {   /* click event of ok button*/
                        // OK with nothing chosen does nothing; otherwise the chosen index is
                        // mapped back to its group id.
                        if (selectedItemsIndexList.size() > 0) {
                            long idGroup = groupsArray[Integer.valueOf(selectedItemsIndexList.get(0).toString())].getIdGroup();
                            transferReport(idGroup);
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() { /* click event of cancel button*/
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        ImageButton btnDeleteReport = (ImageButton) findViewById(R.id.btnDeleteReport);
        btnDeleteReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation for deleting the whole report; only the positive button calls
                // deleteReport.
                DialogInterface.OnClickListener deleteClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface _dialog, int _which) {
                        switch (_which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                deleteReport();
                                break;
                        }
                    }
                };

                AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(ShowReportActivity.this);
                deleteBuilder.setMessage(R.string.delete_report_question).setPositiveButton(R.string.yes, deleteClickListener)
                        .setNegativeButton(R.string.no, deleteClickListener).show();
            }
        });

        // visible only if it is a TOP report (not subreport)
        if (this.report.getIdParent() == -1) {
            // Owners and users who can publish may add sub-reports; the list, transfer,
            // visibility, sharing and ownership buttons follow the report's flags and ownership.
            btnAddSubReport.setVisibility((this.report.isOwner() || this.report.canPublish()) ? View.VISIBLE : View.GONE);
            btnShowSubReports.setVisibility(this.report.hasSubReports() ? View.VISIBLE : View.GONE);
            btnShowTransfers.setVisibility(this.report.hasTransfers() ? View.VISIBLE : View.GONE);
            btnPublicPrivate.setVisibility(this.report.isOwner() ? View.VISIBLE : View.GONE);
            btnManageGroups.setVisibility(this.report.isOwner() ? View.VISIBLE : View.GONE);
            btnTransferOwnership.setVisibility(this.report.isOwner() ? View.VISIBLE : View.GONE);
        }
        else {
            // Sub-reports hide every hierarchy and sharing action; these buttons also get no click
            // listeners further down.
            btnAddSubReport.setVisibility(View.GONE);
            btnShowSubReports.setVisibility(View.GONE);
            btnShowTransfers.setVisibility(View.GONE);
            btnPublicPrivate.setVisibility(View.GONE);
            btnManageGroups.setVisibility(View.GONE);
            btnTransferOwnership.setVisibility(View.GONE);
        }
        // Deletion is offered to the owner of any report, top-level or not.
        btnDeleteReport.setVisibility(this.report.isOwner() ? View.VISIBLE : View.GONE);

        // Each label copies its button's visibility, so these lines must stay after all the button
        // visibility settings above.
        findViewById(R.id.btnAddSubReportLabel).setVisibility(btnAddSubReport.getVisibility());
        findViewById(R.id.btnShowSubReportsLabel).setVisibility(btnShowSubReports.getVisibility());
        findViewById(R.id.btnShowTransfersLabel).setVisibility(btnShowTransfers.getVisibility());
        findViewById(R.id.btnPublicPrivateLabel).setVisibility(btnPublicPrivate.getVisibility());
        findViewById(R.id.btnManageGroupsLabel).setVisibility(btnManageGroups.getVisibility());
        findViewById(R.id.btnTransferOwnershipLabel).setVisibility(btnTransferOwnership.getVisibility());
        findViewById(R.id.btnDeleteReportLabel).setVisibility(btnDeleteReport.getVisibility());

        // Icon and label describe the action a press will take: a public report shows "make
        // private" and vice versa.
        btnPublicPrivate.setImageDrawable(this.report.isPublic() ? ContextCompat.getDrawable(this, R.drawable.btnmakeprivate) : ContextCompat.getDrawable(this, R.drawable.btnmakepublic));
        ((TextView)findViewById(R.id.tvPublicPrivateLabel)).setText(this.report.isPublic() ? getString(R.string.make_private_label) : getString(R.string.make_public_label));

        // visible only if it is a TOP report (not subreport)
        if (this.report.getIdParent() == -1) {
            // Starts sub-report creation and passes the parent's id, type id, type name and color,
            // so the new report takes the parent's type.
            btnAddSubReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent addSubReport = new Intent(ShowReportActivity.this, ReportActivityCoordinator.class);
                    addSubReport.putExtra("idparent", report.getIdReport());

                    addSubReport.putExtra("report_idtype", report.getIdType());
                    addSubReport.putExtra("report_type", report.getType());
                    addSubReport.putExtra("report_color", report.getColor());

                    startActivityForResult(addSubReport, ADD_REPORT);
                }
            });


            // Opens the report list filtered to this report's children, with the same type data
            // passed along.
            btnShowSubReports.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent subReports = new Intent(ShowReportActivity.this, MyReportsActivity.class);
                    subReports.putExtra("idparent", report.getIdReport());

                    subReports.putExtra("report_idtype", report.getIdType());
                    subReports.putExtra("report_type", report.getType());
                    subReports.putExtra("report_color", report.getColor());

                    startActivityForResult(subReports, SHOW_SUB_REPORTS);
                }
            });

            // Opens the transfer history of this report.
            btnShowTransfers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent transfers = new Intent(ShowReportActivity.this, TransfersListActivity.class);
                    transfers.putExtra("idreport", report.getIdReport());
                    startActivityForResult(transfers, SHOW_TRANSFERS);
                }
            });

            // The confirmation text depends on the current state; accepting calls
            // togglePublicPrivate.
            btnPublicPrivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogInterface.OnClickListener backClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface _dialog, int _which) {
                            switch (_which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    togglePublicPrivate();
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(ShowReportActivity.this);
                    builder.setMessage(report.isPublic() ? R.string.set_private_message : R.string.set_public_message).setPositiveButton(R.string.accept, backClickListener)
                            .setNegativeButton(R.string.cancel, backClickListener).show();
                }
            });

        }

        ((TextView)findViewById(R.id.tvCreatorName)).setText(String.format("%1$s: %2$s", getString(R.string.creator_name_label), this.report.getCreatorNameEmail().split("#")[0]));
        ((TextView)findViewById(R.id.tvOwnerName)).setText(String.format("%1$s: %2$s", getString(R.string.owner_name_label), this.report.getOwnerNameEmail().split("#")[0]));
        ((TextView)findViewById(R.id.tvReportType)).setText(String.format("%1$s: %2$s", getString(R.string.report_type_label), this.report.getType()));
        ((TextView)findViewById(R.id.tvReportDescription)).setText(String.format("%1$s: %2$s", getString(R.string.report_description_label), (this.report.getDescription().length() > 0 ? this.report.getDescription() : getString(R.string.empty_report_description))));

        // The currency symbol comes from the default locale's country and is only used in the
        // labels; the amounts themselves carry no symbol.
        String symbol = Currency.getInstance(Locale.getDefault()).getSymbol();

        TextView tvReportValueLabel = (TextView)findViewById(R.id.tvReportValueLabel);
        tvReportValueLabel.setText(String.format("%1$s %2$s:", getString(R.string.report_value), symbol));
        TextView tvReportValue = (TextView)findViewById(R.id.tvReportValue);
        // Two decimals in the default locale, e.g. 1234.5 becomes "1234,50" where a comma is the
        // decimal separator.
        tvReportValue.setText(String.format(Locale.getDefault(), "%.2f", this.report.getValue()));

        // The sub-report and total rows are only filled and shown when sub-reports exist;
        // otherwise they keep their layout visibility.
        if (this.report.hasSubReports()) {
            TextView tvSubReportsValueLabel = (TextView) findViewById(R.id.tvSubReportsValueLabel);
            TextView tvSubReportsValue = (TextView) findViewById(R.id.tvSubReportsValue);
            TextView tvTotalValueLabel = (TextView) findViewById(R.id.tvTotalValueLabel);
            TextView tvTotalValue = (TextView) findViewById(R.id.tvTotalValue);

            tvSubReportsValueLabel.setText(String.format("%1$s %2$s:", getString(R.string.subreports_value), symbol));
            tvSubReportsValue.setText(String.format(Locale.getDefault(), "%.2f", this.report.getSubReportsValue()));

            tvTotalValueLabel.setText(String.format("%1$s %2$s:", getString(R.string.total_value), symbol));
            // Total is the report's own value plus its sub-reports' value, e.g. 100.0 + 25.5 shows
            // "125.50".
            tvTotalValue.setText(String.format(Locale.getDefault(), "%.2f", this.report.getValue() + this.report.getSubReportsValue()));

            tvSubReportsValueLabel.setVisibility(View.VISIBLE);
            tvSubReportsValue.setVisibility(View.VISIBLE);
            tvTotalValueLabel.setVisibility(View.VISIBLE);
            tvTotalValue.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Downloads the given picture to local storage and then opens it in an image viewer.
     */
    private void savePicture(String picturePath) {
        final SaveImageTask saveImageTask = new SaveImageTask();
        // execute runs onPreExecute on this thread before it returns, so savePrgDialog is already
        // the new task's dialog when the cancel listener below is attached.
        saveImageTask.execute(DatabaseHandler.api_document_root + picturePath);

        savePrgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Canceling the dialog with back or an outside touch cancels the task;
                // doInBackground checks isCancelled once per chunk and deletes the partial file.
                saveImageTask.cancel(true);
            }
        });
    }

    /**
     * Moves ownership of this report to the given group on the server; on success the report is
     * fetched again so owner-only buttons are shown or hidden for the new owner.
     */
    private void transferReport(final long idGroup) {
        if (FileUtils.isConnected(ShowReportActivity.this, true)) {
            JSONHandler handler = new JSONHandler(getApplicationContext());
            Map<String, String> params = new HashMap<String, String>();
            params.put("action", "transferReport");
            params.put("uid", UserFunctions.uid);
            params.put("email", UserFunctions.email);
            params.put("idreport", this.report.getIdReport() + "");
            params.put("idgroup", idGroup + "");

            handler.getJSONRequest(params, DatabaseHandler.api_reports_url, new VolleyCallback() {
                @Override
                public void triggerSuccess(String result) {
                    boolean error = true;
                    JSONObject json = null;
                    try {
                        json = new JSONObject(result);
                        if (json.getString(getString(DatabaseHandler.KEY_SUCCESS)) != null) {
                            String _success = json.getString(getString(DatabaseHandler.KEY_SUCCESS));
                            if (Integer.parseInt(_success) == 1) {
                                DatabaseHandler.showAlert(getString(R.string.report_transferred), ShowReportActivity.this);
                                error = false;
                                // Refetching reruns updateUIStatus, which recomputes every
                                // button's visibility from the new ownership.
                                fetchReportData();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (error)
                        DatabaseHandler.showAlert(getString(R.string.error_transferring_report), ShowReportActivity.this);
                }

                @Override
                public void triggerError(String error) {
                    DatabaseHandler.showAlert(error, ShowReportActivity.this);
                }
            });
        }
    }

    /**
     * Deletes the report's HD picture on the server; the request sends this.report's id, and on
     * success the refetch hides the HD picture rows.
     */
    private void deleteHDPicture(final long idReport) {
        if (FileUtils.isConnected(ShowReportActivity.this, true)) {
            JSONHandler handler = new JSONHandler(getApplicationContext());
            Map<String, String> params = new HashMap<String, String>();
            params.put("action", "deleteHDPicture");
            params.put("uid", UserFunctions.uid);
            params.put("email", UserFunctions.email);
            params.put("idreport", this.report.getIdReport() + "");

            handler.getJSONRequest(params, DatabaseHandler.api_reports_url, new VolleyCallback() {
                @Override
                public void triggerSuccess(String result) {
                    boolean error = true;
                    JSONObject json = null;
                    try {
                        json = new JSONObject(result);
                        if (json.getString(getString(DatabaseHandler.KEY_SUCCESS)) != null) {
                            String _success = json.getString(getString(DatabaseHandler.KEY_SUCCESS));
                            if (Integer.parseInt(_success) == 1) {
                                DatabaseHandler.showAlert(getString(R.string.hdpicture_deleted), ShowReportActivity.this);
                                error = false;
                                fetchReportData();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (error)
                        DatabaseHandler.showAlert(getString(R.string.error_deleting_hdpicture), ShowReportActivity.this);
                }

                @Override
                public void triggerError(String error) {
                    DatabaseHandler.showAlert(error, ShowReportActivity.this);
                }
            });
        }
    }

    /**
     * Sends the comma-joined group ids built by the share dialog as "groupsarray"; on success the
     * report is refetched so getGroupsArray reflects the new sharing.
     */
    private void setReportGroups(final String groupsArray) {
        if (FileUtils.isConnected(ShowReportActivity.this, true)) {
            JSONHandler handler = new JSONHandler(getApplicationContext());
            Map<String, String> params = new HashMap<String, String>();
            params.put("action", "setReportGroups");
            params.put("uid", UserFunctions.uid);
            params.put("email", UserFunctions.email);
            params.put("idreport", this.report.getIdReport() + "");
            params.put("groupsarray", groupsArray);

            handler.getJSONRequest(params, DatabaseHandler.api_reports_url, new VolleyCallback() {
                @Override
                public void triggerSuccess(String result) {
                    boolean error = true;
                    JSONObject json = null;
                    try {
                        json = new JSONObject(result);
                        if (json.getString(getString(DatabaseHandler.KEY_SUCCESS)) != null) {
                            String _success = json.getString(getString(DatabaseHandler.KEY_SUCCESS));
                            if (Integer.parseInt(_success) == 1) {
                                DatabaseHandler.showAlert(getString(R.string.reports_groups_setted), ShowReportActivity.this);
                                error = false;
                                fetchReportData();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (error)
                        DatabaseHandler.showAlert(getString(R.string.error_setting_reports_groups), ShowReportActivity.this);
                }

                @Override
                public void triggerError(String error) {
                    DatabaseHandler.showAlert(error, ShowReportActivity.this);
                }
            });
        }
    }


    /**
     * Loads the report from the server with a Volley form POST and renders it; Volley delivers
     * both callbacks on the main thread, which lets onResponse touch views directly.
     */
    public void fetchReportData()
    {
        try {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, DatabaseHandler.api_reports_url,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String sResponse) {
                            try {
                                JSONObject json = new JSONObject(sResponse);
                                // Only the first element of "results" is used; an empty array
                                // leaves the report unchanged.
                                if (json.getInt("success") == 1) { // REQUEST IS SUCCESSFULL
                                    JSONArray _results = json.getJSONArray("results");
                                    if (_results.length() > 0) {
                                        report.populateSingleReportDataFromJSON(_results.getJSONObject(0));
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(e.getClass().getName(), e.getMessage(), e);
                            }
                            // Runs even when the request reported failure or parsing threw, so the
                            // screen always renders whatever the report currently holds.
                            updateUIStatus();
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // Transport or HTTP errors show an alert only; the UI is not
                            // re-rendered.
                            DatabaseHandler.showAlert(getString(R.string.error_server_exception), ShowReportActivity.this);
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError
                {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("action", "getReport");
                    params.put("idreport", String.valueOf(report.getIdReport()));
                    params.put("uid", UserFunctions.uid);
                    params.put("email", UserFunctions.email);

                    return params;
                }
            };

            // The screen's one request queue is made on the first fetch and the request is added to it.
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
            requestQueue.add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * App indexing client created in onCreate and connected and disconnected by onStart and
     * onStop.
     */
    private GoogleApiClient client;

    @Override
    public void onStart() {
        super.onStart();

        // The client is connected before the view action starts, because the start call uses the
        // connected client.
        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "ShowReport Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://ar.com.lorvedex.cdirecto/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "ShowReport Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://ar.com.lorvedex.cdirecto/http/host/path")
        );
        // The view action is ended before the client disconnects, mirroring the order in onStart.
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) requestQueue.stop();
    }

    /**
     * Show an fullscreen image.
     */
    private void showFullScreenImage() {
        // Shows the last downloaded bitmap in a full-screen dialog; a tap on the image closes it.
        this.fsImageDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.fsImageDialog.setContentView(R.layout.fullscreenimagedialog);
        ImageView fsImageView = (ImageView) this.fsImageDialog.findViewById(R.id.image);
        fsImageView.setImageBitmap(this.bitmap);
        fsImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fsImageDialog.isShowing())
                    fsImageDialog.dismiss();
            }
        });
        this.fsImageDialog.show();
    }

    /**
     * Downloads one image URL to the external "CDirecto" folder, reporting percent progress to
     * savePrgDialog; doInBackground returns null on success or when the file already exists, and
     * an error text otherwise.
     */
    private class SaveImageTask extends AsyncTask<String, Integer, String> {

        /**
         * Streams and connection are fields so the finally block can close whatever was opened
         * before a failure.
         */
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        File filePath = null, file = null;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread inside execute, before savePicture attaches its cancel
            // listener to this dialog.
            savePrgDialog = new ProgressDialog(ShowReportActivity.this);
            savePrgDialog.setMessage(getString(R.string.downloading_picture_message));
            savePrgDialog.setIndeterminate(false);
            savePrgDialog.setMax(100);
            savePrgDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            savePrgDialog.setCancelable(true);
            savePrgDialog.show();
        }

        @Override
        protected String doInBackground(String... url) {
            try {
                // The target folder must already exist; if it does not, opening the output stream
                // throws and the exception text is returned and shown as a toast.
                filePath = new File(Environment.getExternalStorageDirectory().getPath(),
                        "CDirecto");
                URL _url = new URL(url[0]);
                connection = (HttpURLConnection) _url.openConnection();
                connection.connect();
                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileSize = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                // The local file name is the URL's last path segment, e.g. ".../pics/abc.jpg" is
                // saved as "abc.jpg".
                file = new File(filePath.getAbsolutePath()
                        + "/"+ url[0].substring(url[0].lastIndexOf('/') + 1));
                // An existing file is not downloaded again; returning null makes onPostExecute
                // open the copy already on disk.
                if (file.exists()) {
                    return null;
                }
                output = new FileOutputStream(filePath.getAbsolutePath()
                        + "/"
                        + url[0].substring(url[0].lastIndexOf('/') + 1));

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                while ((count = input.read(data)) > 0) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        if (file.exists())
                            file.delete();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileSize > 0)
                        publishProgress((int) (total * 100 / fileSize));
                    output.write(data, 0, count);
                }

                // Closing here flushes the file before the viewer opens it; the finally block
                // closes the streams again.
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                // Any failure becomes its exception text, which onPostExecute shows as a toast.
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the UI thread with the percent passed to publishProgress.
            savePrgDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {

            if (savePrgDialog.isShowing())
                savePrgDialog.dismiss();
            if (result != null)
                Toast.makeText(ShowReportActivity.this, result, Toast.LENGTH_LONG).show();
            else {
                Intent showImage = new Intent();
                showImage.setAction(android.content.Intent.ACTION_VIEW);
                showImage.setDataAndType(Uri.fromFile(file), "image/*");
                startActivity(showImage);
            }
        }
    }

    /**
     * Loads the report picture for the preview at full resolution; a null result still reaches
     * onPostExecute, which shows an empty image.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap _bitmap = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // An inSampleSize of 1 decodes every pixel, with no downscaling.
            options.inSampleSize = 1;
            try (InputStream in = new java.net.URL(urldisplay).openStream()) {
                _bitmap = BitmapFactory.decodeStream(in,null,options);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return _bitmap;
        }

        /**
         * Stores the bitmap for the full-screen dialog, shows it, and makes the preview open that
         * dialog on tap.
         */
        protected void onPostExecute(Bitmap result) {
            bitmap = result;
            bmImage.setImageBitmap(bitmap);
            bmImage.setVisibility(View.VISIBLE);

            bmImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFullScreenImage();
                }
            });
        }
    }

}
