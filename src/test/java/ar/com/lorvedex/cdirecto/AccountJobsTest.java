/*
 * Robolectric tests that drive the account screens (sign-up, login and demo, password recovery,
 * main-screen tips, my account and purchase) against one backend started for the whole class,
 * checking toasts, alerts, activity results, started intents and what the backend stored or
 * mailed. The helpers type into views, click and then run the main looper, read the message of the
 * latest showing alert, and wait until a real alert shows or the activity finishes. Each test
 * starts with the static session fields cleared. Accounts are seeded either through the register
 * helper, which posts straight to the backend, or through TestHost.loginAs. A screen is then built
 * and its answers awaited with idleUntil, because replies arrive off the main thread.
 */
package ar.com.lorvedex.cdirecto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ar.com.lorvedex.cdirecto.classes.AccountFeatures;
import ar.com.lorvedex.cdirecto.libs.DatabaseHandler;
import ar.com.lorvedex.cdirecto.libs.JSONHandler;
import ar.com.lorvedex.cdirecto.libs.UserFunctions;
import ar.com.lorvedex.cdirecto.libs.VolleyCallback;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import static ar.com.lorvedex.cdirecto.TestHost.answer;
import static ar.com.lorvedex.cdirecto.TestHost.idleUntil;
import static ar.com.lorvedex.cdirecto.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account jobs: sign up, log in and demo, recover password, tips, my account, purchase. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * One backend serves every test in the class, so accounts, groups and sent mail from earlier
     * tests stay there. Its server() gives the sent-mail log and the base URL that the failure
     * test restores.
     */
    @ClassRule
    public static final BackendRule backend = new BackendRule();

    /**
     * The application under Robolectric, used here to read string resources, to see started
     * services and to open DatabaseHandler.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noSession() {
        // UserFunctions holds the session in static fields, which outlive any activity, so they
        // are reset here and one test's login does not leak into the next test through them.
        UserFunctions.uid = null;
        UserFunctions.email = null;
    }

    // ------------------------------------------------------------------ helpers

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Performing the click only queues work on the main looper. Idling it runs listeners, dialog
     * shows and posted handlers, so assertions that follow see their effect.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest alert that is showing (null if none), its message read. */
    private static String alert() {
        // ProgressDialog is a subclass of AlertDialog, so a loading spinner can also be the latest
        // alert here.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog gives null, which lets loops over alert() stop once the last tip is
        // answered. String.valueOf turns a missing message into the text "null" rather than null.
        return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : null;
    }

    private static void waitForAlertOrFinish(Activity a) {
        // The loading ProgressDialog has a message too, so without the instanceof check the wait
        // would end as soon as the spinner showed, before the backend's answer arrived.
        idleUntil(() -> a.isFinishing() || (alert() != null && !(ShadowAlertDialog.getLatestAlertDialog()
                instanceof android.app.ProgressDialog)));
    }

    private LoginActivity loginScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // This tip is shown only on a first launch, as the demo test shows, so it is answered only
        // when present. Later alert() reads then start with no dialog showing.
        if (alert() != null) answer(AlertDialog.BUTTON_POSITIVE); // the demo button's tip
        return login;
    }

    private static void register(String name, String email, String password) throws Exception {
        // Creates the account on the backend without the sign-up screen. The phone number and
        // allownotifications TRUE are what the profile test later expects to see in the form.
        TestHost.post(DatabaseHandler.api_register_url, "tag", "register", "name", name, "email", email,
                "password", password, "allownotifications", "TRUE", "device", "test", "numero", "1155550000");
    }

    private static Intent startedForResult(Activity a, Class<?> cls) {
        // Each call pops entries off the shadow's queue of activities started for result, so
        // intents for other classes are consumed, and a second call cannot find the same intent
        // again.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; )
            if (r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(cls.getName()))
                return r.intent;
        // No matching class was started for result, or the queue was already drained.
        return null;
    }

    // ------------------------------------------------------------------ sign up

    @Test
    public void signUpRegistersAndHandsTheEmailBackToLogin() {
        LoginActivity login = loginScreen();
        click(login, R.id.btnSignUp);
        // Building the sign-up screen from the exact intent that login started lets its result be
        // fed back through receiveResult below.
        Intent signUpIntent = startedForResult(login, SignUpActivity.class);
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, signUpIntent).setup().get();
        type(signUp, R.id.etName, "Ana Gómez");
        type(signUp, R.id.etEmail, "ana@mail.example");
        type(signUp, R.id.etConfirmEmail, "ana@mail.example");
        type(signUp, R.id.etPassword, "secreto123");
        type(signUp, R.id.etConfirmPassword, "secreto123");
        // Checking the policies box is what enables the register button, as the next test shows.
        click(signUp, R.id.chkPolicies);
        click(signUp, R.id.btnRegisterUser);
        idleUntil(signUp::isFinishing);

        // The toast names the address that was mailed.
        assertEquals("Registro exitoso. Te enviamos un correo a ana@mail.example", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        // Each sent-mail entry begins with the recipient followed by a pipe, so startsWith matches
        // the recipient exactly.
        assertTrue(backend.server().getSentMail().stream().anyMatch(m -> m.startsWith("ana@mail.example|")));
        // Feeding the result back makes login fill in the returned email and move focus to the
        // password field, ready to log in.
        shadowOf(login).receiveResult(signUpIntent, Activity.RESULT_OK, shadowOf(signUp).getResultIntent());
        assertEquals("ana@mail.example", text(login, R.id.tfLoginEmail));
        assertTrue(login.findViewById(R.id.tfLoginPassword).isFocused());
    }

    @Test
    public void signUpChecksRunInOrderAndTheBackendRefusesAKnownEmail() throws Exception {
        SignUpActivity s = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // The register button stays disabled until the policies box is checked. Toggling the box
        // twice returns it to disabled, and the third click leaves it checked for the checks
        // below.
        assertFalse(s.findViewById(R.id.btnRegisterUser).isEnabled());
        click(s, R.id.chkPolicies);
        assertTrue(s.findViewById(R.id.btnRegisterUser).isEnabled());
        click(s, R.id.chkPolicies);
        assertFalse(s.findViewById(R.id.btnRegisterUser).isEnabled());
        click(s, R.id.chkPolicies);

        // Each step fills one more field and clicks. The toast shows the first check still
        // failing, which gives the order: email valid, name length, password length, emails equal,
        // passwords equal. For example, at step 4 the password is set but the confirm email is
        // still empty, so the email match fails first.
        String[][] steps = {
                // field, value, the message that the next click shows
                {"", "", "El correo ingresado no es válido."},
                {"etEmail", "beto@mail.example", "El nombre es demasiado corto."},
                {"etName", "Beto", "La contraseña debe tener al menos 8 caracteres."},
                {"etPassword", "secreto123", "Los correos no coinciden."},
                {"etConfirmEmail", "beto@mail.example", "Las contraseñas no coinciden."},
        };
        for (String[] step : steps) {
            if (!step[0].isEmpty())
                type(s, s.getResources().getIdentifier(step[0], "id", s.getPackageName()), step[1]);
            click(s, R.id.btnRegisterUser);
            assertEquals(step[2], ShadowToast.getTextOfLatestToast());
        }
        // unequal passwords clear both password fields
        assertEquals("", text(s, R.id.etPassword));
        assertEquals("", text(s, R.id.etConfirmPassword));

        // Registering the same email straight on the backend makes the now-valid form pass every
        // screen check and be refused only by the server.
        register("Beto Ya", "beto@mail.example", "otraclave1");
        // Both password fields were cleared by the last failed step, so they must be typed again.
        type(s, R.id.etPassword, "secreto123");
        type(s, R.id.etConfirmPassword, "secreto123");
        click(s, R.id.btnRegisterUser);
        waitForAlertOrFinish(s);
        assertEquals("El correo beto@mail.example ya está registrado en CDirecto", alert());
        // A backend refusal is shown as an alert and keeps the screen open instead of finishing
        // it.
        assertFalse(s.isFinishing());
    }

    // ------------------------------------------------------------------ log in, demo

    @Test
    public void logInStoresTheUserAndTheMainScreenGoesOn() throws Exception {
        register("Carla Ruiz", "carla@mail.example", "clave1234");
        // With no stored user the main screen starts login for result. That intent is kept so a
        // result can be returned to main, while the test logs in through a login screen it builds
        // itself.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent loginIntent = startedForResult(main, LoginActivity.class);
        LoginActivity login = loginScreen();
        type(login, R.id.tfLoginEmail, "carla@mail.example");
        type(login, R.id.tfLoginPassword, "clave1234");
        click(login, R.id.btnLogin);
        idleUntil(login::isFinishing);
        assertEquals("¡Bienvenido Carla Ruiz!", ShadowToast.getTextOfLatestToast());
        // A successful login fills the static session with the account's email.
        assertEquals("carla@mail.example", UserFunctions.email);

        // Clears services started so far, so the next started service is the one main starts on
        // receiving the result.
        shadowOf(app).clearStartedServices();
        // Even with RESULT_CANCELED, main is expected to stay open now that a user is stored.
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_CANCELED, null);
        assertFalse(main.isFinishing());
        assertEquals("ar.com.lorvedex.cdirecto.libs.UploadService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // startsWith is used because the tip's message may carry more text after the resource
        // string.
        assertTrue(alert().startsWith(app.getString(R.string.welcome_help)));

        // the next start goes straight to the main screen
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The user stored by the login lets a fresh main screen skip the login, so nothing is
        // started for result.
        assertNull(startedForResult(again, LoginActivity.class));
    }

    @Test
    public void loginRefusesBadInputOnTheScreenAndShowsTheBackendsRefusal() throws Exception {
        register("Dario Paz", "dario@mail.example", "clave1234");
        LoginActivity login = loginScreen();
        // A malformed email and a too-short password give the same local message, and both are
        // shown as an alert, not a toast.
        String local = app.getString(R.string.error_invalid_login_data);
        type(login, R.id.tfLoginEmail, "dario@mail");
        type(login, R.id.tfLoginPassword, "clave1234");
        click(login, R.id.btnLogin);
        assertEquals(local, alert());
        answer(AlertDialog.BUTTON_POSITIVE);

        type(login, R.id.tfLoginEmail, "dario@mail.example");
        // A 7-character password is refused on the screen, while the 10-character one below passes
        // the screen and reaches the backend.
        type(login, R.id.tfLoginPassword, "clave12");
        click(login, R.id.btnLogin);
        assertEquals(local, alert());
        answer(AlertDialog.BUTTON_POSITIVE);

        type(login, R.id.tfLoginPassword, "clave12345");
        click(login, R.id.btnLogin);
        waitForAlertOrFinish(login);
        assertEquals("Correo o contraseña incorrectos", alert());
        assertFalse(login.isFinishing());
        // A refused login stores nothing, so loading the stored user fails.
        assertFalse(new DatabaseHandler(app).loadUserData());
    }

    @Test
    public void demoShowsItsTipOnceThenLogsInWithTheDemoAccount() {
        LoginActivity login = loginScreen();
        click(login, R.id.btnDemoMode);
        // The first demo click shows its tip instead of logging in, and the positive answer goes
        // on to the demo login.
        assertTrue(alert().startsWith(app.getString(R.string.loggeddemo_help)));
        answer(AlertDialog.BUTTON_POSITIVE);
        idleUntil(login::isFinishing);
        assertEquals("¡Bienvenido Usuario Demo!", ShadowToast.getTextOfLatestToast());
        assertEquals("demo@demo-mail.example", UserFunctions.email);

        // a later time the tip is not shown again: the login goes on at once
        Dialog last = ShadowDialog.getLatestDialog();
        LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(last, ShadowDialog.getLatestDialog()); // the demo button's own tip is shown once too
        // With the tip already shown once, this click logs in directly, with no answer needed.
        click(second, R.id.btnDemoMode);
        idleUntil(second::isFinishing);
    }

    // ------------------------------------------------------------------ recover password

    @Test
    public void recoverPasswordAsksFirstThenNeedsAnEmailAndShowsTheBackendsAnswer() throws Exception {
        register("Elena Sol", "elena@mail.example", "clave1234");
        LoginActivity login = loginScreen();
        click(login, R.id.btnRecoverPassword);
        // The button first asks for confirmation, and the negative answer closes it with nothing
        // left showing.
        assertEquals(app.getString(R.string.recover_password_question), alert());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNull(alert());

        click(login, R.id.btnRecoverPassword);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Confirming with an empty email field is refused on the screen before any request is
        // sent.
        assertEquals(app.getString(R.string.error_must_write_mail_first), alert());
        answer(AlertDialog.BUTTON_POSITIVE);

        type(login, R.id.tfLoginEmail, "nadie@mail.example");
        click(login, R.id.btnRecoverPassword);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitForAlertOrFinish(login);
        // An unknown email reaches the backend, whose refusal is shown as an alert.
        assertEquals("El correo nadie@mail.example no está registrado en CDirecto", alert());
        answer(AlertDialog.BUTTON_POSITIVE);

        type(login, R.id.tfLoginEmail, "elena@mail.example");
        click(login, R.id.btnRecoverPassword);
        answer(AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Te enviamos un correo a elena@mail.example con tu nueva contraseña",
                ShadowToast.getTextOfLatestToast());
        // The mail log entry is recipient, a pipe, then the mail text, which here starts with the
        // new-password subject.
        assertTrue(backend.server().getSentMail().stream().anyMatch(m -> m.startsWith("elena@mail.example|Tu nueva")));
    }

    // ------------------------------------------------------------------ tips

    @Test
    public void mainScreenTipsShowOneAfterAnotherOnce() throws Exception {
        TestHost.loginAs("Fede Luna", "fede@mail.example", "clave1234");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first seven tips in the order they are expected. Any tips after these are only
        // dismissed by the loop.
        int[] order = {R.string.welcome_help, R.string.mygroups_help, R.string.myprofile_help,
                R.string.onthefly_camera_help, R.string.onthefly_record_help, R.string.addreport_help, R.string.myreports_help};
        int shown = 0;
        // Each positive answer brings up the next tip, and the loop ends once answering leaves no
        // alert showing.
        for (String message; (message = alert()) != null; shown++) {
            if (shown < order.length)
                assertTrue(message.startsWith(app.getString(order[shown])));
            answer(AlertDialog.BUTTON_POSITIVE);
        }
        // At least the seven listed tips appeared, and possibly more.
        assertTrue(shown >= order.length);
        Dialog last = ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(MainActivity.class).setup();
        // A second launch opens no dialog at all, so every tip counts as shown.
        assertEquals(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void tipsChainGoesOnPastTipsAlreadyShown() throws Exception {
        TestHost.loginAs("Gabi Rey", "gabi@mail.example", "clave1234");
        Robolectric.buildActivity(MainActivity.class).setup();
        answer(AlertDialog.BUTTON_POSITIVE); // logo; groups is now showing
        // the app is left here; the next start goes on with the first tip not yet shown
        Robolectric.buildActivity(MainActivity.class).setup();
        // The groups tip counts as shown once displayed, even though it was never answered, so the
        // chain resumes at the profile tip.
        assertTrue(alert().startsWith(app.getString(R.string.myprofile_help)));
    }

    // ------------------------------------------------------------------ my account

    private MyAccountActivityCoordinator myAccount() {
        MyAccountActivityCoordinator a = Robolectric.buildActivity(MyAccountActivityCoordinator.class).setup().get();
        // The email view contains "@" only once the profile has arrived from the backend, and the
        // form fields are read after that.
        idleUntil(() -> text(a, R.id.tvEmail).contains("@"));
        return a;
    }

    @Test
    public void myAccountLoadsTheProfileSavesItAndCloses() throws Exception {
        // register puts the phone number and notification choice on the backend, and loginAs makes
        // the session that my account uses.
        register("Hugo Mar Azul", "hugo@mail.example", "clave1234");
        TestHost.loginAs("Hugo Mar Azul", "hugo@mail.example", "clave1234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.btnMyProfile);
        // The profile button opens my account for result.
        assertEquals(MyAccountActivityCoordinator.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        MyAccountActivityCoordinator a = myAccount();
        assertEquals("Hugo Mar Azul", text(a, R.id.etName));
        assertEquals("hugo@mail.example", text(a, R.id.tvEmail));
        assertEquals("1155550000", text(a, R.id.etPhoneNumber));
        assertEquals(app.getString(R.string.not_applicable), text(a, R.id.tvCompanyName));
        // Notifications come checked from allownotifications TRUE at registration. Mobile uploads
        // checked and HD uploads unchecked are the values seen for a new account.
        assertTrue(((android.widget.CheckBox) a.findViewById(R.id.chkNotifications)).isChecked());
        assertTrue(((android.widget.CheckBox) a.findViewById(R.id.chkAllowMobileUploads)).isChecked());
        assertFalse(((android.widget.CheckBox) a.findViewById(R.id.chkAllowMobileHDUploads)).isChecked());

        type(a, R.id.etName, "Ignacio");
        // Unchecks mobile uploads, so the saved value becomes false.
        click(a, R.id.chkAllowMobileUploads);
        click(a, R.id.btnSaveProfile);
        idleUntil(a::isFinishing);
        assertEquals("Perfil actualizado", ShadowToast.getTextOfLatestToast());
        assertFalse(UserFunctions.allow_mobile_uploads);
        // Setting the static back to true and then reloading from the database shows that false
        // was stored locally, not only kept in memory.
        UserFunctions.allow_mobile_uploads = true;
        assertTrue(new DatabaseHandler(app).loadUserData());
        assertFalse(UserFunctions.allow_mobile_uploads);
        // Asks the backend for the profile to show that the new name was saved there too.
        assertEquals("Ignacio", TestHost.post(DatabaseHandler.api_reports_url, "action", "getUserProfile",
                "uid", UserFunctions.uid, "email", UserFunctions.email)
                .getJSONArray("results").getJSONObject(0).getString("name"));
    }

    @Test
    public void profileRefusesBadFieldsOnTheScreenAndShowsTheBackendsRefusal() throws Exception {
        // The demo account lets the valid form pass every screen check and be refused only by the
        // backend, as shown at the end.
        TestHost.loginAs("Usuario Demo", "demo@demo-mail.example", "DEMO_PASSWORD");
        MyAccountActivityCoordinator a = myAccount();
        // A 2-character name fails first, before the password is looked at.
        type(a, R.id.etName, "Us");
        type(a, R.id.etPassword, "x");
        click(a, R.id.btnSaveProfile);
        assertEquals(app.getString(R.string.error_invalid_name_length), ShadowToast.getTextOfLatestToast());

        // any typed password is checked, even of one character, and nothing is sent
        type(a, R.id.etName, "Usuario Demo");
        Dialog loading = ShadowDialog.getLatestDialog();
        click(a, R.id.btnSaveProfile);
        assertEquals(app.getString(R.string.error_invalid_password_length), ShadowToast.getTextOfLatestToast());
        // The same latest dialog shows that no loading dialog opened, so no request was sent.
        assertSame(loading, ShadowDialog.getLatestDialog());

        type(a, R.id.etPassword, "nuevaclave1");
        type(a, R.id.etConfirmPassword, "nuevaclave2");
        click(a, R.id.btnSaveProfile);
        assertEquals(app.getString(R.string.error_invalid_passwords_do_not_match), ShadowToast.getTextOfLatestToast());
        // Mismatched passwords clear only the confirm field and keep the password. The error is a
        // toast, not an alert.
        assertEquals("", text(a, R.id.etConfirmPassword));
        assertEquals("nuevaclave1", text(a, R.id.etPassword));
        assertNull(alert());

        // a valid form that the backend refuses keeps the screen open with the backend's message
        type(a, R.id.etConfirmPassword, "nuevaclave1");
        click(a, R.id.btnSaveProfile);
        waitForAlertOrFinish(a);
        // The backend's refusal message for the demo account is shown as an alert.
        assertEquals("La cuenta de demostración no puede cambiar su contraseña", alert());
        assertFalse(a.isFinishing());
    }

    @Test
    public void logOutAsksRemovesTheUserAndBringsBackTheLogin() throws Exception {
        TestHost.loginAs("Julia Norte", "julia@mail.example", "clave1234");
        MyAccountActivityCoordinator a = myAccount();
        click(a, R.id.btnLogout);
        assertEquals(app.getString(R.string.logout_question), alert());
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Answering no to the logout question keeps the stored user.
        assertTrue(new DatabaseHandler(app).loadUserData());

        click(a, R.id.btnLogout);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Confirming logout finishes the screen, removes the stored user and starts the main
        // screen.
        assertTrue(a.isFinishing());
        assertFalse(new DatabaseHandler(app).loadUserData());
        Intent main = shadowOf(a).getNextStartedActivity();
        MainActivity m = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // With no stored user, that main screen starts the login for result.
        assertTrue(startedForResult(m, LoginActivity.class) != null);
    }

    @Test
    public void planUsageShowsTheBackendsFiguresAndUpgradeOpensPurchase() throws Exception {
        TestHost.loginAs("Karina Este", "karina@mail.example", "clave1234");
        // A group is made straight on the backend, so the groups figure becomes 1.
        TestHost.post(DatabaseHandler.api_reports_url, "action", "createGroup", "uid", UserFunctions.uid,
                "email", UserFunctions.email, "name", "Vecinos del barrio");
        MyAccountActivityCoordinator a = myAccount();
        // The usage figures arrive after the profile, so the wait is for the groups line, whose
        // plan limit is 2.
        idleUntil(() -> text(a, R.id.tvGroupsCreated).endsWith("/2"));
        // Each line shows used against the plan limit, for example one group of two in "Creados:
        // 1/2".
        assertEquals("Creados: 0/50", text(a, R.id.tvReportsCreated));
        assertEquals("Creados: 1/2", text(a, R.id.tvGroupsCreated));
        assertEquals("Tus suscripciones: 0/3", text(a, R.id.tvSubscriptions));
        assertEquals("Miembros: 0/3", text(a, R.id.tvMembers));
        assertEquals("Espacio usado: 0/50 MB", text(a, R.id.tvQuota));
        assertEquals("Audios: 0.00 MB", text(a, R.id.tvAudioQuota));

        click(a, R.id.btnUpgradeAccount);
        click(a, R.id.btnUpgradeAccountButton);
        // Both upgrade buttons start the purchase screen for result, and the two queued intents
        // are checked in order.
        for (int i = 0; i < 2; i++)
            assertEquals(PurchaseActivity.class.getName(),
                    shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void planUsageLeftBeforeTheFiguresArriveDoesNotCrash() throws Exception {
        TestHost.loginAs("Nora Alta", "nora@mail.example", "clave1234");
        // A fresh features object is used, so values left by earlier tests cannot satisfy the wait
        // below.
        UserFunctions.accountFeatures = new AccountFeatures();
        synchronized (backend.server()) { // the backend answers once the screen has gone
            // While the monitor is held, the screen is created and fully torn down before the
            // request is answered.
            Robolectric.buildActivity(MyAccountActivityCoordinator.class).setup().pause().stop().destroy();
        }
        // The test passes when the late reply is handled and fills the plan name without throwing,
        // even though its screen is gone.
        idleUntil(() -> UserFunctions.accountFeatures.getPlanName() != null);
    }

    // ------------------------------------------------------------------ a request that fails

    /** Clicks the button with no server at the address: the wait closes and the failure shows. */
    private static void failsAndSaysSo(Activity a, int button) {
        // The count is taken before the click, so index shown is the first dialog the click
        // opened: the loading spinner, even if the failure alert was already added after it.
        int shown = ShadowDialog.getShownDialogs().size();
        click(a, button);
        Dialog wait = ShadowDialog.getShownDialogs().get(shown); // the failure may be shown already
        assertTrue(wait instanceof android.app.ProgressDialog);
        String failed = a.getString(R.string.error_server_exception);
        // The wait ends on either an alert or a toast with the failure text, but only an alert
        // passes the assertion that follows.
        idleUntil(() -> failed.equals(alert()) || failed.equals(ShadowToast.getTextOfLatestToast()));
        // The spinner must be dismissed when the request fails.
        assertFalse(wait.isShowing());
        assertEquals(failed, alert());
        assertFalse(a.isFinishing());
        // The failure alert is dismissed so the next screen's alert() read starts clean.
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void aFailedRequestClosesTheWaitAndSaysSoOnLoginSignUpAndMyAccount() throws Exception {
        TestHost.loginAs("Olga Paz", "olga@mail.example", "clave1234");
        // My account is opened while the backend is still reachable, so its profile has loaded
        // before requests start failing.
        MyAccountActivityCoordinator account = myAccount();
        // Port 1 on the loopback address has nothing listening, so every request fails to connect.
        DatabaseHandler.setServer("http://127.0.0.1:1/"); // nothing answers there
        try {
            LoginActivity login = loginScreen();
            type(login, R.id.tfLoginEmail, "olga@mail.example");
            type(login, R.id.tfLoginPassword, "clave1234");
            failsAndSaysSo(login, R.id.btnLogin);

            SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
            type(signUp, R.id.etName, "Pablo Rio");
            type(signUp, R.id.etEmail, "pablo@mail.example");
            type(signUp, R.id.etConfirmEmail, "pablo@mail.example");
            type(signUp, R.id.etPassword, "secreto123");
            type(signUp, R.id.etConfirmPassword, "secreto123");
            click(signUp, R.id.chkPolicies);
            failsAndSaysSo(signUp, R.id.btnRegisterUser);

            failsAndSaysSo(account, R.id.btnSaveProfile);
        } finally {
            // The real address is restored even when an assertion fails, so later tests reach the
            // backend.
            DatabaseHandler.setServer(backend.server().baseUrl());
        }
    }

    @Test
    public void twoRequestsOnOneHandlerEachPostTheirOwnFields() throws Exception {
        String[] names = {"Quique Sol", "Rita Luz"};
        final String[] replies = new String[names.length];
        for (int i = 0; i < names.length; i++)
            register(names[i], "q" + i + "@mail.example", "clave1234");
        // One handler sends both requests, and each reply must hold its own account's name, which
        // shows that the second request's fields do not replace the first's.
        JSONHandler handler = new JSONHandler(app);
        for (int i = 0; i < names.length; i++) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("tag", "login");
            params.put("email", "q" + i + "@mail.example");
            params.put("password", "clave1234");
            // A final copy of the index lets each callback fill its own slot.
            final int n = i;
            handler.getJSONRequest(params, DatabaseHandler.api_login_url, new VolleyCallback() {
                // Success and error both fill the slot, so the wait ends either way. An error text
                // would then fail as JSON or on the name.
                public void triggerSuccess(String response) { replies[n] = response; }
                public void triggerError(String error) { replies[n] = error; }
            });
        }
        idleUntil(() -> replies[0] != null && replies[1] != null);
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], new JSONObject(replies[i]).getJSONArray("user").getJSONObject(0).getString("name"));
    }

    // ------------------------------------------------------------------ purchase screen

    @Test
    public void purchaseScreenStaysUnpaidOffersCorporateByMailAndFreeCloses() throws Exception {
        TestHost.loginAs("Lucas Oeste", "lucas@mail.example", "clave1234");
        PurchaseActivity p = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog not showing means the billing wait dialog has closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // billing connected
        assertTrue(p.findViewById(R.id.btnCancelPurchase).isShown());
        assertTrue(p.findViewById(R.id.btnPurchaseLite).isEnabled());
        // The premium button does not show the already-purchased text, so the account is still
        // unpaid.
        assertNotEquals(app.getString(R.string.already_purchased), text(p, R.id.btnPurchaseMonthlyPremium));

        for (int id : new int[]{R.id.btnPurchaseLite, R.id.btnPurchaseMonthlyPremium, R.id.btnPurchaseYearlyPremium}) {
            click(p, id);
            // Each paid plan first asks for confirmation with the session's email formatted into
            // the message.
            assertEquals(String.format(app.getString(R.string.alert_purchasing_account), "lucas@mail.example"), alert());
            answer(AlertDialog.BUTTON_POSITIVE);
            // After confirming, each plan ends in the processing error, so nothing is bought.
            assertEquals(app.getString(R.string.error_processing_purchase), alert());
            answer(AlertDialog.BUTTON_POSITIVE);
        }

        click(p, R.id.btnPurchaseCorp);
        // The corporate option opens an app chooser rather than a purchase.
        Intent chooser = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SENDTO intent with a mailto address, which offers the corporate plan
        // by mail.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        click(p, R.id.btnCancelPurchase);
        // The cancel button finishes the purchase screen.
        assertTrue(p.isFinishing());
    }
}
