package ar.com.lorvedex.cdirecto;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import ar.com.lorvedex.cdirecto.classes.FileUtils;
import ar.com.lorvedex.cdirecto.libs.DatabaseHandler;
import ar.com.lorvedex.cdirecto.libs.ShowcaseTipsListener;
import ar.com.lorvedex.cdirecto.libs.UploadService;

import java.io.File;
import java.io.IOException;

public class MainActivity extends Activity {

    private static final int RECORD_REQUEST_CODE = 101;

    private final int PICK_FROM_CAMERA = 2;
    private final int ADD_REPORT = 3;
    private final int ADD_REPORT_WITH_AUDIO = 4;
    private final int ADD_REPORT_WITH_PICTURE = 5;
    private final int SHOW_MY_REPORTS = 6;
    private final int SHOW_MY_GROUPS = 7;
    private final int SHOW_MY_PROFILE = 8;

    private MediaRecorder recorder = null;
    private MediaPlayer player = null;
    private String audioFileName = null;
    private String pictureFileName = null;

    ImageButton btnAddReport;
    ImageButton btnMyReports;
    Button btnMyGroups;
    Button btnMyProfile;
    ImageButton btnAppLogo;
    ImageButton btnAudioCapture;
    ImageButton btnCamera;

    long startTime;

