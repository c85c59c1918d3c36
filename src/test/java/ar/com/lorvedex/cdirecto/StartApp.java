/*
 * Runs the app from its splash screen through the screens it opens under Robolectric with native
 * graphics. start builds each activity from the intent the previous one launched, and nextScreen
 * finds that intent. show prints the visible text through the recursive print and renders the
 * window to a fixed 480x800 bitmap. The static lastDialog is shared across show calls, so a dialog
 * already printed is not printed again.
 */
package ar.com.lorvedex.cdirecto;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone would, with the backend stand-in: SplashScreen, then each screen it
 * opens (MainActivity, then LoginActivity while no user is stored). Prints what each screen shows
 * and saves a PNG of it under target/screens/. Run with {@code mvn -B test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35)
public class StartApp {

    /**
     * As a class rule it wraps the whole class, so one instance is set up before start runs and
     * serves it throughout.
     */
    @ClassRule
    public static final BackendRule backend = new BackendRule();

    /**
     * ShadowDialog.getLatestDialog can still return a dialog that was printed under an earlier
     * screen; comparing against this reference prints each dialog once.
     */
    private static Dialog lastDialog;

    @Test
    public void start() throws Exception {
        System.out.println("Backend stand-in: " + backend.server().baseUrl());
        Activity screen = show(Robolectric.buildActivity(SplashScreen.class).setup().get(), "1-splash");
        // The splash waits 2 s before it opens the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // At most two more screens follow the splash, named "2-…" and "3-…", so the PNG files sort
        // in the order they were opened.
        for (int i = 2; i <= 3 && screen != null; i++) {
            Intent next = nextScreen(screen);
            if (next == null) {
                System.out.println(screen.getClass().getSimpleName() + " opened no other screen");
                break;
            }
            // The class is resolved from the intent's explicit component, so any activity of the
            // app can be built; asSubclass throws if the named class is not an Activity.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // The recorded intent is passed so that the new activity receives its extras.
            screen = Robolectric.buildActivity(cls, next).setup().get();
            // Running the main looper's queued work first lets anything posted during setup show
            // before the capture.
            shadowOf(Looper.getMainLooper()).idle();
            show(screen, i + "-" + cls.getSimpleName());
        }
    }

    /** The next screen of the app the activity opened (for a result or not); other intents are skipped. */
    private static Intent nextScreen(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // Each get call consumes one recorded launch. For-result launches are drained before plain
        // ones, and intents with no explicit component are skipped because no class can be built
        // from them.
        for (ShadowActivity.IntentForResult r; (r = shadow.getNextStartedActivityForResult()) != null; )
            if (r.intent.getComponent() != null)
                return r.intent;
        for (Intent i; (i = shadow.getNextStartedActivity()) != null; )
            if (i.getComponent() != null)
                return i;
        return null;
    }

    private static Activity show(Activity activity, String name) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        print(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog != lastDialog) {
            lastDialog = dialog;
            System.out.println("  -- diálogo --");
            print(dialog.getWindow().getDecorView());
        }
        // The decor view has to be measured and laid out at a known size before draw, or the
        // bitmap may come out empty or clipped.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The mkdirs result is ignored; an existing directory is fine.
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (" + png.getPath() + ")");
        return activity;
    }

    /** Prints the text of every shown TextView (buttons and fields included), in layout order. */
    private static void print(View view) {
        // isShown is false if this view or any ancestor is not visible, so whole hidden subtrees
        // are skipped.
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String text = tv.getText().toString();
            // An empty EditText prints its hint in brackets, so blank fields still show what they
            // ask for.
            if (text.isEmpty() && tv instanceof EditText && tv.getHint() != null)
                text = "[" + tv.getHint() + "]";
            if (!text.isEmpty())
                System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
