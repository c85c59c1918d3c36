/*
 * Shows and edits the signed-in user's profile. When online, onCreate calls fetchUserData, which
 * posts a getUserProfile request with Volley and fills the fields from the first result, locking
 * the form for inactive accounts. Saving validates the name and password locally, then sends
 * updateProfile through JSONHandler. tryToSaveProfile parses the reply, rewrites the local login
 * row, and then either alerts an error or shows a toast and finishes. progressDialog is shared by
 * the fetch and the save, and each reply dismisses it. Logout and back both ask for confirmation,
 * and returning from the purchase screen fetches the data again.
 */
package ar.com.lorvedex.cdirecto;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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

public class MyProfileActivity extends AppCompatActivity {

	/**
	 * One reference reused by the fetch and the save; each ProgressDialog.show replaces it, and
	 * each reply dismisses whatever it holds.
	 */
	private ProgressDialog progressDialog;

	private EditText tfName;
	private EditText tfPhoneNumber;
	private EditText tfPassword;
	private EditText tfConfirmPassword;
	private TextView tvEmail;
	private TextView tvDevice;
	private TextView tvCompanyName;
	private TextView tvAccountNotActive;
	private CheckBox chkNotifications;
	private CheckBox chkAllowMobileUploads;
	private CheckBox chkAllowMobileHDUploads;