    /* LISTENERS */
    private MediaRecorder.OnErrorListener
            errorListener =
            new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    Toast.makeText(getApplicationContext(), "Error: " + what + ", " + extra, Toast.LENGTH_LONG).show();
                }
            };

    private MediaRecorder.OnInfoListener
            infoListener =
            new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    Toast.makeText(getApplicationContext(), "Warning: " + what + ", " + extra, Toast.LENGTH_LONG).show();
                }
            };

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The file names are kept across recreation, such as a rotation while the camera is open.
        // Without this, pictureFileName would be null when the camera result arrives.
        savedInstanceState.putString("audiofilename", audioFileName);
        savedInstanceState.putString("picturefilename", pictureFileName);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_themed);

        // The upload service is started only on a fresh launch, not on recreation. After a first
        // login it is started from onActivityResult instead.
        if (savedInstanceState != null) {
            audioFileName = savedInstanceState.getString("audiofilename");
            pictureFileName = savedInstanceState.getString("picturefilename");
        } else {
            // Iniciar el servicio de subida
            Intent intent = new Intent(getApplicationContext(), UploadService.class);
            getApplicationContext().startService(intent);
        }

        btnAppLogo = (ImageButton) findViewById(R.id.btnAppLogo);
        btnAppLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browser = new Intent(Intent.ACTION_VIEW);
                browser.setData(Uri.parse(DatabaseHandler.api_document_root));
                startActivity(browser);
            }
        });

        btnAudioCapture = (ImageButton) findViewById(R.id.btnAudioCapture);
        btnAudioCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        btnAudioCapture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int orientation = getWindowManager().getDefaultDisplay().getRotation();
                Log.i("Orientation: ", "" + orientation);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {

                        // If permissions are missing, this requests them and records nothing. The
                        // press must then be repeated once they are granted.
                        if (checkAudioPermissions()) {
                            // Other controls are made unclickable while the button is held, so no
                            // other screen opens mid-recording. They are re-enabled on ACTION_UP
                            // or ACTION_CANCEL.
                            setControlsEnabled(false);
                            // The file name is set before startRecording(), which reads
                            // audioFileName as its output path.
                            audioFileName = FileUtils.getAudioFilename();

                            ///Notificamos al usuario que comenzo la grabacion
                            try {
                                // Any earlier player is released before a new one is created, so
                                // only one MediaPlayer is held at a time. The same pattern is
                                // repeated before each sound.
                                if (player != null) {
                                    player.reset();
                                    player.release();
                                    player = null;
                                }
                                // MediaPlayer.create can return null. The surrounding catch keeps
                                // a failure here from stopping the recording from starting.
                                player = MediaPlayer.create(MainActivity.this, R.raw.shortnotice);
                                player.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            startRecording();
                        }
                        break;
                    }
                    // Releasing the button, or a cancelled gesture, always re-enables the controls
                    // and ends the recording, whether or not one started.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        setControlsEnabled(true);
                        stopRecording();
                        break;
                    }

                    default:
                        break;
                }
                // Returning false lets the view go on handling the event, so the empty click
                // listener still receives its click.
                return false;
            }
        });

        btnCamera = (ImageButton) findViewById(R.id.btnCamera);
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Open the camera

                pictureFileName = FileUtils.getPictureFilename();
                //Creamos archivo vacío
                File newfile = new File(pictureFileName);
                try
                {
                    newfile.createNewFile();
                } catch (IOException e) {}
                Uri outputFileUri = Uri.fromFile(newfile);

                final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                // The result comes back in onActivityResult under PICK_FROM_CAMERA, and
                // pictureFileName is then passed on to the report screen.
                startActivityForResult(cameraIntent,PICK_FROM_CAMERA);

            }
        });

        final DatabaseHandler db = new DatabaseHandler(this);

        btnAddReport = (ImageButton) findViewById(R.id.btnAddReport);
        btnAddReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewReport();
            }
        });

        btnMyReports = (ImageButton) findViewById(R.id.btnMyReports);
        btnMyReports.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMyReports();
            }
        });

        // Boton Mis grupos
        btnMyGroups = (Button) findViewById(R.id.btnMyGroups);

        btnMyGroups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Crear el intent para llamar a la pantalla de Mis grupos
                Intent myGroups = new Intent(getApplicationContext(), MyGroupsActivity.class);
                startActivityForResult(myGroups, SHOW_MY_GROUPS);
            }
        });

        // Boton Mi Perfil
        btnMyProfile = (Button) findViewById(R.id.btnMyProfile);

        btnMyProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Crear el intent para llamar a la pantalla de Mi perfil
                Intent myAccount = new Intent(getApplicationContext(), MyAccountActivityCoordinator.class);
                startActivityForResult(myAccount, SHOW_MY_PROFILE);
            }
        });

        // With no stored user data, the login screen opens under TRY_TO_LOGIN, and the tips are
        // shown only after a successful login.
        if (db.loadUserData()) {
            showCase();
        } else {
            // Crear el intent para llamar a la pantalla de Login
            Intent login = new Intent(getApplicationContext(), LoginActivity.class);
            // TRY_TO_LOGIN is handled by the first case in onActivityResult. If login data still
            // cannot be loaded there, the activity finishes.
            startActivityForResult(login, LoginActivity.TRY_TO_LOGIN);
        }

        // Asks for the recording permissions up front, so the first press on the audio button can
        // record.
        checkAudioPermissions();

    }

    private void showMyReports() {
        // Crear el intent para llamar a la pantalla de Mis denuncias
        Intent myReports = new Intent(getApplicationContext(), MyReportsActivity.class);
        // Agregar a los parametros el id_parent
        myReports.putExtra("idparent", new Long(-1));
        // Hacer el llamado esperando respuesta
        startActivityForResult(myReports, SHOW_MY_REPORTS);
    }

    private void addNewReport() {
        // Crear el intent para llamar a la pantalla de Agregar denuncias
        Intent addReport = new Intent(getApplicationContext(), ReportActivityCoordinator.class);
        // Agregar a los parametros el id_parent
        addReport.putExtra("idparent", new Long(-1));
        // Hacer el llamado esperando respuesta
        startActivityForResult(addReport, ADD_REPORT);
    }

    // Check for permission to record audio
    private boolean checkAudioPermissions() {
        int permissionCheck1 = ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO);
        int permissionCheck2 = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Both permissions are asked in one request, since a second request made while one is
        // pending is dropped. The result is false whenever either permission is missing.
        if (permissionCheck1 != PackageManager.PERMISSION_GRANTED || permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
            makeRequest(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return false;
        } else {
            // Permission has already been granted
            return true;
        }
    }

    protected void makeRequest(String... what) {
        ActivityCompat.requestPermissions(this,
                what,
                RECORD_REQUEST_CODE);
    }

    /**
     * The audio button is left out, since it is the one being held.
     */
    private void setControlsEnabled(boolean state) {
        findViewById(R.id.btnMyGroups).setClickable(state);
        findViewById(R.id.btnMyReports).setClickable(state);
        findViewById(R.id.btnAddReport).setClickable(state);
        findViewById(R.id.btnMyProfile).setClickable(state);
        findViewById(R.id.btnCamera).setClickable(state);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning false keeps the menu from being shown, even though it is inflated.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Process the returning intents
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A new handler is created on each call, as in onCreate and showCase.
        final DatabaseHandler db = new DatabaseHandler(this);

        switch (requestCode) {

            case LoginActivity.TRY_TO_LOGIN:

                // El login fue exitoso
                if (db.loadUserData()) {
                    // Iniciar el servicio de subida
                    Intent intent = new Intent(getApplicationContext(), UploadService.class);
                    getApplicationContext().startService(intent);
                    showCase();
                } else {
                    // Fallo el login, salir de la app
                    finish();
                }
                break;

            case PICK_FROM_CAMERA:

                if (resultCode == RESULT_OK) {
                    if (player != null) {
                        player.reset();
                        player.release();
                        player = null;
                    }
                    player = MediaPlayer.create(MainActivity.this, R.raw.recordaccepted);
                    player.start();
                    Toast.makeText(getApplicationContext(), getString(R.string.starting_report), Toast.LENGTH_SHORT).show();

                    Intent addReport = new Intent(getApplicationContext(), ReportActivityCoordinator.class);
                    addReport.putExtra("picturefilename", pictureFileName);
                    startActivityForResult(addReport, ADD_REPORT_WITH_PICTURE);
                }
            // No break above: a camera result, accepted or cancelled, falls through to here, so
            // the add-report wizard tip is shown after any camera return as well as after
            // ADD_REPORT.
            case ADD_REPORT: //Despues de ir a la pantalla "Agregue un reporte"

                // Activar la coleccion de tips
                db.showTip(btnMyReports, ShowcaseTipsListener.ADD_REPORT_WIZARD,
                        R.string.addreport_wizard_completed, R.string.tap_button_to_continue,
                        true, true, null);
                break;

        }
    }

    /**
     * The source, format and encoder are set before the output file, and prepare() is called
     * before start(), as MediaRecorder requires.
     */
    private void startRecording() {
        //we use the MediaRecorder class to record
        recorder = new MediaRecorder();
        //In order to record audio we need to set a recording source
        //here we specify using the microphone of the device
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        //then we set the format of the file to be recorded, in this case 3GPP
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        //we must also set an encoder for the audio recording
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        //now we set the file name for the recording -- this is where the
        //recording will be stored on the device
        recorder.setOutputFile(audioFileName);
        recorder.setOnErrorListener(errorListener);
        recorder.setOnInfoListener(infoListener);

        //Call prepare, which prepares the default settings for the recorder
        //then start the recording
        try {
            // If prepare() or start() fails, the exception is printed and the recorder released
            // and cleared, so stopRecording() takes no take from it.
            recorder.prepare();
            // startTime is set only after prepare() succeeds. It is the reference stopRecording()
            // uses for the 2-second threshold.
            startTime = System.nanoTime();
            recorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
        } catch (IOException e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
        }

    }

    private void stopRecording() {
        // ACTION_UP can arrive when ACTION_DOWN started no recording, for example when permissions
        // were missing or the recorder failed to start. The null check makes that case a no-op.
        if (recorder != null) {
            // stop() lanza RuntimeException si no se recibieron datos validos,
            // por lo que la grabacion se detiene siempre y solo si dura 2 segundos o mas comienzo la denuncia.
            try {
                // Elapsed seconds since recorder.start(), from nanoTime, so wall-clock changes do
                // not affect it. For example, 2,500,000,000 ns gives 2.5, which starts a report.
                double estimatedTime = (System.nanoTime() - startTime) / 1e9;
                try {
                    // stop() throws a RuntimeException when no valid data was captured, as on a
                    // very short press. The exception is swallowed so that reset() and release()
                    // still run and the recorder is not leaked.
                    recorder.stop();
                } catch (RuntimeException e) {

                }
                recorder.reset();
                recorder.release();

                // Only recordings of 2 seconds or more open the report screen with the audio file.
                // Shorter ones play the rejection sound and leave the file unused.
                if (estimatedTime >= 2) {
                    if (player != null) {
                        player.reset();
                        player.release();
                        player = null;
                    }
                    player = MediaPlayer.create(MainActivity.this, R.raw.recordaccepted);
                    player.start();
                    Toast.makeText(getApplicationContext(), getString(R.string.starting_report), Toast.LENGTH_SHORT).show();
                    // Crear el intent para llamar a la pantalla de Agregar denuncias
                    Intent addReport = new Intent(getApplicationContext(), ReportActivityCoordinator.class);
                    // Agregar a los parametros el audiofilename
                    addReport.putExtra("audiofilename", audioFileName);
                    // Hacer el llamado esperando respuesta
                    startActivityForResult(addReport, ADD_REPORT_WITH_AUDIO);
                } else {
                    if (player != null) {
                        player.reset();
                        player.release();
                        player = null;
                    }
                    player = MediaPlayer.create(MainActivity.this, R.raw.recordrejected);
                    player.start();

                    Toast.makeText(getApplicationContext(), getString(R.string.error_recording_too_short), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when an exception occurred above, so the next ACTION_UP with no
            // recording in progress does nothing.
            recorder = null;
        }
    }

    /* TIPS */

    private void showCase() {

        final DatabaseHandler db = new DatabaseHandler(this);

        // The tips are chained: each one's click listener shows the next, in the order logo,
        // groups, profile, camera, record, add report, my reports, then the add-report wizard
        // prompt.
        db.showTip(btnAppLogo, ShowcaseTipsListener.WELCOME_LOGO,
                R.string.welcome_help, R.string.tap_circle_to_continue,
                true, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        db.showTip(btnMyGroups, ShowcaseTipsListener.MY_GROUPS,
                                R.string.mygroups_help, R.string.tap_circle_to_continue,
                                true, false, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        db.showTip(btnMyProfile, ShowcaseTipsListener.MY_PROFILE,
                                                R.string.myprofile_help, R.string.tap_circle_to_continue,
                                                true, false, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        db.showTip(btnCamera, ShowcaseTipsListener.OTF_CAMERA,
                                                                R.string.onthefly_camera_help, R.string.tap_circle_to_continue,
                                                                true, false, new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        db.showTip(btnAudioCapture, ShowcaseTipsListener.OTF_RECORD,
                                                                                R.string.onthefly_record_help, R.string.tap_circle_to_continue,
                                                                                true, false, new View.OnClickListener() {
                                                                                    @Override
                                                                                    public void onClick(View v) {
                                                                                        db.showTip(btnAddReport, ShowcaseTipsListener.ADD_REPORT,
                                                                                                R.string.addreport_help, R.string.tap_circle_to_continue,
                                                                                                true, false, new View.OnClickListener() {
                                                                                                    @Override
                                                                                                    public void onClick(View v) {
                                                                                                        db.showTip(btnMyReports, ShowcaseTipsListener.MY_REPORTS,
                                                                                                                R.string.myreports_help, R.string.tap_circle_to_continue,
                                                                                                                true, false, new View.OnClickListener() {
                                                                                                                    @Override
                                                                                                                    public void onClick(View v) {
                                                                                                                        // The last tip is passed a null listener, so the
                                                                                                                        // chain ends here.
                                                                                                                        db.showTip(btnAddReport, ShowcaseTipsListener.ADD_REPORT,
                                                                                                                                R.string.addreport_wizard, R.string.tap_button_to_continue,
                                                                                                                                true, true, null);
                                                                                                                    }
                                                                                                                });
                                                                                                    }
                                                                                                });
                                                                                    }
                                                                                });
                                                                    }
                                                                });
                                                    }
                                                });
                                    }
                                });
                    }
                });

    }
}
