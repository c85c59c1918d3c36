/*
 * Checks the app's startup flow under Robolectric: splash to main to login, a splash recreated
 * mid-delay, and backing out of login. Each test builds the next activity itself from intents that
 * the shadows recorded, and it advances the main looper's clock to fire delayed work.
 */
package ar.com.lorvedex.cdirecto;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Splash with name and version, then the main screen, which opens the login screen while no user is stored. */
    @Test
    public void splashOpensMainThenLoginWhileNoUserIsStored() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals("CDirecto 1.44", ((TextView) splash.findViewById(R.id.tvVersion)).getText().toString());
        // Nothing may launch before the splash delay has passed.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // 2100 ms is just past the splash's 2 s delay, enough to fire its posted launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(splash.isFinishing());
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // the login screen opens for result 1, beside the recording permission request
        ShadowActivity.IntentForResult started;
        boolean loginOpened = false;
        // Every for-result launch is drained because the login need not be first. The
        // null-component check comes before getClassName, and |= keeps the flag true once a match
        // is found.
        while ((started = shadowOf(mainActivity).getNextStartedActivityForResult()) != null) {
            loginOpened |= started.intent.getComponent() != null && started.requestCode == 1
                    && started.intent.getComponent().getClassName().equals(LoginActivity.class.getName());
        }
        assertTrue(loginOpened);
    }

    /** A splash turned while it shows still opens the main screen, once, and goes. */
    @Test
    public void splashTurnedWhileShowingOpensMainOnce() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // recreate replaces the activity as a configuration change such as a rotation would, and
        // splash.get() then returns the new instance.
        splash.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(splash.get().isFinishing());
        Intent main = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // A second launch from the recreated instance would fail this check.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    /** Leaving the login screen without logging in asks first, then closes the app. */
    @Test
    public void leavingTheLoginScreenWithoutLoggingInClosesTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult started;
        // The empty loop skips launches without a component and stops at the first explicit one,
        // which is the login.
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null
                && started.intent.getComponent() == null) {
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        // The tip dialog is dismissed first, so that the next getLatestAlertDialog call returns
        // the question raised by back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // demo tip
        login.onBackPressed();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.cancel_login_question), shadowOf(question).getMessage().toString());
        // The negative answer must leave the login screen open; idle runs any work the click
        // posted.
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(login.isFinishing());
        login.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());

        // This delivers the login's result code to main as if the login had returned, which makes
        // main finish too.
        shadowOf(main).receiveResult(started.intent, shadowOf(login).getResultCode(), null);
        assertTrue(main.isFinishing());
    }
}
