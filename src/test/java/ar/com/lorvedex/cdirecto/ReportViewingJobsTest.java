/*
 * Robolectric tests that drive the report screens (the report list, a shown report, its map, the
 * transfers list and the upload service) against a backend held by a class rule. setUp logs in the
 * default user each time. While top is still zero, it also creates a group and three reports
 * through the app's own store-and-upload path, and keeps their ids in static fields that later
 * tests reuse. The helpers read views, dialogs and started intents, and ask the backend directly
 * for a report's current state. Each test taps through the UI, then checks the rendered text and
 * visibility and, where it applies, what the backend now stores.
 */
package ar.com.lorvedex.cdirecto;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import ar.com.lorvedex.cdirecto.classes.FileUtils;
import ar.com.lorvedex.cdirecto.classes.Report;
import ar.com.lorvedex.cdirecto.libs.DatabaseHandler;
import ar.com.lorvedex.cdirecto.libs.UploadService;
import ar.com.lorvedex.cdirecto.libs.UserFunctions;

import static ar.com.lorvedex.cdirecto.TestHost.answer;
import static ar.com.lorvedex.cdirecto.TestHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives real Bitmap encoding and decoding, so the JPEGs made in make decode
 * back to 64 by 48 pixels on the list, on the shown report and in the saved files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportViewingJobsTest {
    /**
     * A class rule gives one backend for the whole class, so the report and group ids in the
     * static fields stay valid from test to test; setHdAllowed also reaches into this backend's
     * server object.
     */
    @ClassRule
    public static final BackendRule backend = new BackendRule();

    /** Ana's reports, made once per class through the app: a top-level one with picture, HD picture, audio
     *  and a sub-report, the sub-report, and a plain public one. */
    static long top, sub, plain, vecinos;
    /**
     * Captured in every setUp while the default user is logged in, so stored() and the direct
     * posts keep acting as the owner even after a test logs in as someone else.
     */
    static String anaUid;

    @Before
    public void setUp() throws Exception {
        // Every media source reports a 1000 ms duration and no preparation delay, so a 2 s idle
        // plays any audio to its end; the slow-audio test swaps in a 3000 ms delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Every test starts logged in as the owner; tests that need another user log in again
        // after this.
        TestHost.loginAs("Ana Pérez", "ana@test.example", "clave123");
        anaUid = UserFunctions.uid;
        // top doubles as the "not made yet" mark, so the group and the three reports are created
        // only while it is zero, and later tests reuse them.
        if (top == 0) {
            // The group is created straight on the backend rather than through the app; its id is
            // what the sharing, transfer and role tests expect to see.
            vecinos = TestHost.post(DatabaseHandler.api_reports_url, "action", "createGroup", "uid", anaUid,
                    "email", "ana@test.example", "name", "Vecinos").getLong("idgroup");
            // The order matters: sub needs top's id as its parent. top has files, HD and value
            // 150.5; sub adds 25.25 under it; plain has value 0, an empty description and no
            // files.
            top = make("Denuncia", "#CC0000", 150.5, "Bache en la esquina", true, -1, true);
            sub = make("Denuncia", "#CC0000", 25.25, "Segundo bache", false, top, false);
            plain = make("Obras", "#00AA00", 0, "", false, -1, true);
            // The group was created after the login loaded the user's data, so this refetch is
            // what lets the sharing and transfer tests find exactly one group locally.
            new DatabaseHandler(RuntimeEnvironment.getApplication()).fetchAllUserData();   // Vecinos came after the login
        }
    }

    /**
     * Flips the hdAllowed field of the backend's freePlan object by reflection; it needs the
     * server to hold a freePlan field whose object has a boolean hdAllowed.
     */
    private static void setHdAllowed(boolean allowed) throws Exception {
        Field plan = backend.server().getClass().getDeclaredField("freePlan");
        plan.setAccessible(true);
        Object freePlan = plan.get(backend.server());
        Field hd = freePlan.getClass().getDeclaredField("hdAllowed");
        hd.setAccessible(true);
        hd.setBoolean(freePlan, allowed);
    }

    /** Makes a report as the editor leaves it (a real JPEG and an audio file when withFiles) and sends it. */
    static long make(String type, String color, double value, String description, boolean withFiles,
                     long parent, boolean isPublic) throws Exception {
        // parent is -1 for a top-level report, as in setUp and in the tests that make their own
        // reports.
        Report r = new Report();
        r.setIdParent(parent);
        r.setIdType(1);
        r.setType(type);
        r.setColor(color);
        r.setValue(value);
        r.setDescription(description);
        r.setDate("2026-12-01");
        r.setTime("10:30");
        r.setAddress("Av. Siempreviva 742");
        r.setMyLocation("Casa");
        // Coordinates are passed as integer millionths of a degree: -34603722 is shown as
        // -34.603722 on the report screen and placed at that latitude on the map.
        r.setMapLocation(-34603722, -58381592);
        r.setPublic(isPublic);
        if (withFiles) {
            // A 64×48 picture filled with one colour is written as a JPEG at quality 90; the tests
            // later check those dimensions on the thumbnail, the full-screen view and the
            // downloads.
            String picture = FileUtils.getPictureFilename();
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFF3366CC);
            try (FileOutputStream out = new FileOutputStream(picture)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            String audio = FileUtils.getAudioFilename();
            // The audio file is 2048 zero bytes. Playback in these tests follows the MediaInfo set
            // in setUp, not the file content.
            try (FileOutputStream out = new FileOutputStream(audio)) {
                out.write(new byte[2048]);
            }
            r.setPicturePath(picture);
            r.setAudioPath(audio);
            r.setHdPicture(true);
        }
        setHdAllowed(withFiles);   // the free plan refuses HD uploads: only the test lifts that
        r.setUid(UserFunctions.uid);
        r.setEmail(UserFunctions.email);
        r.setFinished(true);
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        // storeReport and then saveReport are the steps this helper uses to send a finished
        // report.
        db.storeReport(r);
        db.saveReport(r);
        // Waits until recoverAllStoredReports returns null, which the helper takes as the upload
        // being done; only then is the report's id read for return.
        TestHost.idleUntil(() -> db.recoverAllStoredReports() == null);
        // Reset so the next report and other tests meet the free plan's HD refusal again.
        setHdAllowed(false);
        // The returned id is the one stored() and the screens' "idreport" extras use to find the
        // report on the backend.
        return r.getIdReport();
    }

    /**
     * Returns View.VISIBLE, View.INVISIBLE or View.GONE for the view with that id in the activity.
     */
    private static int shown(android.app.Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** The report as the backend now gives it to Ana (null once it is gone). */
    private static JSONObject stored(long id) throws Exception {
        // Asks as the owner through anaUid, so a test logged in as another user still sees the
        // owner's view of the report.
        JSONObject reply = TestHost.post(DatabaseHandler.api_reports_url, "action", "getReport", "uid", anaUid,
                "email", "ana@test.example", "idreport", "" + id);
        // success other than 1 yields null; the delete test relies on that to confirm the report
        // is gone.
        return reply.getInt("success") == 1 ? reply.getJSONArray("results").getJSONObject(0) : null;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Whether the dialog's first item is drawn checked. */
    private static boolean checked(AlertDialog dialog) {
        // The row is built by hand because no layout pass runs here; building it is what carries
        // the dialog's initial tick into the list's checked state, which isItemChecked then reads.
        ListView items = dialog.getListView();
        items.getAdapter().getView(0, null, items);
        return items.isItemChecked(0);
    }

    private static MyReportsActivity openList(Intent intent) {
        // setup() runs create, start and resume; the rows come from the backend afterwards, so the
        // wait lasts until the adapter is set.
        MyReportsActivity list = Robolectric.buildActivity(MyReportsActivity.class, intent).setup().get();
        TestHost.idleUntil(() -> list.getListAdapter() != null);
        return list;
    }

    private static ShowReportActivity show(Intent intent) {
        ShowReportActivity a = Robolectric.buildActivity(ShowReportActivity.class, intent).setup().get();
        // The creator field holds "Creado por: …" once the report has loaded, so a colon there
        // marks the screen as filled.
        TestHost.idleUntil(() -> text(a, R.id.tvCreatorName).contains(":"));
        return a;
    }

    private static ShowReportActivity show(long id) {
        return show(new Intent(RuntimeEnvironment.getApplication(), ShowReportActivity.class).putExtra("idreport", id));
    }

    /**
     * Drains the started intents until one targets cls. Intents for other components are consumed
     * on the way and cannot be asked for later; if none matches, the assertion fails.
     */
    private static Intent next(android.app.Activity a, Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(a).getNextStartedActivity()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
                return intent;
        throw new AssertionError(cls.getSimpleName() + " not started");
    }

    private static int colour(View row) {
        // The report colour is the fill of the row's GradientDrawable; for example "#CC0000" reads
        // back as 0xFFCC0000.
        return ((GradientDrawable) row.findViewById(R.id.reportColor).getBackground()).getColor().getDefaultColor();
    }

    /** My reports from the main screen: count, rows (initial, colour, texts, value only when not zero,
     *  thumbnail, sub-reports, HD mark, audio that plays), full-screen thumbnail, a row opens the report. */
    @Test
    public void myReportsListsRowsPlaysAudioShowsPictureAndOpensReport() {
        // setup() shows the main screen so its button can start the list through an intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnMyReports).performClick();
        MyReportsActivity list = openList(next(main, MyReportsActivity.class));
        assertEquals("Mis reportes", text(list, R.id.tvTransfersTitle));
        // Expects only top and plain among the owner's top-level reports; sub has a parent, and
        // the sub-report test finds it under top instead.
        assertEquals("2 resultados", text(list, R.id.tvQueryResults));
        ListView lv = list.getListView();
        // The expected order puts plain, made after top, in row 0.
        View plainRow = list.getListAdapter().getView(0, null, lv), topRow = list.getListAdapter().getView(1, null, lv);
        // The colour badge shows the first letter of the type: "Obras" gives "O" and "Denuncia"
        // gives "D".
        assertEquals("O", ((TextView) plainRow.findViewById(R.id.reportColor)).getText().toString());
        assertEquals("D", ((TextView) topRow.findViewById(R.id.reportColor)).getText().toString());
        assertEquals(0xFF00AA00, colour(plainRow));
        assertEquals(0xFFCC0000, colour(topRow));
        // plain's value is 0, so no "Valor $" line appears; top's 150.5 appears with two decimals
        // as 150.50.
        assertEquals("Fecha: 2026-12-01 10:30\nTipo: Obras\nDescripción: ",
                ((TextView) plainRow.findViewById(R.id.tvReportDetail)).getText().toString());
        assertEquals("Fecha: 2026-12-01 10:30\nTipo: Denuncia\nDescripción: Bache en la esquina\nValor $: 150.50",
                ((TextView) topRow.findViewById(R.id.tvReportDetail)).getText().toString());
        // plain has no picture, sub-reports, HD picture or audio, so all four views are GONE.
        for (int id : new int[]{R.id.ivReportPicture, R.id.tvSubReports, R.id.ivHDPicture, R.id.btnListenAudio})
            assertEquals(View.GONE, plainRow.findViewById(id).getVisibility());
        // top has exactly one sub-report, shown as "(+1)".
        assertEquals("(+1)", ((TextView) topRow.findViewById(R.id.tvSubReports)).getText().toString());
        assertEquals(View.VISIBLE, topRow.findViewById(R.id.ivHDPicture).getVisibility());
        ImageView thumbnail = topRow.findViewById(R.id.ivReportPicture);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        // A width of 64 shows the thumbnail is the picture made in make.
        assertEquals(64, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

        View play = topRow.findViewById(R.id.btnListenAudio);
        play.performClick();
        // The play button's background turns cyan while its audio plays.
        assertEquals(Color.CYAN, ((ColorDrawable) play.getBackground()).getColor());
        // The 2 s idle outlasts the 1000 ms duration set in setUp.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // played to its end
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) play.getBackground()).getColor());
        play.performClick();   // a row whose audio ended plays again at the first tap
        assertEquals(Color.CYAN, ((ColorDrawable) play.getBackground()).getColor());

        thumbnail.performClick();
        // A ProgressDialog shows while the picture loads; the wait lasts until another dialog has
        // replaced it.
        TestHost.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing());
        assertEquals(64, ((BitmapDrawable) ((ImageView) full.findViewById(R.id.image)).getDrawable()).getBitmap().getWidth());
        // Tapping the full-screen image closes its dialog.
        full.findViewById(R.id.image).performClick();
        assertFalse(full.isShowing());

        topRow.performClick();   // stops the audio and opens the report
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) play.getBackground()).getColor());
        assertEquals(top, next(list, ShowReportActivity.class).getLongExtra("idreport", -1));
        play.performClick();   // back on the list, the same row plays at the first tap
        assertEquals(Color.CYAN, ((ColorDrawable) play.getBackground()).getColor());
    }

    /** A shown report: every field, the picture downloaded and full screen, the owner's buttons on a
     *  top-level report, home. */
    @Test
    public void showReportShowsFieldsPictureOwnerButtonsAndGoesHome() {
        ShowReportActivity a = show(top);
        assertEquals("Creado por: Ana Pérez", text(a, R.id.tvCreatorName));
        assertEquals("Propietario: Ana Pérez", text(a, R.id.tvOwnerName));
        assertEquals("Tipo: Denuncia", text(a, R.id.tvReportType));
        assertEquals("Descripción: Bache en la esquina", text(a, R.id.tvReportDescription));
        // For a top-level report, its own value, the sub-reports' sum and the total appear: 150.50
        // + 25.25 = 175.75.
        assertEquals("Valor $:", text(a, R.id.tvReportValueLabel));
        assertEquals("150.50", text(a, R.id.tvReportValue));
        assertEquals("25.25", text(a, R.id.tvSubReportsValue));
        assertEquals("175.75", text(a, R.id.tvTotalValue));
        assertEquals("Av. Siempreviva 742", text(a, R.id.tvAddress));
        assertEquals("Casa", text(a, R.id.tvMyLocation));
        // The stored millionths of a degree appear as decimals joined by a semicolon.
        assertEquals("-34.603722;-58.381592", text(a, R.id.tvGPSLocation));
        // The owner of a top-level report with HD picture and audio sees all of these.
        for (int id : new int[]{R.id.lyPicture, R.id.lyHDPicture, R.id.lyDelHDPicture, R.id.lyAudio, R.id.btnAddSubReport,
                R.id.btnShowSubReports, R.id.btnPublicPrivate, R.id.btnManageGroups, R.id.btnTransferOwnership,
                R.id.btnDeleteReport, R.id.btnDeleteReportLabel, R.id.tvTotalValue})
            assertEquals(View.VISIBLE, shown(a, id));
        // No transfer has been made for top, so the transfers button stays hidden.
        assertEquals(View.GONE, shown(a, R.id.btnShowTransfers));
        // top is public, so the button offers to make it private.
        assertEquals("Hacer privado", text(a, R.id.tvPublicPrivateLabel));

        ImageView picture = a.findViewById(R.id.ivReport);
        // The picture is downloaded after the screen opens, so the view becomes visible later.
        TestHost.idleUntil(() -> picture.getVisibility() == View.VISIBLE);
        assertEquals(64, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        picture.performClick();
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing());
        // The full-screen dialog shows the 48-pixel-high picture made in make.
        assertEquals(48, ((BitmapDrawable) ((ImageView) full.findViewById(R.id.image)).getDrawable()).getBitmap().getHeight());

        a.findViewById(R.id.btnGoHome).performClick();
        Intent home = next(a, MainActivity.class);
        // The home intent must carry FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** Save picture and save HD picture download the backend's files and open a viewer on them. */
    @Test
    public void savePictureAndHdPictureDownloadTheFilesAndOpenAViewer() throws Exception {
        // Makes sure the CDirecto folder exists on external storage before either save.
        new File(Environment.getExternalStorageDirectory(), "CDirecto").mkdirs();
        ShowReportActivity a = show(top);
        JSONObject report = stored(top);
        int[] buttons = {R.id.btnSavePicture, R.id.btnSaveHDPicture};
        // The backend's stored paths for the normal and HD pictures, relative to the document
        // root.
        String[] paths = {report.getString("picture"), report.getString("hdpicture")};
        for (int i = 0; i < 2; i++) {
            a.findViewById(buttons[i]).performClick();
            // A ProgressDialog is showing while the download runs.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            // A one-slot array lets the lambda hand back the intent it found.
            Intent[] viewer = new Intent[1];
            TestHost.idleUntil(() -> (viewer[0] = shadowOf(a).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
            assertEquals("image/*", viewer[0].getType());
            File file = new File(viewer[0].getData().getPath());
            // The saved file keeps the backend file's name; the name is the failure message.
            assertTrue(file.getName(), paths[i].endsWith("/" + file.getName()));
            // Fetches the same file straight from the backend and compares every byte with the
            // saved copy.
            try (java.io.InputStream in = new java.net.URL(DatabaseHandler.api_document_root + paths[i]).openStream()) {
                assertArrayEquals(readAll(in), Files.readAllBytes(file.toPath()));
            }
        }
    }

    private static byte[] readAll(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // InputStream.read returns -1 at the end, which ends the loop; each chunk read is copied
        // on.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Delete HD picture (owner): asks, deletes it on the backend and hides the HD rows. */
    @Test
    public void deleteHdPictureAsksDeletesOnBackendAndHidesTheRows() throws Exception {
        // Its own private report with files, so deleting the HD picture leaves top untouched; make
        // allows HD for this upload only.
        long id = make("Salud", "#0000CC", 10, "Con foto HD", true, -1, false);
        ShowReportActivity a = show(id);
        a.findViewById(R.id.btnDeleteHDPicture).performClick();
        // The first try is answered no, and the backend must still hold the HD picture.
        assertEquals("¿Querés eliminar la foto en alta definición?", message(answer(AlertDialog.BUTTON_NEGATIVE)));
        assertFalse(stored(id).isNull("hdpicture"));
        a.findViewById(R.id.btnDeleteHDPicture).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // The HD rows hide once the backend's answer has arrived.
        TestHost.idleUntil(() -> shown(a, R.id.lyHDPicture) == View.GONE);
        assertEquals(View.GONE, shown(a, R.id.lyDelHDPicture));
        assertEquals("La foto en alta definición fue eliminada.", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(stored(id).isNull("hdpicture"));
        // Deletes the report so it does not stay among the owner's reports.
        TestHost.post(DatabaseHandler.api_reports_url, "action", "deleteReport", "uid", anaUid, "email", "ana@test.example", "idreport", "" + id);
    }

    /** The report's audio plays behind a dialog whose button stops it; audio that can't be had says so. */
    @Test
    public void audioPlaysUntilStoppedAndAFailureIsToldToTheUser() throws Exception {
        ShowReportActivity a = show(top);
        a.findViewById(R.id.btnListenAudio).performClick();
        // Playback runs behind a ProgressDialog whose positive button stops it.
        ProgressDialog playing = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(playing.isShowing());
        assertEquals("Reproduciendo audio…", shadowOf(playing).getMessage().toString());
        playing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the stop and the dismissal posted to the main looper run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(playing.isShowing());

        String audio = DatabaseHandler.api_document_root + stored(top).getString("audio");
        // Makes any later use of the report's audio URL by the media player throw an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(audio), new java.io.IOException("no stream"));
        a.findViewById(R.id.btnListenAudio).performClick();
        assertEquals("No se pudo reproducir el audio.", ShadowToast.getTextOfLatestToast());
        // The latest dialog is still the earlier one, so the failure opened no new playing dialog.
        assertSame(playing, ShadowDialog.getLatestDialog());
    }

    /** The map button opens the map screen in view mode: the report's point marked, no edit buttons. */
    @Test
    public void mapInViewModeMarksThePointWithoutEditButtons() throws Exception {
        ShowReportActivity a = show(top);
        a.findViewById(R.id.btnShowMap).performClick();
        ReportActivityShowMap map = Robolectric.buildActivity(ReportActivityShowMap.class,
                next(a, ReportActivityShowMap.class)).setup().get();
        // map is set once the screen's map is ready.
        TestHost.idleUntil(() -> map.map != null);
        assertEquals(View.GONE, map.findViewById(R.id.btnCenterGPS).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.btnSaveLocation).getVisibility());
        // Reads the markers the map holds through its private markers field.
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        List<?> marked = (List<?>) markers.get(map.map);
        assertEquals(1, marked.size());
        LatLng point = ((Marker) marked.get(0)).getPosition();
        // The marker lies at the stored millionths of a degree, within 1e-6.
        assertEquals(-34.603722, point.latitude, 1e-6);
        assertEquals(-58.381592, point.longitude, 1e-6);
    }

    /** Add a sub-report (the editor gets the parent and its type) and list the sub-reports, whose rows
     *  open a sub-report: it offers only its deletion to its owner. */
    @Test
    public void subReportsAreAddedListedAndShownWithTheirOwnButtons() {
        ShowReportActivity a = show(top);
        a.findViewById(R.id.btnAddSubReport).performClick();
        Intent add = next(a, ReportActivityCoordinator.class);
        // The editor gets the parent's id, type and colour, so a sub-report keeps its parent's
        // type.
        assertEquals(top, add.getLongExtra("idparent", -1));
        assertEquals("Denuncia", add.getStringExtra("report_type"));
        assertEquals("#CC0000", add.getStringExtra("report_color"));

        a.findViewById(R.id.btnShowSubReports).performClick();
        MyReportsActivity list = openList(next(a, MyReportsActivity.class));
        assertEquals("Subreportes", text(list, R.id.tvTransfersTitle));
        // top has one sub-report, with value 25.25 as made in setUp.
        assertEquals("1 resultados", text(list, R.id.tvQueryResults));
        View row = list.getListAdapter().getView(0, null, list.getListView());
        assertEquals("Fecha: 2026-12-01 10:30\nTipo: Denuncia\nDescripción: Segundo bache\nValor $: 25.25",
                ((TextView) row.findViewById(R.id.tvReportDetail)).getText().toString());
        // The add button on a sub-report list also passes the list's parent.
        list.findViewById(R.id.btnAddReport).performClick();
        Intent addFromList = next(list, ReportActivityCoordinator.class);
        assertEquals(top, addFromList.getLongExtra("idparent", -1));
        assertEquals("Denuncia", addFromList.getStringExtra("report_type"));

        row.performClick();
        ShowReportActivity s = show(next(list, ShowReportActivity.class));
        assertEquals(sub, s.getIntent().getLongExtra("idreport", -1));
        // A sub-report shows none of the top-level actions and no picture, audio or total rows.
        for (int id : new int[]{R.id.btnAddSubReport, R.id.btnShowSubReports, R.id.btnShowTransfers, R.id.btnPublicPrivate,
                R.id.btnManageGroups, R.id.btnTransferOwnership, R.id.lyPicture, R.id.lyAudio, R.id.tvTotalValue})
            assertEquals(View.GONE, shown(s, id));
        // Its owner can still delete it.
        assertEquals(View.VISIBLE, shown(s, R.id.btnDeleteReport));
    }

    /** Public/private asks, and the change reaches the backend with the upload run the main screen starts. */
    @Test
    public void publicPrivateAsksAndTheChangeReachesTheBackend() throws Exception {
        ShowReportActivity a = show(plain);
        // An empty description appears as "(sin descripción)" and the zero value as 0.00.
        assertEquals("Descripción: (sin descripción)", text(a, R.id.tvReportDescription));
        assertEquals("0.00", text(a, R.id.tvReportValue));
        // With no sub-reports, the sub-reports sum is hidden.
        assertEquals(View.GONE, shown(a, R.id.tvSubReportsValue));
        a.findViewById(R.id.btnPublicPrivate).performClick();
        // The change is confirmed with yes; it reaches the backend only through the upload run
        // below.
        assertEquals("¿Querés que este reporte sea privado?", message(answer(AlertDialog.BUTTON_POSITIVE)));
        a.findViewById(R.id.btnGoHome).performClick();   // the main screen starts the upload run
        Robolectric.buildActivity(MainActivity.class, next(a, MainActivity.class)).setup();
        // The next service started must be UploadService.
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        // The service is created and given one start command (flags 0, start id 1).
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        // Waits until the backend stores public as "f".
        TestHost.idleUntil(() -> "f".equals(stored(plain).getString("public")));
        JSONObject report = stored(plain);
        // The other stored fields are still those made in setUp.
        assertEquals("Obras", report.getString("type"));
        assertEquals("Av. Siempreviva 742", report.getString("address"));
    }

    /** Share with the user's owned groups: the dialog lists them, the choice reaches the backend and is
     *  checked when the dialog opens again. */
    @Test
    public void shareWithOwnedGroupsReachesTheBackend() throws Exception {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        // Waits until the local copy lists the group fetched in setUp as the user's only owned
        // group.
        TestHost.idleUntil(() -> db.getMyOwnedGroupsList().length == 1);
        ShowReportActivity a = show(plain);
        a.findViewById(R.id.btnManageGroups).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Vecinos", shadowOf(dialog).getItems()[0].toString());
        // The report is not yet shared with the group, so its item starts unticked.
        assertFalse(checked(dialog));
        // Ticks the group and confirms with OK.
        shadowOf(dialog).clickOnItem(0);
        answer(AlertDialog.BUTTON_POSITIVE);
        TestHost.idleUntil(() -> "Se actualizaron los grupos del reporte.".equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        // The backend keeps the groups as a braced list, here one id: "{" + id + "}".
        assertEquals("{" + vecinos + "}", stored(plain).getString("groupsarray"));
        // The ticks come from the report that the screen refetches after showing the message.
        Field report = ShowReportActivity.class.getDeclaredField("report");
        report.setAccessible(true);
        TestHost.idleUntil(() -> java.util.Arrays.asList(((Report) report.get(a)).getGroupsArray()).contains("" + vecinos));
        a.findViewById(R.id.btnManageGroups).performClick();
        assertTrue(checked(ShadowAlertDialog.getLatestAlertDialog()));
    }

    /** Transfer to one of the user's groups, then the transfers list: one row with user, date and group. */
    @Test
    public void transferToAGroupThenTheTransfersListShowsIt() throws Exception {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        // Waits until the local list holds the one group for getMyGroupsList(true).
        TestHost.idleUntil(() -> db.getMyGroupsList(true).length == 1);
        // A new private report, so the transfer leaves the shared reports alone.
        long id = make("Inventario", "#777777", 0, "Para transferir", false, -1, false);
        ShowReportActivity a = show(id);
        a.findViewById(R.id.btnTransferOwnership).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Vecinos", shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(0);
        answer(AlertDialog.BUTTON_POSITIVE);
        // The transfers button appears once the transfer has been made.
        TestHost.idleUntil(() -> shown(a, R.id.btnShowTransfers) == View.VISIBLE);
        // The backend now records the group as the report's group.
        assertEquals(vecinos, stored(id).getLong("idgroup"));

        a.findViewById(R.id.btnShowTransfers).performClick();
        TransfersListActivity transfers = Robolectric.buildActivity(TransfersListActivity.class,
                next(a, TransfersListActivity.class)).setup().get();
        TestHost.idleUntil(() -> transfers.getListAdapter() != null);
        assertEquals("1 resultados", text(transfers, R.id.tvQueryResults));
        String row = ((TextView) transfers.getListAdapter().getView(0, null, transfers.getListView())
                .findViewById(R.id.tvTransferDetail)).getText().toString();
        // The date is the time of the transfer, so only its shape is checked.
        assertTrue(row, row.matches("Usuario: Ana Pérez\nFecha: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\nAl grupo: Vecinos"));
    }

    /** Delete asks, deletes on the backend and closes the screen once the user has read the answer. */
    @Test
    public void deleteAsksDeletesAndCloses() throws Exception {
        long id = make("Encuesta", "#999999", 1, "Para borrar", false, -1, false);
        ShowReportActivity a = show(id);
        a.findViewById(R.id.btnDeleteReport).performClick();
        // The deletion is confirmed with yes.
        assertEquals("¿Querés eliminar este reporte?", message(answer(AlertDialog.BUTTON_POSITIVE)));
        TestHost.idleUntil(() -> "El reporte fue eliminado.".equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        assertNull(stored(id));
        // The screen stays open until the user dismisses the answer.
        assertFalse(a.isFinishing());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    /** Buttons by role: another user sees a public report without any action; once a publisher in a group the
     *  report is shared with, may add sub-reports but still not manage the report. */
    @Test
    public void otherUsersSeeNoOwnerActionsAndPublishersMayAddSubReports() throws Exception {
        // anaUid still holds the owner's uid from setUp; UserFunctions now holds the second
        // user's.
        TestHost.loginAs("Beto Gómez", "beto@test.example", "clave456");
        ShowReportActivity a = show(top);
        assertEquals("Propietario: Ana Pérez", text(a, R.id.tvOwnerName));
        for (int id : new int[]{R.id.btnAddSubReport, R.id.btnPublicPrivate, R.id.btnManageGroups, R.id.btnTransferOwnership,
                R.id.btnDeleteReport, R.id.lyDelHDPicture})
            assertEquals(View.GONE, shown(a, id));
        // Others can still list the sub-reports and see the HD picture of a public report, though
        // not delete it.
        assertEquals(View.VISIBLE, shown(a, R.id.btnShowSubReports));
        assertEquals(View.VISIBLE, shown(a, R.id.lyHDPicture));

        String url = DatabaseHandler.api_reports_url;
        // The owner invites the second user to the group; the invitation code comes from that
        // user's group list.
        TestHost.post(url, "action", "inviteMemberGroup", "uid", anaUid, "email", "ana@test.example",
                "memberemail", "beto@test.example", "idgroup", "" + vecinos);
        String code = TestHost.post(url, "action", "getMyGroups", "uid", UserFunctions.uid, "email", UserFunctions.email)
                .getJSONArray("results").getJSONObject(0).getString("invitationcode");
        TestHost.post(url, "action", "acceptMembership", "uid", UserFunctions.uid, "email", UserFunctions.email, "invitationcode", code);
        // The owner shares top with the group; this and the accepted membership are what the
        // reopened screen should reflect.
        TestHost.post(url, "action", "setReportGroups", "uid", anaUid, "email", "ana@test.example",
                "idreport", "" + top, "groupsarray", "" + vecinos);
        // Reopened so the screen reads the new roles.
        ShowReportActivity b = show(top);
        assertEquals(View.VISIBLE, shown(b, R.id.btnAddSubReport));
        for (int id : new int[]{R.id.btnPublicPrivate, R.id.btnManageGroups, R.id.btnTransferOwnership, R.id.btnDeleteReport})
            assertEquals(View.GONE, shown(b, id));
    }

    /** An empty list shows its text and tip; "add report" opens the editor; pull to refresh shows a new report. */
    @Test
    public void emptyListShowsTextAndTipAddOpensEditorAndPullRefreshes() throws Exception {
        // A third user with no reports.
        TestHost.loginAs("Carla Díaz", "carla@test.example", "clave789");
        MyReportsActivity list = openList(new Intent(RuntimeEnvironment.getApplication(), MyReportsActivity.class)
                .putExtra("idparent", -1L));
        assertEquals("No hay resultados", text(list, R.id.tvQueryResults));
        assertEquals(0, list.getListAdapter().getCount());
        // An empty list also shows a tip about the add button.
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Tocá este botón para agregar un reporte"));

        list.findViewById(R.id.btnAddReport).performClick();
        Intent add = next(list, ReportActivityCoordinator.class);
        // The default of 0 shows -1 was really passed.
        assertEquals(-1, add.getLongExtra("idparent", 0));
        assertNotNull(Robolectric.buildActivity(ReportActivityCoordinator.class, add).setup().get());

        // Made as the third user, since make reads the logged-in user.
        make("Control", "#336699", 0, "Nuevo", false, -1, false);
        TestHost.pull(list);
        // The pull reloads the list from the backend; the count moves from 0 to 1.
        TestHost.idleUntil(() -> list.getListAdapter().getCount() == 1);
        assertEquals("1 resultados", text(list, R.id.tvQueryResults));
    }

    /** A refused list call shows the backend's message and leaves the list as it was. */
    @Test
    public void aRefusedListCallShowsTheBackendsMessage() {
        // A uid the backend refuses; setUp logs in again before the next test.
        UserFunctions.uid = "0";
        MyReportsActivity list = Robolectric.buildActivity(MyReportsActivity.class).setup().get();
        TestHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Usuario no válido", ShadowToast.getTextOfLatestToast());
        // The refused call leaves the adapter unset.
        assertNull(list.getListAdapter());
    }

    /** Audio that takes 3 s to be ready is prepared off the UI thread, in the list and on the shown report,
     *  then plays to its end. */
    @Test
    public void slowAudioIsPreparedWithoutHoldingTheScreen() {
        // Each source now needs 3000 ms to be ready before its 1000 ms of play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 3000));
        MyReportsActivity list = openList(new Intent(RuntimeEnvironment.getApplication(), MyReportsActivity.class));
        View play = null;
        // Walks the rows until one shows an audio button.
        for (int i = 0; play == null || play.getVisibility() != View.VISIBLE; i++)
            play = list.getListAdapter().getView(i, null, list.getListView()).findViewById(R.id.btnListenAudio);
        long before = SystemClock.uptimeMillis();
        play.performClick();
        // Under 3 s of uptime shows the tap returned before the audio was ready.
        assertTrue(SystemClock.uptimeMillis() - before < 3000);   // the tap did not wait for the audio
        // 5 s covers the 3 s preparation and 1 s of play, so the button is transparent again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) play.getBackground()).getColor());

        ShowReportActivity a = show(top);
        before = SystemClock.uptimeMillis();
        a.findViewById(R.id.btnListenAudio).performClick();
        // The shown report's tap also returns within 3 s.
        assertTrue(SystemClock.uptimeMillis() - before < 3000);
        ProgressDialog playing = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(playing.isShowing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The playing dialog closes by itself when the audio ends.
        assertFalse(playing.isShowing());
    }

    /** Offline, the transfers list says so and stops its spinner. */
    @Test
    public void offlineTransfersListSaysSoAndStopsItsSpinner() {
        // With no active network, the screen treats itself as offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        TransfersListActivity transfers = Robolectric.buildActivity(TransfersListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TransfersListActivity.class).putExtra("idreport", top)).setup().get();
        // Runs the work the screen posted on the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("No hay conexión a internet", ShadowToast.getTextOfLatestToast());
        // The spinner must stop even though no rows were loaded.
        assertFalse(((SwipeRefreshLayout) transfers.findViewById(R.id.swiperefresh)).isRefreshing());
    }
}
