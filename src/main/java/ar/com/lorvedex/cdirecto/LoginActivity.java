package ar.com.lorvedex.cdirecto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ar.com.lorvedex.cdirecto.classes.FileUtils;
import ar.com.lorvedex.cdirecto.libs.DatabaseHandler;
import ar.com.lorvedex.cdirecto.libs.JSONHandler;
import ar.com.lorvedex.cdirecto.libs.ShowcaseTipsListener;
import ar.com.lorvedex.cdirecto.libs.VolleyCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen: checks e-mail and password locally, logs in or requests a password e-mail through
 * the login API, and opens sign-up or demo mode.
 */
public class LoginActivity  extends Activity {
    
    // UI elements
    EditText tfEmail;
    EditText tfPassword;
    
    public static final int TRY_TO_LOGIN = 1;
    private static final int SIGN_UP = 2;
    Button btnLogin;
    Button btnSignUp;
    Button btnRecoverPassword;
	Button btnDemoMode;
    
	
    // Progress dialog
    private ProgressDialog dialog;
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_themed);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        tfEmail = (EditText) findViewById(R.id.tfLoginEmail);
        tfPassword = (EditText) findViewById(R.id.tfLoginPassword);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        

        /**
         * Login button click event:
         * e-mail is invalid (syntax) OR password's length is less than 8 chars
         * 	     -> it will Automatically fail
         * Otherwise,
         *	if a valid and available Internet connection is found, it invokes the server DB
         */
        btnLogin.setOnClickListener(new View.OnClickListener() {
 
            @Override
            public void onClick(View v) {
            	
            	// The 8-character minimum is checked here before any network call, so short
            	// passwords never reach the server.
            	if (!SignUpActivity.isEmailValid(tfEmail.getText().toString()) || 
            		tfPassword.getText().length() < 8)
                {
                	//Validation error - when e-mail is invalid or password's length is less than 8
                	DatabaseHandler.showAlert(getString(R.string.error_invalid_login_data), LoginActivity.this);
                }
            	else
            	{
                	
                	if (FileUtils.isConnected(LoginActivity.this, true, false)) {
                		//We create a small progress dialog to inform user of the state of this process
                		dialog = ProgressDialog.show(LoginActivity.this, getString(R.string.connecting),
                				getString(R.string.please_wait), true);
                				
	                     JSONHandler jHandler = new JSONHandler(getApplicationContext());

                         Map<String, String> params = new HashMap<String, String>();
                         params.put("tag", "login");
                         params.put("email", tfEmail.getText().toString());
                         params.put("password", tfPassword.getText().toString());

                         jHandler.getJSONRequest(params, DatabaseHandler.api_login_url, new VolleyCallback() {
                            @Override
                            public void triggerSuccess(String result) {
                                tryToLogin(result);
                            }
                             // A failed request closes this dialog and shows the failure.
                             @Override
                             public void triggerError(String result) {
                                 if (dialog.isShowing())
                                 {
                                    dialog.dismiss();
                                 }
                                 DatabaseHandler.showAlert(result, LoginActivity.this);
                             }
                         });
                	}
            	}   
            }
 
        });
        
        
        /**
         * Recover password button click event
         * e-mail is invalid (syntax)
         *		 -> Error message asking to write the e-mail first
         * Otherwise,
         *    if a valid and available Internet connection is found, it invokes the server DB
         **/
        btnRecoverPassword = (Button) findViewById(R.id.btnRecoverPassword);
		btnRecoverPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				DialogInterface.OnClickListener recoverPassListener = new DialogInterface.OnClickListener()
				{
			        @Override
			        public void onClick(DialogInterface dialog, int which)
			        {
			            switch (which)
			            {
			            case DialogInterface.BUTTON_POSITIVE:
			                //Yes button clicked
			                tryToRecoverPassword(tfEmail.getText().toString());
			                break;
			 
			            case DialogInterface.BUTTON_NEGATIVE:
			                //No button clicked
			                //Nothing done 
			            	break;
			            }
			        }
			    };
			 
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
				builder.setMessage(R.string.recover_password_question)
				.setPositiveButton(R.string.cancel_login_positive_button,  recoverPassListener)
				.setNegativeButton(R.string.cancel_login_negative_button, recoverPassListener).show();
			}
		});
		
		
		/**
		 * Sign up button, shows signUp window
		 */
        btnSignUp = (Button) findViewById(R.id.btnSignUp);
		btnSignUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Switching to Register screen
				Intent register = new Intent(getApplicationContext(), SignUpActivity.class);
                // Close all views before launching Register
                register.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(register, SIGN_UP);
			}
		});
		
		btnDemoMode = (Button)findViewById(R.id.btnDemoMode);
		btnDemoMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Demo mode fills fixed credentials and then logs in through the normal button
				// path, so the same validation and request apply.
				tfEmail.setText("demo@demo-mail.example");
				tfPassword.setText("DEMO_PASSWORD");
				DatabaseHandler dbHandler = new DatabaseHandler(LoginActivity.this);
				// The tip's click handler triggers the login, so the demo login only starts after
				// the user dismisses the tip.
				dbHandler.showTip(null, ShowcaseTipsListener.LOGIN_DEMO, R.string.loggeddemo_help, R.string.logindemo_help,true, false, new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						btnLogin.performClick();
					}
				});
			}
		});

        //Add tip to the demo button
        DatabaseHandler dbHandler = new DatabaseHandler(this);
        // -1 is passed as the tip id here, while the demo tip uses
        // ShowcaseTipsListener.LOGIN_DEMO.
        dbHandler.showTip(btnDemoMode, -1, R.string.demo_help,R.string.tap_circle_to_continue,true, false, null);
        
        
    }
    
    /**
	 * Try to recover the user's password and notify him
	 **/
    private void tryToRecoverPassword(String email){
    	// Checked again here because the address may have changed after the confirmation dialog
    	// opened.
    	if (!SignUpActivity.isEmailValid(email))
		{
			//Error - must write a VALID email first
    		DatabaseHandler.showAlert(getString(R.string.error_must_write_mail_first), this);
		}
		else{
			//First check if an available internet connection is present, then call the api
			if (FileUtils.isConnected(LoginActivity.this, true, false)) {
				//We create a small progress dialog to inform user (Sending e-mail...)
            	dialog = ProgressDialog.show(LoginActivity.this, getString(R.string.connecting),
            			getString(R.string.please_wait), true);
				
            	
            	JSONHandler jHandler = new JSONHandler(getApplicationContext());
                Map<String, String> params = new HashMap<String, String>();
                params.put("tag", "recoverPassword");
                params.put("email", email);

                jHandler.getJSONRequest(params, DatabaseHandler.api_login_url, new VolleyCallback() {
					@Override
					public void triggerSuccess(String result) {
						
						// error stays true unless the server sends a success value of exactly 1; a
						// parse failure keeps it true and sets its own message.
						boolean error = true;
		            	String message = "";
		            	JSONObject json;
						try {
							json = new JSONObject(result);
							// json success node
	                        if(json.getString(getString(DatabaseHandler.KEY_SUCCESS)) != null) { 
	                            String res = json.getString(getString(DatabaseHandler.KEY_SUCCESS));
	
	                            // parseInt throws on a non-numeric value, which falls into the
	                            // generic catch and shows the server error text.
	                            error = Integer.parseInt(res) == 1 ? false : true;
	                            if(error){
	                            	//DB with error, but the query will be answered
	                            	message = DatabaseHandler.getApiMessage(json, getApplicationContext());
	
	                            }
	                            else{
	                            	//No error Toast displayed
	                            	message = DatabaseHandler.getApiMessage(json, getApplicationContext());
	                            }
	                        }
						} catch (JSONException jsonException) {
							message = getString(R.string.error_json_response_from_server);
						} catch (Exception e) {
							message = getString(R.string.error_server_exception);
	            		}

		              //And we remove this thing
		              if (dialog.isShowing())
		              {
		                 dialog.dismiss();
		              }
		                        
		              //Error must be displayed right now
		                             
		              if(error)
		              {
		                DatabaseHandler.showAlert(message, LoginActivity.this);
		              }
		              else
		              {
		                  // Inform user e-mail was sent successfully
		                  Toast.makeText(getApplicationContext(), String.format(message, email), Toast.LENGTH_SHORT).show();
		              }
						
					}
					@Override
					public void triggerError(String result) {
						//Dismiss the dialog
						if (dialog.isShowing())
				        {
				           dialog.dismiss();
				        }
						
						DatabaseHandler.showAlert(result, LoginActivity.this);
					}
                });
                
                
	         			                         
            }
            
			
		}
    }//end recover pass
    
    
    /**
   	* Try to login user and update database on his device (handles all errors)
   	**/
	public void tryToLogin(String result) {
		
		// Same success check as recovery, but error only becomes false after the user row has been
		// stored locally.
		boolean error = true;
    	String message = "";
    	String user = "";
    	JSONObject json;
		try {
			json = new JSONObject(result);

            // json success node
            if(json.getString(getString(DatabaseHandler.KEY_SUCCESS)) != null) {
                String res = json.getString(getString(DatabaseHandler.KEY_SUCCESS));

                if(Integer.parseInt(res) == 1){
                	//No error
                	//Update tables with new data from database
                	DatabaseHandler db = new DatabaseHandler(getApplicationContext());
                	// Only the first entry of the "user" array is used; an empty array throws
                	// JSONException and shows the JSON error message.
                	JSONObject json_user = json.getJSONArray("user").getJSONObject(0);
                	user = json_user.getString(getString(DatabaseHandler.KEY_NAME));
                	//Reset tables before inserting from DB
                	db.resetTables();
                	db.addUser(
                			json_user.getString(getString(DatabaseHandler.KEY_NAME)),
                			json_user.getString(getString(DatabaseHandler.KEY_EMAIL)),
                			json_user.getString(getString(DatabaseHandler.KEY_UNIQUE_ID)),
                			json_user.getString(getString(DatabaseHandler.KEY_LOGGED_SINCE)),
                			json_user.getString(getString(DatabaseHandler.KEY_ALLOWPUSHNOTIFICATIONS)),
                            json_user.getString(getString(DatabaseHandler.KEY_ALLOWMOBILEUPLOADS)),
                            json_user.getString(getString(DatabaseHandler.KEY_ALLOWMOBILEHDUPLOADS))
                    );
                    error = false;

                    //Build the content values class with user data
					db.fetchAllUserData();
                }
                //DB with error or not, the query will be answered
                message = DatabaseHandler.getApiMessage(json, getApplicationContext());
            }
		} catch (JSONException jsonException) {
            message = getString(R.string.error_json_response_from_server);
        } catch (Exception e) {
			message = getString(R.string.error_server_exception);
		}

        //And we remove this thing
        if (dialog.isShowing())
        {
           dialog.dismiss();
        }            
        
        //Error must be displayed right now
        
        if(error)
        {
          DatabaseHandler.showAlert(message, LoginActivity.this);
        }
        else
        {
            //Logged in successfully, close this screen
            Toast.makeText(getApplicationContext(), String.format(message, user), Toast.LENGTH_SHORT).show();
        
        	// Closing the screen returns to the activity that started it only after the data above
        	// is saved.
        	finish();
        }
		      
	}// end login
    


    
    
    @Override
    public void onBackPressed() {
    	
    	// Leaving asks first; only the positive button closes the screen, so back never exits
    	// directly.
    	DialogInterface.OnClickListener backClickListener = new DialogInterface.OnClickListener()
    	{
    		@Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
            	case DialogInterface.BUTTON_POSITIVE:
                    //Yes button clicked
                	finish();
                    break;
                 
                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    //Nothing done 
                	break;
                }
	    	}
		};
	
		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
		builder.setMessage(R.string.cancel_login_question)
		.setPositiveButton(R.string.cancel_login_positive_button, backClickListener)
		.setNegativeButton(R.string.cancel_login_negative_button, backClickListener).show();
    }



	@Override
	protected void onActivityResult(
	        final int requestCode, final int resultCode, final Intent data
	    ) {
	        super.onActivityResult(requestCode, resultCode, data);
	        switch (requestCode) {

	        // When sign-up returns an e-mail it is placed in the field and focus moves to the
	        // password, ready to log in; a null extra changes nothing.
	        case SIGN_UP:
	            if (resultCode == RESULT_OK) {
	            	String email = data.getStringExtra("email");
	            	if(email!=null)
	            	{
	            		tfEmail.setText(email);
	            		tfPassword.requestFocus();
	            	}
	            }
	            break;
	            
	        }
   }
    
}