	/**
	 * Request codes for started activities; only PURCHASE is handled in onActivityResult.
	 */
	private static final int LOGIN = 0;
	private static final int PURCHASE = 1;
	private Button btnSaveProfile;
	private RequestQueue requestQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_profile);
		// Connectivity is sampled once here; the save button checks this captured value and checks
		// again just before sending.
		final boolean connected = FileUtils.isConnected(this, true);
		
		if (connected) {
			// Runs before the views are looked up; the response listener uses them later, after
			// onCreate has finished, because Volley delivers responses on the main thread.
			fetchUserData();
		}

		tvAccountNotActive = (TextView) findViewById(R.id.tvAccountNotActive);
		tvCompanyName = (TextView) findViewById(R.id.tvCompanyName);
		chkNotifications = (CheckBox) findViewById(R.id.chkNotifications);
		btnSaveProfile = (Button) findViewById(R.id.btnSaveProfile);
		tfName = (EditText) findViewById(R.id.etName);
		tfPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);
		tvDevice = (TextView) findViewById(R.id.tvDevice);
		// This text is sent as the "device" parameter on save.
		tvDevice.setText("Model: " + Build.MODEL + "; Release: " + Build.VERSION.RELEASE);
	
		tvEmail = (TextView) findViewById(R.id.tvEmail);
		tfPassword = (EditText) findViewById(R.id.etPassword);
		tfConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);
		chkAllowMobileUploads = (CheckBox) findViewById(R.id.chkAllowMobileUploads);
		chkAllowMobileHDUploads = (CheckBox) findViewById(R.id.chkAllowMobileHDUploads);
		
		btnSaveProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean error = false;
				
				// Names under 8 characters are rejected; the password checks run only when the
				// name passes.
				if(tfName.getText().toString().length() < 8){
					Toast.makeText(MyProfileActivity.this, getString(R.string.error_invalid_name_length), Toast.LENGTH_LONG).show();
					tfName.requestFocus();
					error = true;
				}else if(tfPassword.getText().toString().length() > 0){
					if(tfPassword.getText().toString().length() < 8){
						Toast.makeText(MyProfileActivity.this, getString(R.string.error_invalid_password_length), Toast.LENGTH_LONG).show();
						tfPassword.requestFocus();
						error = true;
					}else if(!tfPassword.getText().toString().equals(tfConfirmPassword.getText().toString())){
						Toast.makeText(MyProfileActivity.this, getString(R.string.error_invalid_passwords_do_not_match), Toast.LENGTH_LONG).show();
						// On a mismatch the confirmation is cleared and focus goes back to the
						// first password field.
						tfConfirmPassword.setText("");
						tfPassword.requestFocus();
						error = true;
					}
				}
				
				// Uses the value captured in onCreate, so a screen opened offline cannot save
				// until it is opened again.
				if(!connected){
					Toast.makeText(MyProfileActivity.this, getString(R.string.not_connected), Toast.LENGTH_LONG).show();
					error = true;
				}
				
				if(!error){
					if (!FileUtils.isConnected(MyProfileActivity.this, true)) {
						return;
					}
					
					progressDialog = ProgressDialog.show(MyProfileActivity.this,
							getString(R.string.connecting), getString(R.string.please_wait),
							true);
					JSONHandler json_handler = new JSONHandler(MyProfileActivity.this);
					Map<String, String> params = new HashMap<String, String>();
					params.put("action", "updateProfile");
					params.put("uid", UserFunctions.uid);
					params.put("email", UserFunctions.email);
					params.put("name", tfName.getText().toString());
					params.put("password", tfPassword.getText().toString());
					params.put("device", tvDevice.getText().toString());
					// Each checkbox is sent as the string TRUE or FALSE.
					params.put("allownotifications", (chkNotifications.isChecked() ? "TRUE" : "FALSE"));
					params.put("allowmobileuploads", (chkAllowMobileUploads.isChecked() ? "TRUE" : "FALSE"));
					params.put("allowmobilehduploads", (chkAllowMobileHDUploads.isChecked() ? "TRUE" : "FALSE"));
					// The phone number goes under the key "numero".
					params.put("numero", tfPhoneNumber.getText().toString());
					json_handler.getJSONRequest(params, DatabaseHandler.api_reports_url, new VolleyCallback(){
						@Override
						public void triggerSuccess(String result) {
							tryToSaveProfile(result);
						}

						@Override
						public void triggerError(String error) {
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							DatabaseHandler.showAlert(error, MyProfileActivity.this);
						}
					});
				}
			}
		});

		Button btnLogout = (Button) findViewById(R.id.btnLogout);
		btnLogout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				logout();
			}
		});

		Button btnUpgradeAccount = (Button) findViewById(R.id.btnUpgradeAccount);
		btnUpgradeAccount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent i = new Intent(getApplicationContext(),
						PurchaseActivity.class);
				startActivityForResult(i, PURCHASE);
			}
		});
	}
	
	/**
	 * The positive button clears the stored user with logoutUser, opens the login screen and
	 * finishes this one; the negative button only closes the dialog.
	 */
	private void logout() {
        DialogInterface.OnClickListener backClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface _dialog, int _which) {
                switch (_which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        DatabaseHandler db = new DatabaseHandler(
								getApplicationContext());
						db.logoutUser();
						Intent login = new Intent(getApplicationContext(),
								LoginActivity.class);
						startActivityForResult(login, LOGIN);
						finish();
                        break;
                    default:
                        break;
                }
            }
        };

        // creo el dialogo
        android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(this);

        // muestro el mensaje, con el boton con posicion estatica segun plataforma
        adb.setMessage(R.string.logout_question)
           .setPositiveButton(R.string.yes, backClickListener)
           .setNegativeButton(R.string.no, backClickListener).show();
    }
	
	/**
	 * Error codes: the reply's error field, 3 for unparsable JSON, 4 for any other exception. Any
	 * non-zero code shows the message in an alert, while zero shows it as a toast and closes the
	 * screen.
	 */
	public void tryToSaveProfile(String params) {
		
		int _error = 0;
		String _errorMessage = "";
		try {
			JSONObject json = new JSONObject(
					params);
			JSONObject json_user;
			// JSONObject.getString throws when the key is missing, so a reply without the success
			// key lands in the JSONException branch with code 3.
			if (json.getString(getString(DatabaseHandler.KEY_SUCCESS)) != null) {
				int registerSuccess = json.getInt("success");
				if (registerSuccess == 1) {
					
					// On success the login table is emptied and refilled from the first user
					// object, so the stored name and upload flags match the server's copy.
					json_user = json.getJSONArray("user").getJSONObject(0);
					DatabaseHandler db = new DatabaseHandler(
							getApplicationContext());
					db.emptyLoginTable();
					// storing user details
					db.addUser(
							json_user.getString("name"),
							json_user.getString("email"),
							json_user.getString("unique_id"),
							json_user.getString("logged_since"),
							json_user.getString("allownotifications"),
							json_user.getString("allowmobileuploads"),
							json_user.getString("allowmobilehduploads"));
				}
				
				// Read even when success is not 1; for example success 0 with error 2 shows the
				// server message in an alert and keeps the screen open.
				_error = json.getInt(getString(DatabaseHandler.KEY_ERROR));
				_errorMessage = DatabaseHandler.getApiMessage(json,
						getApplicationContext());
			}
		} catch (JSONException e) {
			Log.e(e.getClass().getName(), e.getMessage(), e);
			_error = 3;
			_errorMessage = getString(R.string.error_json_response_from_server);
		} catch (Exception e) {
			Log.e(e.getClass().getName(), e.getMessage(), e);
			_error = 4;
			_errorMessage = getString(R.string.error_server_exception);
		}

		// Closes the saving dialog before either outcome is shown.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		if (_error > 0) {
			DatabaseHandler.showAlert(_errorMessage, MyProfileActivity.this);
		} else {
			// show success message
			Toast.makeText(MyProfileActivity.this, _errorMessage,
					Toast.LENGTH_SHORT).show();
			finish();

		}
	}
	
    /**
     * Finishes only on the positive button, so unsaved edits are discarded only after
     * confirmation.
     */
    @Override
    public void onBackPressed() {
        DialogInterface.OnClickListener backClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface _dialog, int _which) {
                switch (_which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };

        // creo el dialogo
        android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(this);

        // muestro el mensaje, con el boton con posicion estatica segun plataforma
        adb.setMessage(R.string.cancel_profile_question)
           .setPositiveButton(R.string.yes, backClickListener)
           .setNegativeButton(R.string.no, backClickListener).show();
    }	
		
	/**
	 * Shows a fetching dialog and posts a getUserProfile request; the reply fills the form and
	 * closes the dialog, and a network error only closes the dialog.
	 */
	private void fetchUserData(){
		progressDialog = ProgressDialog.show(this,
				getString(R.string.fetching_data),
				getString(R.string.please_wait), true);

		try {
			StringRequest stringRequest = new StringRequest(Request.Method.POST,
					DatabaseHandler.api_reports_url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String sResponse) {

							try {
								JSONObject json = new JSONObject(sResponse);

								// The form is filled only when success is 1 and there is at least
								// one result; otherwise the fields keep their layout values.
								if (json.getInt("success") == 1) {

									JSONArray _results = json
											.getJSONArray("results");

									if (_results.length() > 0) {

										JSONObject _jsonObject = _results
												.getJSONObject(0);

										String company = _jsonObject.getString("orgname");
										// A company value of the literal string "null" is shown as
										// "Sin asignar".
										tvCompanyName.setText(company.equals("null") ? "Sin asignar" : company);
										tfName.setText(_jsonObject
														.getString("name"));
										tvEmail.setText(_jsonObject
														.getString("email"));
										// The flags arrive as "t" for true; any other value leaves
										// the box unchecked.
										chkNotifications.setChecked(_jsonObject
												.getString("allownotifications").equals("t"));
										chkAllowMobileUploads.setChecked(_jsonObject
												.getString("allowmobileuploads").equals("t"));
										chkAllowMobileHDUploads.setChecked(_jsonObject
												.getString("allowmobilehduploads").equals("t"));
										tfPhoneNumber.setText(_jsonObject
												.getString("numero"));
										// Inactive accounts see the notice, lose the save button
										// and cannot change the three flags.
										final boolean accountActive = _jsonObject.getString("active").equals("t");
										if(!accountActive) {
											tvAccountNotActive.setVisibility(View.VISIBLE);
											btnSaveProfile.setVisibility(View.GONE);
											chkNotifications.setEnabled(false);
											chkAllowMobileUploads.setEnabled(false);
											chkAllowMobileHDUploads.setEnabled(false);
										}

									}
								}
							} catch (Exception e) {
								// Parse or field errors are only logged, so fields set before the
								// failure keep their new values.
								Log.e(e.getClass().getName(), e.getMessage(), e);
							}

							if (progressDialog.isShowing()) {
								// dismiss can throw IllegalArgumentException when the dialog's
								// window is no longer attached, for example if the activity has
								// finished; that case is ignored.
								try {
									progressDialog.dismiss();
								} catch (IllegalArgumentException e) {
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {

							if (progressDialog.isShowing()) {
								try {
									progressDialog.dismiss();
								} catch (IllegalArgumentException e) {
								}
							}
						}
					}) {
				// Supplies the POST form body: the action plus uid and email from UserFunctions.
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					Map<String, String> params = new HashMap<>();
					params.put("action", "getUserProfile");
					params.put("uid", UserFunctions.uid);
					params.put("email", UserFunctions.email);

					return params;
				}
			};

			// One request queue serves every fetch of this screen; onDestroy stops it.
			if (requestQueue == null)
				requestQueue = Volley.newRequestQueue(MyProfileActivity.this);
			requestQueue.add(stringRequest);
		} catch (Exception e) {
			e.printStackTrace();
			if (progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (IllegalArgumentException e1) {
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the purchase screen reloads the profile whatever the result code; other
		// request codes are ignored.
		switch (requestCode) {
		case PURCHASE:
			fetchUserData();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (requestQueue != null)
			requestQueue.stop();
	}
	
}
