/*
 * Runs a sign-up form: it checks the fields in a fixed order, then posts them to the register
 * endpoint, and on success hands the email back to the caller. The field dialog is shown just
 * before the request is sent, and both response paths (tryToSignUp and the error callback) close
 * it. Clipboard actions are blocked on the email and password fields, so the confirmation fields
 * have to be typed. Pressing back asks for confirmation instead of closing at once.
 */
package ar.com.lorvedex.cdirecto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lorvedex.cdirecto.classes.FileUtils;
import ar.com.lorvedex.cdirecto.libs.DatabaseHandler;
import ar.com.lorvedex.cdirecto.libs.JSONHandler;
import ar.com.lorvedex.cdirecto.libs.VolleyCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends Activity {
	
	private EditText tfEmail;
	private EditText tfConfirmEmail;
	private EditText tfPassword;
	private EditText tfConfirmPassword;
	private TextView tvDevice;
	private EditText tfName;
	private EditText tfPhoneNumber;
	private CheckBox chkPolicies;
	private CheckBox chkNotifications;
	private Button btnRegisterUser;
	
	/**
	 * Assigned only on the button path that sends a request; tryToSignUp and the error callback
	 * call isShowing on it, so they rely on that path having run first.
	 */
	private ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up_themed);
		
		chkPolicies = (CheckBox)findViewById(R.id.chkPolicies);
		chkNotifications = (CheckBox)findViewById(R.id.chkNotifications);
		btnRegisterUser = (Button)findViewById(R.id.btnRegisterUser);
		btnRegisterUser.setEnabled(chkPolicies.isChecked());
		tfName = (EditText)findViewById(R.id.etName);
		tfPhoneNumber = (EditText)findViewById(R.id.etPhoneNumber);
		tvDevice = (TextView)findViewById(R.id.tvDevice);
		// This text is also sent as the "device" parameter, so what the user sees is exactly what
		// the server receives.
		tvDevice.setText("Model: "+Build.MODEL+"; Release: "+Build.VERSION.RELEASE);
		tfEmail = (EditText)findViewById(R.id.etEmail);
		// Long click and text selection are switched off. The callback's onCreateActionMode
		// returns false, which stops the cut/copy/paste bar from opening, so text cannot be pasted
		// into these fields.
		tfEmail.setLongClickable(false);
        tfEmail.setTextIsSelectable(false);
        tfEmail.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
		    public boolean  onCreateActionMode(ActionMode mode, Menu menu) { return false; }
		    @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
		    @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
		   		    
		    @Override public void onDestroyActionMode(ActionMode mode) {}
		});
        tfConfirmEmail = (EditText)findViewById(R.id.etConfirmEmail);
        tfConfirmEmail.setLongClickable(false);
        tfConfirmEmail.setTextIsSelectable(false);
        tfConfirmEmail.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
		    public boolean  onCreateActionMode(ActionMode mode, Menu menu) { return false; }
		    @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
		    @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
		   		    
		    @Override public void onDestroyActionMode(ActionMode mode) {}
		});
        tfPassword = (EditText)findViewById(R.id.etPassword);
        tfPassword.setLongClickable(false);
        tfPassword.setTextIsSelectable(false);
        tfPassword.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
		    public boolean  onCreateActionMode(ActionMode mode, Menu menu) { return false; }
		    @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
		    @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
		   		    
		    @Override public void onDestroyActionMode(ActionMode mode) {}
		});
        tfConfirmPassword = (EditText)findViewById(R.id.etConfirmPassword);
        tfConfirmPassword.setLongClickable(false);
        tfConfirmPassword.setTextIsSelectable(false);
        tfConfirmPassword.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
		    public boolean  onCreateActionMode(ActionMode mode, Menu menu) { return false; }
		    @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
		    @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
		   		    
		    @Override public void onDestroyActionMode(ActionMode mode) {}
		});
		
		chkNotifications.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		chkPolicies.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnRegisterUser.setEnabled(chkPolicies.isChecked());
			}
		});
		
		btnRegisterUser.setOnClickListener(new View.OnClickListener() {
			 
            @Override
            public void onClick(View view) {
            	// The checks run in this order: email format, name of at least 3 characters,
            	// password of at least 8, emails equal, passwords equal. The first failure shows a
            	// toast, focuses its field and stops, so a name "Al" (2 characters) is reported
            	// even if the password is also too short.
            	if (!isEmailValid(tfEmail.getText().toString())) {
            		Toast.makeText(getApplicationContext(),getString(R.string.error_invalid_email), Toast.LENGTH_LONG).show();
        			tfEmail.requestFocus();
            	} else if (tfName.getText().toString().length() < 3) {
            		Toast.makeText(getApplicationContext(),getString(R.string.error_invalid_name_length), Toast.LENGTH_LONG).show();
        			tfName.requestFocus();
            	} else if (tfPassword.getText().toString().length() < 8) {
            		Toast.makeText(getApplicationContext(),getString(R.string.error_invalid_password_length), Toast.LENGTH_LONG).show();
        			tfPassword.requestFocus();
            	} else if (!tfEmail.getText().toString().equals(tfConfirmEmail.getText().toString())) {
            		Toast.makeText(getApplicationContext(),getString(R.string.error_invalid_emails_do_not_match), Toast.LENGTH_LONG).show();
            		tfConfirmEmail.setText("");
        			tfConfirmEmail.requestFocus();
            	} else if (!tfPassword.getText().toString().equals(tfConfirmPassword.getText().toString())) {
            		Toast.makeText(getApplicationContext(),getString(R.string.error_invalid_passwords_do_not_match), Toast.LENGTH_LONG).show();
            		tfPassword.setText("");
            		tfConfirmPassword.setText("");
        			tfPassword.requestFocus();
            	} else {
            		// If this returns false nothing more happens on this tap: no dialog is shown
            		// and no request is sent.
            		if (FileUtils.isConnected(SignUpActivity.this, true, false)) {
    					// The last argument makes the progress dialog indeterminate; it stays up
    					// until one of the two callbacks below closes it.
    					dialog = ProgressDialog.show(SignUpActivity.this, getString(R.string.connecting), getString(R.string.please_wait), true);
			        	JSONHandler handler = new JSONHandler(getApplicationContext());
			        	Map<String, String> params = new HashMap<String, String>();
			        	params.put("tag", "register");
			        	params.put("name", tfName.getText().toString());
			        	params.put("email", tfEmail.getText().toString());
			        	params.put("password", tfPassword.getText().toString());
			        	// The server gets the literal strings "TRUE" or "FALSE", not a boolean.
			        	params.put("allownotifications", (chkNotifications.isChecked())?"TRUE":"FALSE");
			        	params.put("device", tvDevice.getText().toString());
			        	params.put("numero", tfPhoneNumber.getText().toString());
			        	// The success text goes to tryToSignUp, which closes the dialog itself; on
			        	// error the dialog is closed here and the error text is shown in an alert.
			        	handler.getJSONRequest(params, DatabaseHandler.api_register_url, new VolleyCallback() {
			        		@Override
			        		public void triggerSuccess(String result) {
			        			tryToSignUp(result);
			        		}
			        		@Override
			        		public void triggerError(String result) {
			        			if (dialog.isShowing()) {
			        				dialog.dismiss();
			        			}
			        			DatabaseHandler.showAlert(result, SignUpActivity.this);
			        		}
			        	});
    				}
            	}
            }
        });
	}
	
	/**
	 * error starts as true, so every path that does not find a success value of 1 ends in the
	 * alert. For example, success "0" keeps error set, and success "abc" throws
	 * NumberFormatException, which the second catch turns into the server-exception message. The
	 * dialog is closed after parsing, whatever the outcome.
	 */
	public void tryToSignUp(String params) {
		boolean error = true;
		String message = "";
		try {
			JSONObject json = new JSONObject(params);
			if (json.getString(getString(DatabaseHandler.KEY_SUCCESS)) != null) {
				String _success = json.getString(getString(DatabaseHandler.KEY_SUCCESS));
				if(Integer.parseInt(_success) == 1) {
					error = false;
				}
				message = DatabaseHandler.getApiMessage(json, getApplicationContext());
			}
		} catch (JSONException e) {
			message = getString(R.string.error_json_response_from_server);
		} catch (Exception e) {
			message = getString(R.string.error_server_exception);
		}
		
		if (dialog.isShowing()) {
        	dialog.dismiss();
		}
		
		if (error) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(SignUpActivity.this);
			alertDialog.setMessage(message)
			.setNeutralButton(getString(R.string.accept),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
					}
			}).show();
		} else {
			// The server message is used as a format pattern with the email as its single
			// argument, so a %s in it is replaced by the address the user entered.
			Toast.makeText(getApplicationContext(),String.format(message, tfEmail.getText().toString()), Toast.LENGTH_SHORT).show();
			// The launching intent is reused with an "email" extra, and RESULT_OK lets the caller
			// read the newly registered address.
			Intent returnIntent = getIntent();
			returnIntent.putExtra("email", tfEmail.getText().toString());
			setResult(Activity.RESULT_OK, returnIntent);
			finish();
		}
	}
	
	public static boolean isEmailValid(String _email) {
	    Pattern pattern;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
	    	pattern = Patterns.EMAIL_ADDRESS;
	    } else {
	    	pattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
	    }
	    
	    // matches() requires the whole string to fit the pattern, so any leading or trailing
	    // character outside the pattern (a space, for example) makes it fail.
	    return pattern.matcher(_email).matches();
	}
	
	/**
	 * Replaces the default back behaviour with a confirmation dialog. The positive button finishes
	 * without calling setResult, so the caller gets RESULT_CANCELED. The negative button only
	 * closes the dialog.
	 */
	@Override
    public void onBackPressed() {
        DialogInterface.OnClickListener backClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface _dialog, int _which) {
                switch (_which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        new AlertDialog.Builder(this).setMessage(R.string.cancel_signup_question)
                .setPositiveButton(R.string.cancel_signup_positive_button, backClickListener)
                .setNegativeButton(R.string.cancel_signup_negative_button, backClickListener)
                .show();
    }
}
