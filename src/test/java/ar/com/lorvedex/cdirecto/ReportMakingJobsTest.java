/*
 * Robolectric tests that drive the report-making flows through the app's real screens: recording
 * and the camera on the main screen, the four editor pages, the map screen, saving, and the retry
 * of unsent reports. The geocoder and recorder are swapped for shadows declared in this class.
 * setUp points DatabaseHandler at the server owned by the class rule, logs in under a new address
 * and grants permissions. It also records every created media player so soundPlaying can inspect
 * the newest one. A typical test builds an activity, works its views, idles the main looper, waits
 * with waitUntilSent until the stored reports are gone, and reads the sent report back from the
 * backend with onlyReport.
 */
package ar.com.lorvedex.cdirecto;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ar.com.lorvedex.cdirecto.classes.Report;
import ar.com.lorvedex.cdirecto.libs.DatabaseHandler;
import ar.com.lorvedex.cdirecto.libs.UploadService;
import ar.com.lorvedex.cdirecto.libs.UserFunctions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The class-level Config registers PhoneGeocoder for every test here; a test's own Config adds
 * further shadows, as the NoMatchGeocoder and UnwritableRecorder tests do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReportMakingJobsTest.PhoneGeocoder.class)
public class ReportMakingJobsTest {
    /**
     * A single backend is created for the whole class and shared by every test; setUp logs in
     * under a new address in each test.
     */
    @ClassRule
    public static final BackendRule backend = new BackendRule();

    /** The host's geocoder: one address line for any point, and the named place for a search. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        /**
         * Returning true lets app code that checks Geocoder.isPresent go on to call the lookups
         * below instead of skipping them.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Locale.US fixes the decimal point and three decimals are kept, so the point -34.6,
            // -58.4 becomes "Calle -34.600 -58.400", the exact text the map tests expect.
            return Collections.singletonList(address(String.format(Locale.US, "Calle %.3f %.3f", lat, lng), lat, lng));
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Any search lands on the fixed point -34.5, -58.5, and the text typed is followed by
            // " 100": "Florida" gives "Florida 100".
            return Collections.singletonList(address(name + " 100", -34.5, -58.5));
        }

        static Address address(String line, double lat, double lng) {
            Address a = new Address(Locale.getDefault());
            a.setAddressLine(0, line);
            a.setLatitude(lat);
            a.setLongitude(lng);
            return a;
        }
    }

    /** The host's geocoder when it finds no place for a name: null, as the platform allows. */
    @Implements(Geocoder.class)
    public static class NoMatchGeocoder extends PhoneGeocoder {
        /**
         * Returning null instead of an empty list exercises the app's handling of a lookup that
         * finds nothing.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return null;
        }
    }

    /** The host's recorder when it cannot get ready (its output file cannot be made). */
    @Implements(MediaRecorder.class)
    public static class UnwritableRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void prepare() {
            // Throwing from prepare makes every attempt to start a take fail before recording
            // begins.
            throw new IllegalStateException("cannot create the output file");
        }
    }

    /**
     * A new address for each test, set in setUp.
     */
    private String email;
    /**
     * Shadows of every MediaPlayer the app creates during the test, in creation order; the last
     * entry is the newest player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The server is set before logging in, so the login and the app's later requests go to the
        // class rule's backend.
        DatabaseHandler.setServer(backend.server().baseUrl());
        // System.nanoTime makes the address differ from one test to the next, so each test gets a
        // new account.
        email = "u" + System.nanoTime() + "@mail.example";
        TestHost.loginAs("Ana Prueba", email, "secreta1");
        Application app = RuntimeEnvironment.getApplication();
        // These three permissions are granted up front; the unknown-address map test takes
        // location away again to reach the permission question.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Every media source is reported as 500 ms long with no preparation delay, so players can
        // be prepared and started at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Each test starts from report type 4; the custom-type test checks that saving changes it
        // to 7.
        UserFunctions.last_report_type = 4;
    }

    // ------------------------------------------------------------------ helpers

    private static void idle(long ms) {
        // The main looper's clock is moved forward by ms and every task that falls due runs; with
        // 0 it runs only what is already pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The recorders time a take by System.nanoTime, the host's real clock: the test holds that long. */
    private static void hold(long ms) throws InterruptedException {
        // The thread sleeps for real so that System.nanoTime advances, and the looper clock is
        // then advanced by the same amount so delayed UI tasks also fire.
        Thread.sleep(ms);
        idle(ms);
    }

    private static void touch(View v, int action) {
        // The event sits at 0, 0; only the action matters to the record button. idle(0) then runs
        // whatever the touch posted.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        idle(0);
    }

