/*
 * Shows and edits the signed-in user's profile inside a fragment. When the view is created and the
 * device is online, fetchUserData posts a getUserProfile request and fills the name, email, phone,
 * company and permission checkboxes from the reply, locking the settings for inactive accounts.
 * The save button validates the form, then sends an updateProfile request through JSONHandler
 * whose success callback hands the raw reply to tryToSaveProfile, which refreshes the locally
 * stored user and closes the host activity. Both requests share the progressDialog field, and each
 * reply path dismisses it. logout clears the stored user and returns to MainActivity.
 */
package ar.com.lorvedex.cdirecto;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lorvedex.cdirecto.classes.FileUtils;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAccountActivity extends Fragment {

    private EditText tfName;
    private EditText tfPhoneNumber;
    private EditText tfPassword;
    private EditText tfConfirmPassword;
    private CheckBox chkNotifications;
    private CheckBox chkAllowMobileUploads;
    private CheckBox chkAllowMobileHDUploads;
    private ImageButton btnSaveProfile;
    private TextView tvAccountNotActive;
    private TextView tvDevice;
    private TextView tvEmail;
    private TextView tvCompanyName;
    private LinearLayout lySaveProfile;
    /**
     * Set by whichever request starts, either the profile load or the save, and dismissed by the
     * handler that receives that request's reply.
     */
    private ProgressDialog progressDialog;
    /**
     * Serves every profile load of this fragment; onDestroy stops it.
     */
    private RequestQueue requestQueue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View rootView = inflater.inflate(R.layout.activity_my_account_themed, container, false);

        // Keeps the soft keyboard closed when the screen opens, even though editable fields are
        // present.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The save handler reuses this value, so a screen opened while offline keeps rejecting
        // saves with the not-connected message.
        final boolean connected = FileUtils.isConnected(getActivity(), true);
        // The request is asynchronous: Volley delivers its reply later on the main thread, after
        // the lookups below have assigned the views that the reply handler writes to.
        if (connected)
            fetchUserData();

        tvCompanyName = (TextView) rootView.findViewById(R.id.tvCompanyName);
        tvAccountNotActive = (TextView) rootView.findViewById(R.id.tvAccountNotActive);
        chkNotifications = (CheckBox) rootView.findViewById(R.id.chkNotifications);
        btnSaveProfile = (ImageButton) rootView.findViewById(R.id.btnSaveProfile);
        lySaveProfile = (LinearLayout) rootView.findViewById(R.id.lySaveProfile);
        tfName = (EditText) rootView.findViewById(R.id.etName);
        tfPhoneNumber = (EditText) rootView.findViewById(R.id.etPhoneNumber);
        tvDevice = (TextView) rootView.findViewById(R.id.tvDevice);
        // For model M on release 11 this yields "M - Android 11"; the same label is sent as the
        // device field when saving.
        String deviceName = String.format("%1$s - Android %2$s", Build.MODEL,
                Build.VERSION.RELEASE);
        tvDevice.setText(deviceName);
        tvEmail = (TextView) rootView.findViewById(R.id.tvEmail);
        tfPassword = (EditText) rootView.findViewById(R.id.etPassword);
        tfConfirmPassword = (EditText) rootView.findViewById(R.id.etConfirmPassword);
        chkAllowMobileUploads = (CheckBox) rootView.findViewById(R.id.chkAllowMobileUploads);
        chkAllowMobileHDUploads = (CheckBox) rootView.findViewById(R.id.chkAllowMobileHDUploads);

        btnSaveProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation failures and the connectivity check below each set this flag, and any
                // of them blocks the request.
                boolean error = false;

                // The name must have at least 3 characters, as at sign-up. The password checks are
                // reached only when it does and a password is typed (empty keeps the current one),
                // so at most one validation toast shows per click.
                if (tfName.getText().toString().length() < 3) {
                    Toast.makeText(getActivity(), getString(R.string.error_invalid_name_length),
                            Toast.LENGTH_LONG).show();
                    tfName.requestFocus();
                    error = true;
                } else if (tfPassword.getText().toString().length() > 0) {
                    if (tfPassword.getText().toString().length() < 8) {
                        Toast.makeText(getActivity(), getString(
                                R.string.error_invalid_password_length), Toast.LENGTH_LONG).show();
                        tfPassword.requestFocus();
                        error = true;
                    } else if (!tfPassword.getText().toString()
                            .equals(tfConfirmPassword.getText().toString())) {
                        Toast.makeText(getActivity(), getString(
                                R.string.error_invalid_passwords_do_not_match), Toast.LENGTH_LONG)
                                .show();
                        // Only the confirmation is cleared, so the first entry stays and the user
                        // retypes just the second.
                        tfConfirmPassword.setText("");
                        tfPassword.requestFocus();
                        error = true;
                    }
                }
                if (!connected) {
                    Toast.makeText(getActivity(), getString(R.string.not_connected),
                            Toast.LENGTH_LONG).show();
                    error = true;
                }

                // Connectivity is checked again at click time, so a device that went offline since
                // creation sends nothing.
                if (!error && FileUtils.isConnected(getActivity(), true)) {
                    // tryToSaveProfile dismisses this dialog once a reply arrives, triggerError once
                    // the request fails.
                    progressDialog = ProgressDialog.show(getActivity(),
                            getString(R.string.connecting), getString(R.string.please_wait), true);

                    JSONHandler jsonHandler = new JSONHandler(getActivity());
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("action", "updateProfile");
                    // The uid and email come from the session state in UserFunctions, not from the
                    // form; the email view is a TextView and cannot be edited here.
                    params.put("uid", UserFunctions.uid);
                    params.put("email", UserFunctions.email);
                    params.put("name", tfName.getText().toString());
                    params.put("password", tfPassword.getText().toString());
                    params.put("device", tvDevice.getText().toString());
                    // Flags are sent as the strings TRUE and FALSE, while the profile reply read
                    // in fetchUserData encodes true as t.
                    params.put("allownotifications", chkNotifications.isChecked() ? "TRUE" : "FALSE");
                    params.put("allowmobileuploads", chkAllowMobileUploads.isChecked() ? "TRUE" : "FALSE");
                    params.put("allowmobilehduploads", chkAllowMobileHDUploads.isChecked() ? "TRUE" : "FALSE");
                    params.put("numero", tfPhoneNumber.getText().toString());
                    jsonHandler.getJSONRequest(params, DatabaseHandler.api_reports_url, new VolleyCallback() {

                        @Override
                        public void triggerSuccess(String result) {
                            tryToSaveProfile(result);
                        }

                        @Override
                        public void triggerError(String error) {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            DatabaseHandler.showAlert(error, getActivity());
                        }
                    });
                }
            }
        });

        ImageButton btnLogout = (ImageButton) rootView.findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null)
            requestQueue.stop();
    }

    /**
     * Asks for confirmation before signing out. Both buttons share one listener and only the
     * positive one acts: it clears the stored user, opens MainActivity and finishes the host
     * activity so this screen leaves the back stack.
     */
    private void logout() {
        DialogInterface.OnClickListener backClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        DatabaseHandler db = new DatabaseHandler(getActivity());
                        db.logoutUser();
                        Intent mainActivity = new Intent(getActivity(), MainActivity.class);
                        startActivity(mainActivity);
                        getActivity().finish();
                        break;
                }
            }
        };
        new AlertDialog.Builder(getActivity()).setMessage(R.string.logout_question)
                .setPositiveButton(R.string.yes, backClickListener)
                .setNegativeButton(R.string.no, backClickListener).show();
    }

    /**
     * Interprets the updateProfile reply. A success value of 1 replaces the locally stored user
     * with the first entry of the user array. The error code and message are then read from the
     * reply. A malformed reply becomes error 3 and any other exception becomes error 4, each with
     * a local message. A positive error shows an alert and keeps the screen open; zero shows the
     * server message as a toast and finishes the host activity.
     */
    public void tryToSaveProfile(String response) {
        int error = 0;
        String errorMessage = "";
        try {
            JSONObject json = new JSONObject(response);
            if (json.getString(getString(DatabaseHandler.KEY_SUCCESS)) != null) {
                if (json.getInt("success") == 1) {
                    JSONObject json_user = json.getJSONArray("user").getJSONObject(0);
                    DatabaseHandler db = new DatabaseHandler(getActivity());
                    // The old stored user is removed before the refreshed one is added.
                    db.logoutUser();
                    db.addUser(json_user.getString("name"), json_user.getString("email"),
                            json_user.getString("unique_id"), json_user.getString("logged_since"),
                            json_user.getString("allownotifications"),
                            json_user.getString("allowmobileuploads"),
                            json_user.getString("allowmobilehduploads"));
                }
                // This is read even when success is not 1, so the server's error value decides
                // which outcome is shown below.
                error = json.getInt(getString(DatabaseHandler.KEY_ERROR));
                errorMessage = DatabaseHandler.getApiMessage(json, getActivity());
            }
        } catch (JSONException e) {
            Log.e(e.getClass().getName(), e.getMessage(), e);
            error = 3;
            errorMessage = getString(R.string.error_json_response_from_server);
        } catch (Exception e) {
            Log.e(e.getClass().getName(), e.getMessage(), e);
            error = 4;
            errorMessage = getString(R.string.error_server_exception);
        }

        // The dialog is dismissed on every outcome, including parse failures, before the alert or
        // toast appears.
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        if (error > 0)
            DatabaseHandler.showAlert(errorMessage, getActivity());
        else {
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    /**
     * Loads the profile with a POST whose body comes from getParams and fills the form from the
     * first results entry. A parse exception is only logged and the form keeps its inflated
     * defaults, while a network error shows an alert unless the screen has gone. Every path
     * dismisses the shared dialog and ignores IllegalArgumentException, which dismiss can throw
     * once its window has gone.
     */
    private void fetchUserData() {
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.fetching_data),
                getString(R.string.please_wait), true);

        try {
            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    DatabaseHandler.api_reports_url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String sResponse) {
                            try {
                                JSONObject json = new JSONObject(sResponse);
                                if (json.getInt("success") == 1) {
                                    JSONArray results = json.getJSONArray("results");
                                    // An empty results array leaves the form unchanged; the dialog
                                    // is still dismissed below.
                                    if (results.length() > 0) {
                                        JSONObject jsonObject = results.getJSONObject(0);
                                        String orgName = jsonObject.getString("orgname");
                                        tfName.setText(jsonObject.getString("name"));
                                        tvEmail.setText(jsonObject.getString("email"));
                                        // Only the exact string t counts as checked; any other
                                        // value, such as f, leaves the box unchecked.
                                        chkNotifications.setChecked(jsonObject.getString("allownotifications")
                                                .equals("t"));
                                        chkAllowMobileUploads.setChecked(jsonObject.getString("allowmobileuploads")
                                                .equals("t"));
                                        chkAllowMobileHDUploads.setChecked(jsonObject.getString("allowmobilehduploads")
                                                .equals("t"));
                                        tfPhoneNumber.setText(jsonObject.getString("numero"));
                                        // A JSON null read through getString becomes the text
                                        // null, which shows the not-applicable label instead.
                                        tvCompanyName
                                                .setText(orgName.equals("null") ?
                                                        getString(R.string.not_applicable) : jsonObject.getString("orgname"));

                                        // Any value other than t counts as inactive. In that case
                                        // the save row is hidden and the checkboxes are disabled,
                                        // while the text fields stay editable but cannot be saved.
                                        boolean accountActive = jsonObject.getString("active").equals("t");
                                        if (!accountActive) {
                                            tvAccountNotActive.setVisibility(View.VISIBLE);
                                            lySaveProfile.setVisibility(View.GONE);
                                            chkNotifications.setEnabled(false);
                                            chkAllowMobileUploads.setEnabled(false);
                                            chkAllowMobileHDUploads.setEnabled(false);
                                        }
                                    }

                                }
                            } catch (Exception e) {
                                Log.e(e.getClass().getName(), e.getMessage(), e);
                            }
                            if (progressDialog.isShowing())
                                try {
                                    progressDialog.dismiss();
                                } catch (IllegalArgumentException ex) {
                                }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            if (isAdded())
                                DatabaseHandler.showAlert(getString(R.string.error_server_exception),
                                        getActivity());
                            if (progressDialog.isShowing())
                                try {
                                    progressDialog.dismiss();
                                } catch (IllegalArgumentException ex) {
                                }
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();

                    params.put("action", "getUserProfile");
                    params.put("uid", UserFunctions.uid);
                    params.put("email", UserFunctions.email);

                    return params;
                }
            };

            if (requestQueue == null)
                requestQueue = Volley.newRequestQueue(getActivity());
            requestQueue.add(stringRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (progressDialog.isShowing())
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                }
        }
    }
}
