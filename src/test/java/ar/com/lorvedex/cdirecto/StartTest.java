package ar.com.lorvedex.cdirecto;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Job 1: splash with name and version, then the main screen, which opens the login screen while no user is stored. */
    @Test
    public void splashOpensMainThenLoginWhileNoUserIsStored() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals("CDirecto 1.44", ((TextView) splash.findViewById(R.id.tvVersion)).getText().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(splash.isFinishing());
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // the login screen opens for result 1, beside the recording permission request
        ShadowActivity.IntentForResult started;
        boolean loginOpened = false;
        while ((started = shadowOf(mainActivity).getNextStartedActivityForResult()) != null) {
            loginOpened |= started.intent.getComponent() != null && started.requestCode == 1
                    && started.intent.getComponent().getClassName().equals(LoginActivity.class.getName());
        }
        assertTrue(loginOpened);
    }
}