    /**
     * Writes a blank w by h JPEG and then sets its EXIF orientation in a second step, because
     * Bitmap.compress writes no orientation tag.
     */
    private static void writeJpeg(String path, int w, int h, int exifOrientation) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
        exif.saveAttributes();
    }

    private static byte[] fetch(String relative) throws Exception {
        // The relative path returned by the backend is resolved against api_document_root, and the
        // stream is copied one byte at a time until read returns -1.
        try (InputStream in = new URL(DatabaseHandler.api_document_root + relative).openStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) out.write(b);
            return out.toByteArray();
        }
    }

    private MainActivity mainScreen() {
        // Whatever the main screen starts on launch is drained here, so a later
        // getNextStartedActivity returns only what the test itself triggered.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        return main;
    }

    private static ReportActivityCoordinator editor(Intent intent) {
        // idle(0) after setup lets the pages finish the work they posted while starting.
        ReportActivityCoordinator editor = Robolectric.buildActivity(ReportActivityCoordinator.class, intent).setup().get();
        idle(0);
        return editor;
    }

    /** The raw sound the latest player plays. */
    private int soundPlaying() {
        // Fails if the newest player was never started. If no player was created at all,
        // players.get(-1) throws.
        ShadowMediaPlayer last = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, last.getState());
        return last.getSourceResId();
    }

    private static <T extends View> T view(Activity a, int id) {
        return a.findViewById(id);
    }

    /**
     * Asks the backend for the reports under idParent and asserts that exactly one exists. Tests
     * pass -1 for a report saved without a parent, and the parent's id for a sub-report.
     */
    private JSONObject onlyReport(long idParent) throws Exception {
        JSONObject reply = TestHost.post(DatabaseHandler.api_reports_url, "action", "getReports", "uid", UserFunctions.uid,
                "email", UserFunctions.email, "idparent", String.valueOf(idParent), "idmygroup", "-1");
        assertEquals(1, reply.getJSONArray("results").length());
        return reply.getJSONArray("results").getJSONObject(0);
    }

    private String latestAlert() {
        // Message of the newest AlertDialog; it fails if no dialog has been shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @SuppressWarnings("unchecked")
    private static <T> T page(ReportActivityCoordinator editor, Class<T> cls) {
        // Returns the first fragment of that class in the editor's support fragment manager, so a
        // page that was never created fails here.
        for (Object f : editor.getSupportFragmentManager().getFragments())
            if (cls.isInstance(f)) return (T) f;
        throw new AssertionError(cls.getSimpleName() + " not shown");
    }

    private static Intent nextForResult(Activity a) {
        // Fails with a null pointer if nothing was started for a result.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /** Takes a picture with page 1's camera choice: the host writes it where the app asked. */
    private static String pictureFromCamera(ReportActivityCoordinator editor, int w, int h, int exif) throws Exception {
        // In the picture chooser, item 0 is the camera; the HD test uses item 1 for the gallery.
        view(editor, R.id.btnPicture).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = nextForResult(editor);
        // The app names the output file through EXTRA_OUTPUT; the test writes the JPEG there, as a
        // camera app would.
        String path = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        writeJpeg(path, w, h, exif);
        // The result carries no data, because the picture is already in the file the app chose.
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
        idle(0);
        return path;
    }

    private static void tapMap(View map) {
        // A down and an up at one quarter of the view's width and height make a single tap away
        // from the centre.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, map.getWidth() / 4f, map.getHeight() / 4f, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.getWidth() / 4f, map.getHeight() / 4f, 0));
        idle(0);
    }

    private static void waitUntilSent() {
        // The loop ends once recoverAllStoredReports returns null, the value these tests take to
        // mean that no stored report is left to send.
        TestHost.idleUntil(() -> new DatabaseHandler(RuntimeEnvironment.getApplication()).recoverAllStoredReports() == null);
    }

    private static <T extends View> T find(View root, Class<T> cls) {
        // Depth-first search that checks the root before its children and returns the first match,
        // or null.
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), cls);
                if (found != null) return found;
            }
        return null;
    }

    /** The one marker the map stand-in holds (read from the stand-in, which draws but does not tell). */
    private static com.google.android.gms.maps.model.LatLng marker(android.support.v4.app.Fragment mapFragment) throws Exception {
        // The fragment exposes no markers, so they are read by reflection from its map field and
        // then from the map's markers list. Exactly one marker is expected.
        java.lang.reflect.Field mapField = mapFragment.getClass().getDeclaredField("map");
        mapField.setAccessible(true);
        Object map = mapField.get(mapFragment);
        java.lang.reflect.Field markers = map.getClass().getDeclaredField("markers");
        markers.setAccessible(true);
        List<?> list = (List<?>) markers.get(map);
        assertEquals(1, list.size());
        return ((com.google.android.gms.maps.model.Marker) list.get(0)).getPosition();
    }

    private static void search(android.app.Fragment places, String text) {
        // The fragment's root view is the text field itself. The search is started through the
        // keyboard's search action, not by a button.
        EditText field = (EditText) places.getView();
        field.setText(text);
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        idle(0);
    }

    private static void phoneAt(double lat, double lng) {
        android.location.LocationManager lm = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // Enabling the GPS provider and setting a last known fix with 5 m accuracy lets the app
        // read this point as the phone's position.
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField only looks at the object's own class, so the field must be declared
        // there and not in a superclass.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static AlertDialog alert() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    // ------------------------------------------------------------------ jobs

    /** Holding the record button 2 s or more opens the editor with the audio; less is refused. */
    @Test
    public void holdToRecordOpensEditorWithAudioAndRefusesShortPresses() throws Exception {
        // Pressing the record button starts a take, and how long it is held decides between
        // keeping it and refusing it.
        MainActivity main = mainScreen();
        View record = view(main, R.id.btnAudioCapture);

        // The short sound marks the start of the take.
        touch(record, MotionEvent.ACTION_DOWN);
        assertEquals(R.raw.shortnotice, soundPlaying());
        // Every other button on the main screen stays unclickable while a take is in progress.
        for (int id : new int[]{R.id.btnCamera, R.id.btnAddReport, R.id.btnMyReports, R.id.btnMyGroups, R.id.btnMyProfile})
            assertFalse(view(main, id).isClickable());
        // 1000 ms is under the 2 s minimum, so this release is refused with a toast and the
        // rejection sound, and nothing is opened.
        hold(1000);
        touch(record, MotionEvent.ACTION_UP);
        assertEquals(main.getString(R.string.error_recording_too_short), ShadowToast.getTextOfLatestToast());
        assertEquals(R.raw.recordrejected, soundPlaying());
        assertNull(shadowOf(main).getNextStartedActivity());
        // After a refusal the other buttons take clicks again.
        assertTrue(view(main, R.id.btnCamera).isClickable());
        touch(record, MotionEvent.ACTION_DOWN);
        touch(record, MotionEvent.ACTION_CANCEL); // a system dialog takes the press: it ends as a release
        assertEquals(R.raw.recordrejected, soundPlaying());
        assertTrue(view(main, R.id.btnCamera).isClickable());

        touch(record, MotionEvent.ACTION_DOWN);
        // 2000 ms reaches the minimum, so this take is kept.
        hold(2000);
        touch(record, MotionEvent.ACTION_UP);
        assertEquals(main.getString(R.string.starting_report), ShadowToast.getTextOfLatestToast());
        assertEquals(R.raw.recordaccepted, soundPlaying());
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportActivityCoordinator.class.getName(), opened.getComponent().getClassName());
        // The editor receives the take's file path through the audiofilename extra.
        String audio = opened.getStringExtra("audiofilename");
        assertNotNull(audio);

        ReportActivityCoordinator editor = editor(opened);
        assertEquals(audio, editor.getReport().getAudioPath());
        // The listen button appears on page 1 once the report holds audio.
        assertEquals(View.VISIBLE, view(editor, R.id.btnListenAudio).getVisibility());
    }

    /** A picture taken with the main screen's camera opens the editor showing it. */
    @Test
    public void cameraOnMainScreenOpensEditorWithThePicture() throws Exception {
        MainActivity main = mainScreen();
        view(main, R.id.btnCamera).performClick();
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        String path = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        // Playing the camera's part: the file named in EXTRA_OUTPUT is written before the result
        // is delivered.
        writeJpeg(path, 64, 48, ExifInterface.ORIENTATION_NORMAL);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);

        Intent opened = shadowOf(main).getNextStartedActivity();
        // The editor is opened with the picture's path in the picturefilename extra.
        assertEquals(path, opened.getStringExtra("picturefilename"));
        ReportActivityCoordinator editor = editor(opened);
        assertEquals(path, editor.getReport().getPicturePath());
        assertNotNull(((ImageView) view(editor, R.id.ivReport)).getDrawable());
    }

    /** "add report" opens page 1; pages 1-3 filled as a user would; saving sends it with its files. */
    @Test
    public void editorPagesFillAReportThatIsSavedAndSentWithItsFiles() throws Exception {
        MainActivity main = mainScreen();
        view(main, R.id.btnAddReport).performClick();
        ReportActivityCoordinator editor = editor(shadowOf(main).getNextStartedActivity());
        ViewPager pager = view(editor, R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        // A top-level report gets four pages; a sub-report gets two.
        assertEquals(4, pager.getAdapter().getCount());
        Report report = editor.getReport();

        // page 1: picture with its EXIF turn, a tap turns it again
        pictureFromCamera(editor, 80, 40, ExifInterface.ORIENTATION_ROTATE_90);
        // ROTATE_90 in the EXIF gives rotation 90. The 80 by 40 picture is shown turned, so its
        // bitmap is 40 wide.
        assertEquals(90, report.getRotation());
        ImageView picture = view(editor, R.id.ivReport);
        assertEquals(40, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        // Each tap adds 90 degrees: 180 shows the picture 80 wide again, and the next tap gives
        // 270.
        picture.performClick();
        assertEquals(180, report.getRotation());
        assertEquals(80, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        picture.performClick();
        assertEquals(270, report.getRotation());
        // a second camera capture, cancelled, keeps this picture
        String taken = report.getPicturePath();
        view(editor, R.id.btnPicture).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Cancelling the camera must keep both the earlier path and its file.
        shadowOf(editor).receiveResult(nextForResult(editor), Activity.RESULT_CANCELED, null);
        assertEquals(taken, report.getPicturePath());
        assertTrue(new File(taken).exists());

        // record 2 s, then play
        View record = view(editor, R.id.btnAudioCapture);
        // On page 1 the button toggles: one click starts the take and the next stops it, with no
        // holding.
        record.performClick();
        // 2100 ms leaves a margin above the 2 s minimum.
        hold(2100);
        record.performClick();
        assertEquals(editor.getString(R.string.recording_ok), ShadowToast.getTextOfLatestToast());
        byte[] audio = "AUDIO-3GP-BYTES".getBytes("UTF-8");
        // The file is overwritten with known bytes after the take, so the uploaded audio can be
        // compared byte for byte.
        Files.write(new File(report.getAudioPath()).toPath(), audio);
        view(editor, R.id.btnListenAudio).performClick();
        assertEquals(editor.getString(R.string.message_playing_audio),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // flags: HD refused on the free plan, public kept, GPS box off and free
        CheckBox hd = view(editor, R.id.chkHdPicture);
        // Under the plan in effect after login the HD box is refused: it stays unchecked and an
        // alert explains why.
        hd.performClick();
        assertFalse(hd.isChecked());
        assertEquals(editor.getString(R.string.error_cannot_upload_hdpictures), latestAlert());
        // Checking public is what the backend later returns as "t".
        view(editor, R.id.chkPublic).performClick();
        CheckBox gps = view(editor, R.id.chkSaveGPSLocation);
        // With GPS not mandatory the box starts unchecked and stays editable; the mandatory-GPS
        // test shows the opposite.
        assertFalse(gps.isChecked());
        assertTrue(gps.isEnabled());
        ((EditText) view(editor, R.id.etAddress)).setText("Av. Corrientes 1234");

        // page 2: description, speech, value
        pager.setCurrentItem(1);
        idle(0);
        EditText description = view(editor, R.id.etReportDescription);
        description.setText("Bache en la calzada");
        view(editor, R.id.btnSpeech).performClick();
        Intent speech = nextForResult(editor);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        // The recognised text is added to what was already typed, on a new line.
        shadowOf(editor).receiveResult(speech, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("muy profundo"))));
        assertEquals("Bache en la calzada\nmuy profundo", description.getText().toString());
        ((EditText) view(editor, R.id.etValue)).setText("12.5");

        // page 3: a type button sets type and colour
        pager.setCurrentItem(2);
        idle(0);
        // The health button selects type 3. The report takes the button's label as its type name.
        view(editor, R.id.btnHealth).performClick();
        assertEquals(3, report.getIdType());
        assertEquals(((TextView) view(editor, R.id.btnHealth)).getText().toString(), report.getType());
        // The colour is the type's entry in report_types_colors with the alpha byte masked off,
        // written as #RRGGBB; for example 0xFF112233 becomes "#112233".
        String healthColor = String.format("#%06X", editor.getResources().getIntArray(R.array.report_types_colors)[3] & 0xFFFFFF);
        assertEquals(healthColor, report.getColor());

        // save from page 1
        pager.setCurrentItem(0);
        view(editor, R.id.btnSaveReport).performClick();
        // Saving finishes the editor with RESULT_OK; sending goes on afterwards, so the test waits
        // for the store to empty.
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        waitUntilSent();

        JSONObject sent = onlyReport(-1);
        assertEquals("Bache en la calzada\nmuy profundo", sent.getString("description"));
        assertEquals(12.5, sent.getDouble("value"), 0.001);
        assertEquals(3, sent.getInt("idtype"));
        assertEquals(healthColor, sent.getString("color"));
        assertEquals("Av. Corrientes 1234", sent.getString("address"));
        assertEquals("t", sent.getString("public"));
        // The uploaded audio matches the bytes written into the take.
        assertArrayEquals(audio, fetch(sent.getString("audio")));
        byte[] jpeg = fetch(sent.getString("picture"));
        // The uploaded JPEG is 40 wide, so the picture was sent turned by the final rotation of
        // 270.
        assertEquals(40, android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        // HD was refused, so no HD picture was sent.
        assertTrue(sent.isNull("hdpicture"));
    }

    /** Map: page 1's map button opens the map screen in edit mode; its GPS point, tap and search come back. */
    @Test
    public void mapScreenFromPage1ShowsTheGpsPointAndHandsBackTapOrSearch() throws Exception {
        // The phone's position is set before the editor starts, so the GPS box reads this point.
        phoneAt(-34.6, -58.4);
        ReportActivityCoordinator editor = editor(new Intent(RuntimeEnvironment.getApplication(), ReportActivityCoordinator.class));
        Report report = editor.getReport();
        view(editor, R.id.chkSaveGPSLocation).performClick();
        view(editor, R.id.btnShowMap).performClick();
        Intent open = nextForResult(editor);
        assertEquals(ReportActivityShowMap.class.getName(), open.getComponent().getClassName());

        // Robolectric does not launch the started activity, so the map screen is built from the
        // intent by hand.
        ReportActivityShowMap map = Robolectric.buildActivity(ReportActivityShowMap.class, open).setup().get();
        idle(0);
        android.support.v4.app.Fragment area = map.getSupportFragmentManager().findFragmentById(R.id.location_map);
        assertEquals(-34.6, marker(area).latitude, 1e-6);
        android.app.Fragment places = map.getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
        // The address field holds the geocoder's line followed by a newline.
        assertEquals("Calle -34.600 -58.400\n", ((EditText) places.getView()).getText().toString());
        view(map, R.id.btnSaveLocation).performClick();
        // The map's result is handed back to the editor as if the map screen had finished.
        shadowOf(editor).receiveResult(open, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        idle(0);
        // Positions are held as degrees times a million: -34.6 gives -34600000.
        assertEquals(-34600000, report.getGpsLocation().getLatitudeE6());
        assertEquals(-34600000, report.getMapLocation().getLatitudeE6());
        assertEquals("Calle -34.600 -58.400\n", ((EditText) view(editor, R.id.etAddress)).getText().toString());
        // The GPS label prints both coordinates with %f, six decimals each, separated by "; ".
        assertEquals(String.format("%1$f; %2$f", -34.6, -58.4), ((TextView) view(editor, R.id.tvGPSLocation)).getText().toString());

        // a tap moves the point and the address follows; a search moves it again
        view(editor, R.id.btnShowMap).performClick();
        open = nextForResult(editor);
        // A new map screen is built from the new intent for the tap.
        map = Robolectric.buildActivity(ReportActivityShowMap.class, open).setup().get();
        idle(0);
        area = map.getSupportFragmentManager().findFragmentById(R.id.location_map);
        tapMap(area.getView());
        view(map, R.id.btnSaveLocation).performClick();
        Intent tapped = shadowOf(map).getResultIntent();
        // The tap moves the point to a greater latitude than the GPS point, and the returned
        // latitude matches the marker that is now shown.
        assertTrue(tapped.getIntExtra("mapLocationLatitude", -1) > -34600000);
        assertEquals(tapped.getIntExtra("mapLocationLatitude", -1) / 1e6, marker(area).latitude, 1e-6);
        assertTrue(tapped.getStringExtra("address").startsWith("Calle "));

        // A new map screen from the same intent runs the search, so it starts from the point the
        // editor handed over and not from the tap.
        map = Robolectric.buildActivity(ReportActivityShowMap.class, open).setup().get();
        idle(0);
        search(map.getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment), "Florida");
        view(map, R.id.btnSaveLocation).performClick();
        shadowOf(editor).receiveResult(open, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        idle(0);
        // The search result "Florida 100" at -34.5 becomes the report's address and map point.
        assertEquals("Florida 100", report.getAddress());
        assertEquals(-34500000, report.getMapLocation().getLatitudeE6());
    }

    /** Page 2's date, time and groups, page 3's custom type, page 4's search and GPS centre, as sent. */
    @Test
    public void pages2To4DateGroupsCustomTypeAndPlaceSearchAreSent() throws Exception {
        // The group is created directly on the backend.
        long idGroup = TestHost.post(DatabaseHandler.api_reports_url, "action", "createGroup", "uid", UserFunctions.uid,
                "email", UserFunctions.email, "name", "Vecinos").getLong("idgroup");
        final boolean[] loaded = {false};
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        // Loading my groups through DatabaseHandler is asynchronous; the callback sets the flag,
        // and the test idles until it has run.
        db.getMyGroups(m -> loaded[0] = true);
        TestHost.idleUntil(() -> loaded[0]);
        phoneAt(-34.6, -58.4);
        ReportActivityCoordinator editor = editor(new Intent(RuntimeEnvironment.getApplication(), ReportActivityCoordinator.class));
        Report report = editor.getReport();
        ViewPager pager = view(editor, R.id.pager);

        pager.setCurrentItem(1);
        view(editor, R.id.btnPickDateTime).performClick();
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.DatePicker) picker.findViewById(R.id.dpReportEventDate)).updateDate(2020, 0, 15);
        android.widget.TimePicker time = picker.findViewById(R.id.tpReportEventTime);
        time.setHour(9);
        time.setMinute(5);
        assertEquals("2020/01/15 09:05", ((TextView) view(editor, R.id.tvDateTime)).getText().toString());
        view(editor, R.id.btnManageGroups).performClick();
        android.widget.ListView groups = alert().getListView();
        // Picks the first group in the list, which is the one just created, and confirms with the
        // positive button.
        groups.performItemClick(groups.getAdapter().getView(0, null, groups), 0, 0);
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(String.valueOf(idGroup), report.getGroupsArrayText());

        // page 3: custom type asks a colour, then a name of 5 to 20 characters
        pager.setCurrentItem(2);
        idle(0);
        int[] alter = editor.getResources().getIntArray(R.array.report_types_alter_colors);
        view(editor, R.id.btnCustom).performClick();
        // The names have 4, 21 and 6 characters. Only the last one fits the 5 to 20 rule, which is
        // why the check below tests for length 6.
        for (String name : new String[]{"Ruid", "Ruidos molestos de ob", "Ruidos"}) {
            idle(0);
            android.app.DialogFragment swatches = (android.app.DialogFragment) editor.getFragmentManager().findFragmentByTag("picker_tag");
            // The first swatch in the picker sets the colour from report_types_alter_colors[0].
            find(swatches.getDialog().getWindow().getDecorView(), com.android.colorpicker.ColorPickerSwatch.class).performClick();
            idle(0);
            assertEquals(String.format("#%06X", alter[0] & 0xFFFFFF), report.getColor());
            AlertDialog naming = alert();
            find(naming.getWindow().getDecorView(), EditText.class).setText(name);
            naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(0);
            if (name.length() != 6) { // refused: its OK opens the picker again
                assertEquals(editor.getString(R.string.invalid_type_name), latestAlert());
                // Closing the refusal reopens the colour picker, so the loop picks a colour again
                // before naming.
                alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
        }
        // A custom type gets id 7, and its name becomes the button's label.
        assertEquals(7, report.getIdType());
        assertEquals("Ruidos", report.getType());
        assertEquals("Ruidos", ((TextView) view(editor, R.id.btnCustom)).getText().toString());

        // page 4: the GPS centre, then a place search
        pager.setCurrentItem(3);
        idle(0);
        ReportActivityPage4 page4 = page(editor, ReportActivityPage4.class);
        // The GPS point is put on the report directly, and centring on GPS then moves the page 4
        // marker there.
        report.setGpsLocation(new com.google.android.maps.GeoPoint(-34600000, -58400000));
        page4.getView().findViewById(R.id.btnCenterGPS).performClick();
        android.support.v4.app.Fragment page4Map = page4.getChildFragmentManager().findFragmentById(R.id.location_map);
        assertEquals(-58.4, marker(page4Map).longitude, 1e-6);
        assertTrue(report.getAddress().startsWith("Calle -34.600 -58.400"));
        // The page 4 place search is found through the activity's framework fragment manager, not
        // through the page's own fragments.
        search(editor.getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment), "Florida");
        assertEquals("Florida 100", report.getAddress());
        assertEquals(-58500000, report.getMapLocation().getLongitudeE6());
        assertEquals(-58.5, marker(page4Map).longitude, 1e-6);

        pager.setCurrentItem(0);
        view(editor, R.id.btnSaveReport).performClick();
        waitUntilSent();
        JSONObject sent = onlyReport(-1);
        assertEquals("2020/01/15", sent.getString("date"));
        assertEquals("09:05", sent.getString("time"));
        assertEquals("Ruidos", sent.getString("type"));
        assertEquals(String.format("#%06X", alter[0] & 0xFFFFFF), sent.getString("color"));
        // The backend returns the group ids inside braces.
        assertEquals("{" + idGroup + "}", sent.getString("groupsarray"));
        assertEquals("Florida 100", sent.getString("address"));
        // Saving stores the report's type as the last type used, replacing the 4 set in setUp.
        assertEquals(7, UserFunctions.last_report_type);
    }

    /** Page 1's recorder keeps takes of 2 s or more, refuses shorter ones and asks before overwriting. */
    @Test
    public void page1RecordingKeepsTwoSecondTakesAndAsksBeforeOverwriting() throws Exception {
        ReportActivityCoordinator editor = editor(new Intent(RuntimeEnvironment.getApplication(), ReportActivityCoordinator.class));
        Report report = editor.getReport();
        View record = view(editor, R.id.btnAudioCapture);
        // Two clicks with no wait make a take under 2 s. It is refused with an alert, and the
        // report keeps no audio.
        record.performClick();
        record.performClick();
        assertEquals(editor.getString(R.string.error_recording_too_short), latestAlert());
        assertNull(report.getAudioPath());
        assertEquals(View.GONE, view(editor, R.id.btnListenAudio).getVisibility());

        record.performClick();
        hold(2000);
        record.performClick();
        String kept = report.getAudioPath();
        assertNotNull(kept);
        assertEquals(View.VISIBLE, view(editor, R.id.btnListenAudio).getVisibility());

        // A third click while a take is already kept asks before overwriting; the negative answer
        // leaves it untouched.
        record.performClick();
        assertEquals(editor.getString(R.string.overwrite_audio_question), latestAlert());
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(kept, report.getAudioPath());
        record.performClick();
        // Agreeing starts a new take, which is stored under the same path as the first.
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        hold(2000);
        record.performClick();
        assertEquals(kept, report.getAudioPath());
    }

    /** Page 1 under a plan with HD and mandatory GPS: the GPS box is locked on; a file over 16 MB switches HD off. */
    @Test
    public void planWithHdAndGpsLocksGpsAndRefusesHdForAFileOverTheLimit() throws Exception {
        // The login's plan is overridden in the app's copy before the editor opens, so page 1
        // reads HD as allowed and GPS as mandatory.
        UserFunctions.accountFeatures.setHdAllowed(true); // the app's copy of the plan, raised by the test
        UserFunctions.accountFeatures.setIsGPSMandatory(true);
        ReportActivityCoordinator editor = editor(new Intent(RuntimeEnvironment.getApplication(), ReportActivityCoordinator.class));
        CheckBox gps = view(editor, R.id.chkSaveGPSLocation);
        // Mandatory GPS shows the box checked and locked.
        assertTrue(gps.isChecked());
        assertFalse(gps.isEnabled());
        CheckBox hd = view(editor, R.id.chkHdPicture);
        hd.performClick();
        assertTrue(editor.getReport().isHdPicture());

        File big = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.jpg");
        writeJpeg(big.getPath(), 64, 48, ExifInterface.ORIENTATION_NORMAL);
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(big, "rw")) {
            // Padding the file to 16000001 bytes puts it one byte over a 16,000,000-byte limit.
            f.setLength(16000001);
        }
        view(editor, R.id.btnPicture).performClick();
        // Item 1 of the picture chooser is the gallery; the picked file comes back as the result's
        // data URI.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = nextForResult(editor);
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
        idle(0);
        // The picture is kept, but the alert appears and HD is switched off and disabled.
        assertEquals(big.getPath(), editor.getReport().getPicturePath());
        assertEquals(editor.getString(R.string.file_size_limit_error), latestAlert());
        assertFalse(editor.getReport().isHdPicture());
        assertFalse(hd.isChecked());
        assertFalse(hd.isEnabled());
    }

    /** Page 4's tap sets point and address, save location goes back; the place saved appears in page 1's list next time and fills and locks the address. */
    @Test
    public void savedPlaceAppearsNextTimeAndFillsTheAddress() throws Exception {
        ReportActivityCoordinator editor = editor(new Intent(RuntimeEnvironment.getApplication(), ReportActivityCoordinator.class));
        ViewPager pager = view(editor, R.id.pager);
        pager.setCurrentItem(3);
        idle(0);
        ReportActivityPage4 page4 = page(editor, ReportActivityPage4.class);
        // A tap on page 4's map sets the report's point and asks the geocoder for its address.
        tapMap(page4.getView().findViewById(R.id.location_map));
        String address = editor.getReport().getAddress();
        // The address is a single geocoder line, with no " - " joining parts.
        assertTrue(address, address.startsWith("Calle ") && !address.contains(" - "));
        int lat = editor.getReport().getMapLocation().getLatitudeE6();
        page4.getView().findViewById(R.id.btnSaveLocation).performClick();
        // Saving the location moves the pager back one page, to index 2.
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(0);
        // Checking save-as-place shows the field for the place name.
        view(editor, R.id.chkSavePOI).performClick();
        EditText name = view(editor, R.id.etMyLocation);
        assertEquals(View.VISIBLE, name.getVisibility());
        name.setText("Oficina");
        view(editor, R.id.btnSaveReport).performClick();
        waitUntilSent();
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        // Saved places are loaded in the background; the test waits until exactly one is listed.
        TestHost.idleUntil(() -> db.getMyLocationsList(false).length == 1);
        assertEquals("Oficina", onlyReport(-1).getString("mylocation"));
        assertEquals(address, onlyReport(-1).getString("address"));

        editor = editor(new Intent(RuntimeEnvironment.getApplication(), ReportActivityCoordinator.class));
        android.widget.Spinner places = view(editor, R.id.spnMyLocationsList);
        assertEquals(View.VISIBLE, places.getVisibility());
        // The list holds two entries, and index 1 is the saved place.
        assertEquals(2, places.getAdapter().getCount());
        places.setSelection(1);
        idle(0);
        assertEquals("Oficina", editor.getReport().getMyLocation());
        assertEquals(address, editor.getReport().getAddress());
        // A delta of 1 allows for rounding when the position is stored and read back.
        assertEquals(lat, editor.getReport().getMapLocation().getLatitudeE6(), 1);
        // Choosing a saved place fills the address and locks it, and the save-as-place box is
        // hidden.
        assertFalse(view(editor, R.id.etAddress).isEnabled());
        assertEquals(View.GONE, view(editor, R.id.chkSavePOI).getVisibility());
    }

    /** A sub-report started from a shown report has two pages, keeps its parent's type and colour and is saved under it. */
    @Test
    public void subReportKeepsItsParentsTypeAndColour() throws Exception {
        // The parent report is saved directly on the backend, and its new id is read from the
        // reply.
        long parent = TestHost.post(DatabaseHandler.api_reports_url, "action", "saveReport", "uid", UserFunctions.uid,
                "email", UserFunctions.email, "idparent", "-1", "idgroup", "-1", "idtype", "1", "type", "Denuncia",
                "color", "#C62828", "description", "Padre", "value", "0", "date", "2026-01-02", "time", "10:00",
                "address", "", "mylocation", "", "gpslocation", "", "maplocation", "", "public", "FALSE", "hd", "FALSE",
                "rotation", "0", "groupsarray", "{-1}").getLong("idreport");
        ShowReportActivity shown = Robolectric.buildActivity(ShowReportActivity.class,
                new Intent().putExtra("idreport", parent)).setup().get();
        // Idles until the description shows "Padre", that is, until the report has loaded.
        TestHost.idleUntil(() -> TestHost.text(shown, R.id.tvReportDescription).endsWith("Padre")); // the report has loaded
        view(shown, R.id.btnAddSubReport).performClick();
        ReportActivityCoordinator editor = editor(shadowOf(shown).getNextStartedActivity());
        // A sub-report gets two pages, and the arrow is hidden.
        assertEquals(2, ((ViewPager) view(editor, R.id.pager)).getAdapter().getCount());
        assertEquals(View.GONE, view(editor, R.id.rtArrow).getVisibility());
        ((EditText) view(editor, R.id.etReportDescription)).setText("Hijo");
        view(editor, R.id.btnSaveReport).performClick();
        waitUntilSent();

        JSONObject child = onlyReport(parent);
        assertEquals("Hijo", child.getString("description"));
        // The child was given only a description, yet it carries the parent's type id, name and
        // colour.
        assertEquals(1, child.getInt("idtype"));
        assertEquals("Denuncia", child.getString("type"));
        assertEquals("#C62828", child.getString("color"));
    }

    /** A report saved while the backend is down stays stored; UploadService sends it later; 15 failures leave one alone. */
    @Test
    public void unsentReportsAreRetriedByUploadServiceUntilFifteenFailures() throws Exception {
        // Port 1 on the loopback address refuses connections, so the first send fails and the
        // report stays stored with one error.
        DatabaseHandler.setServer("http://127.0.0.1:1/");
        ReportActivityCoordinator editor = editor(new Intent(RuntimeEnvironment.getApplication(), ReportActivityCoordinator.class));
        ((EditText) view(editor, R.id.etReportDescription)).setText("Sin red");
        view(editor, R.id.btnSaveReport).performClick();
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        TestHost.idleUntil(() -> db.recoverAllStoredReports()[0].getErrorCount() == 1);
        DatabaseHandler.setServer(backend.server().baseUrl());
        // Nothing reached the backend while it was unreachable.
        assertEquals(0, TestHost.post(DatabaseHandler.api_reports_url, "action", "getReports", "uid", UserFunctions.uid,
                "email", UserFunctions.email, "idparent", "-1", "idmygroup", "-1").getJSONArray("results").length());

        Report given = db.recoverAllStoredReports()[0];
        // With id 0 the copy is stored as a new row. It is given 15 errors, the count at which a
        // report is left alone.
        given.setID(0);
        given.setDescription("Fallida");
        given.setErrorCount(15);
        db.storeReport(given);
        // A fresh launch of the main screen starts the upload service; Robolectric only records
        // the start, so the service is built and started by hand below.
        mainScreen(); // a fresh launch starts the upload service
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ar.com.lorvedex.cdirecto.libs.UploadService.class.getName(), upload.getComponent().getClassName());
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        // The service sends the report with one error, and only the one with 15 failures stays
        // stored.
        TestHost.idleUntil(() -> db.recoverAllStoredReports().length == 1);
        assertEquals("Sin red", onlyReport(-1).getString("description"));
        assertEquals("Fallida", db.recoverAllStoredReports()[0].getDescription());
        service.destroy(); // it stops itself: its data refresh, every 5 minutes, ends with it
        // After destroy the service's handler has no pending run of runnableCode.
        assertFalse(((Handler) field(service.get(), "handler")).hasCallbacks((Runnable) field(service.get(), "runnableCode")));
    }

    /** Map: a typed address the geocoder finds nothing for opens the map, which follows the phone once location is allowed. */
    @Test
    @Config(shadows = NoMatchGeocoder.class)
    public void mapScreenOpensOnAnUnknownAddressAndFollowsThePhoneOnceAllowed() throws Exception {
        // Location is denied before the map screen starts, so it has to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<ReportActivityShowMap> map = Robolectric.buildActivity(ReportActivityShowMap.class,
                new Intent().putExtra("address", "Pasaje Sin Nombre 1")).setup();
        // The question the map screen starts is recorded as an activity started for a result.
        assertNotNull(shadowOf(map.get()).getNextStartedActivityForResult()); // the location question
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Pausing and resuming the screen makes it check the permission again now that it is
        // granted.
        map.pause().resume();
        LocationManager lm = (LocationManager) map.get().getSystemService(android.content.Context.LOCATION_SERVICE);
        // The map screen itself is registered for location updates.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(map.get()));
        view(map.get(), R.id.btnSaveLocation).performClick();
        // Since the geocoder found nothing, saving returns the typed address unchanged.
        assertEquals("Pasaje Sin Nombre 1", shadowOf(map.get()).getResultIntent().getStringExtra("address"));
    }

    /** The editor turned with the phone keeps the report filled so far. */
    @Test
    public void editorTurnedKeepsItsReport() throws Exception {
        ActivityController<ReportActivityCoordinator> editor = Robolectric.buildActivity(ReportActivityCoordinator.class,
                new Intent(RuntimeEnvironment.getApplication(), ReportActivityCoordinator.class)).setup();
        String picture = pictureFromCamera(editor.get(), 80, 40, ExifInterface.ORIENTATION_NORMAL);
        android.content.res.Configuration turned = new android.content.res.Configuration(editor.get().getResources().getConfiguration());
        turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates the activity, and editor.get() now returns the new
        // instance, whose report must still hold the picture.
        editor.configurationChange(turned);
        assertEquals(picture, editor.get().getReport().getPicturePath());
    }

    /** Page 1's recorder that cannot start keeps no take: the next press starts again instead of storing a broken audio. */
    @Test
    @Config(shadows = UnwritableRecorder.class)
    public void page1RecorderThatCannotStartKeepsNoTake() throws Exception {
        ReportActivityCoordinator editor = editor(new Intent(RuntimeEnvironment.getApplication(), ReportActivityCoordinator.class));
        View record = view(editor, R.id.btnAudioCapture);
        record.performClick();
        // With prepare failing, the two clicks keep no audio path and never show the recording-ok
        // toast.
        record.performClick();
        assertNull(editor.getReport().getAudioPath());
        assertNotEquals(editor.getString(R.string.recording_ok), ShadowToast.getTextOfLatestToast());
    }

    /** Page 1: closing the editor mid-take or mid-playback lets go of the recorder or player and its dialog. */
    @Test
    public void closingPage1WhileRecordingOrPlayingReleasesThem() throws Exception {
        ActivityController<ReportActivityCoordinator> editor = Robolectric.buildActivity(ReportActivityCoordinator.class,
                new Intent(RuntimeEnvironment.getApplication(), ReportActivityCoordinator.class)).setup();
        view(editor.get(), R.id.btnAudioCapture).performClick();
        android.app.Dialog recording = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The recorder is read by reflection from page 1 before the editor is closed mid-take.
        MediaRecorder recorder = (MediaRecorder) field(page(editor.get(), ReportActivityPage1.class), "mediaRecorder");
        editor.pause().stop().destroy();
        assertFalse(recording.isShowing());
        // Closing dismisses the recording dialog and releases the recorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ((ShadowMediaRecorder) org.robolectric.shadow.api.Shadow.extract(recorder)).getState());

        // Any existing file can serve as the take; playback only needs a path to open.
        File audio = new File(RuntimeEnvironment.getApplication().getCacheDir(), "take.m4a");
        Files.write(audio.toPath(), "AUDIO".getBytes("UTF-8"));
        editor = Robolectric.buildActivity(ReportActivityCoordinator.class,
                new Intent(RuntimeEnvironment.getApplication(), ReportActivityCoordinator.class).putExtra("audiofilename", audio.getPath())).setup();
        view(editor.get(), R.id.btnListenAudio).performClick();
        // soundPlaying checks that playback actually started before the editor is closed.
        soundPlaying();
        editor.pause().stop().destroy();
        // Closing mid-playback ends the newest player.
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
    }
}
