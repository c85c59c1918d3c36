package ar.com.lorvedex.cdirecto;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import ar.com.lorvedex.cdirecto.libs.DatabaseHandler;
import ar.com.lorvedex.cdirecto.libs.UserFunctions;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper doing the host's part: waits for the backend's answers on the main looper, and
 * sets up logged-in users on the backend stand-in as a finished login would leave them.
 */
public final class TestHost {
    private TestHost() {
    }

    /** Runs the main looper until the condition holds (15 s at most), as answers arrive. */
    public static void idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                assertTrue("timed out waiting", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the activity's text view. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Pulls the activity's swipe-to-refresh down, as a finger would. */
    public static void pull(Activity a) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(a.findViewById(R.id.swiperefresh))).onRefresh();
    }

    /** Presses the latest alert's button and gives that alert. */
    public static AlertDialog answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Posts a form to the backend stand-in and gives its JSON reply. */
    public static JSONObject post(String url, String... keysAndValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2)
            body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    /** Registers the user (when new), stores them as logged in and waits for the plan figures. */
    public static void loginAs(String name, String email, String password) throws Exception {
        post(DatabaseHandler.api_register_url, "tag", "register", "name", name, "email", email,
                "password", password, "allownotifications", "FALSE", "device", "test", "numero", "");
        JSONObject user = post(DatabaseHandler.api_login_url, "tag", "login", "email", email, "password", password)
                .getJSONArray("user").getJSONObject(0);
        UserFunctions.accountFeatures = new ar.com.lorvedex.cdirecto.classes.AccountFeatures();
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        db.resetTables();
        db.addUser(user.getString("name"), user.getString("email"), user.getString("unique_id"),
                user.getString("logged_since"), user.getString("allownotifications"),
                user.getString("allowmobileuploads"), user.getString("allowmobilehduploads"));
        db.fetchAllUserData();
        idleUntil(() -> UserFunctions.accountFeatures.getPlanName() != null);
    }
}
