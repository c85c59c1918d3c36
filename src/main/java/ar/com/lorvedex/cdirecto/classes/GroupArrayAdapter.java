/*
 * Renders each Group as a list row and handles the row's actions: opening the group's reports,
 * deleting or leaving a group, inviting a member, and accepting a pending invitation. getView
 * chooses which icons and buttons show from the group's invitation code, admin flag and publish
 * right. It binds each button to a private method that first asks for confirmation or input in an
 * AlertDialog. The method then posts an action request through JSONHandler to the reports API, and
 * the VolleyCallback reads the reply's success field. On success the hosting MyGroupsActivity
 * reloads its table. Any other reply shows an alert.
 */
package ar.com.lorvedex.cdirecto.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.lorvedex.cdirecto.MyGroupsActivity;
import ar.com.lorvedex.cdirecto.MyReportsActivity;
import ar.com.lorvedex.cdirecto.R;
import ar.com.lorvedex.cdirecto.SignUpActivity;
import ar.com.lorvedex.cdirecto.libs.DatabaseHandler;
import ar.com.lorvedex.cdirecto.libs.JSONHandler;
import ar.com.lorvedex.cdirecto.libs.UserFunctions;
import ar.com.lorvedex.cdirecto.libs.VolleyCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupArrayAdapter extends ArrayAdapter<Group> {

	/**
	 * Hosts the dialogs and starts activities; the success callbacks cast it to MyGroupsActivity,
	 * so the adapter must be built with one or a ClassCastException follows.
	 */
	private final Activity activity;
	/**
	 * Indexed directly by the position passed to getView, so it must hold the same elements, in
	 * the same order, as the array given to the superclass.
	 */
	private final Group[] groups;
	private BitmapFactory.Options bitmapFactoryOptions;
	private final static int SHOW_GROUP=1;
	private final static int SHOW_GROUP_REPORTS=2;
	public GroupArrayAdapter(Activity activity, Group[] groups) {
		super(activity.getApplicationContext(), R.layout.activity_groups_individual_group_item, groups);
		this.activity = activity;
		this.groups = groups;
		// Decoding options for bitmaps: dithering on and 32-bit ARGB_8888 pixels.
		bitmapFactoryOptions = new BitmapFactory.Options();
		bitmapFactoryOptions.inDither = true;
		bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
	
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) this.activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and convertView is never reused, so each listener
		// below belongs only to this row and its group.
		View rowView = inflater.inflate(R.layout.activity_groups_individual_group_item, parent, false);
		TextView tvGroupName = (TextView) rowView.findViewById(R.id.tvGroupName);
		ImageView iv = (ImageView) rowView.findViewById(R.id.ivGroupPicture);
		ImageView ivIsAdmin = (ImageView) rowView.findViewById(R.id.ivIsAdmin);
		ImageView ivCanPublish = (ImageView) rowView.findViewById(R.id.ivCanPublish);
		ImageView ivIsLocked = (ImageView) rowView.findViewById(R.id.ivIsLocked);
		ImageButton btnAdd = (ImageButton) rowView.findViewById(R.id.btnAddMember);
		ImageButton btnDelete = (ImageButton) rowView.findViewById(R.id.btnDeleteGroup);
		ImageButton btnQuit = (ImageButton) rowView.findViewById(R.id.btnQuitGroup);
		ImageButton btnAccept = (ImageButton) rowView.findViewById(R.id.btnAcceptMembership);

		// Captured as final so the click listeners created below can refer to this row's group
		// after getView returns.
		final Group group=groups[position];

		tvGroupName.setText(group.getName());

		// An invitation code of "-1" marks a group the user already belongs to; any other code is
		// a pending invitation, which only shows the lock icon and the accept button.
		if(group.getInvitationCode().equals("-1")){
			btnAccept.setVisibility(View.GONE);
			// Tapping a joined group's row opens its reports, passing the group id as "idmygroup";
			// pending-invitation rows get no row listener.
			rowView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent showReport = new Intent(getContext(), MyReportsActivity.class);
   	    			showReport.putExtra("idmygroup",group.getIdGroup());
   	    			// Started for a result under request code 2, so the hosting activity can react
   	    			// when the reports screen closes.
   	    			activity.startActivityForResult(showReport, SHOW_GROUP_REPORTS);
				}
			});
			// Admins may invite and delete but not quit; non-admins get the opposite set of
			// buttons.
			if(group.isAdmin()){
				ivIsAdmin.setVisibility(View.VISIBLE);
				btnAdd.setVisibility(View.VISIBLE);
				btnDelete.setVisibility(View.VISIBLE);
				btnQuit.setVisibility(View.GONE);
			}
			else{
				ivIsAdmin.setVisibility(View.GONE);
				btnAdd.setVisibility(View.GONE);
				btnDelete.setVisibility(View.GONE);
				// The quit button stays hidden for a group whose id is 0, so that group cannot be
				// left from this row.
				btnQuit.setVisibility(group.getIdGroup()!=0?View.VISIBLE:View.GONE);
				if(group.canPublish()){
					ivCanPublish.setVisibility(View.VISIBLE);
				}else{
					// A member without publish rights sees the lock icon in place of the publish
					// icon.
					ivCanPublish.setVisibility(View.GONE);
					ivIsLocked.setVisibility(View.VISIBLE);				
				}
			}
		}
		else{
			ivIsLocked.setVisibility(View.VISIBLE);
			btnAccept.setVisibility(View.VISIBLE);
		}

		// Listeners are attached to all four buttons whatever their visibility; a button set to
		// GONE is not laid out and cannot be tapped.
		btnAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addMember(group.getIdGroup());
			}
		});
		btnDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteGroup(group.getIdGroup(), group.getName());
			}
		});
		btnQuit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				quitGroup(group.getIdGroup(), group.getName());
			}
		});
		btnAccept.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				acceptMembership(group.getInvitationCode(), group.getName());
			}
		});

		return rowView;
	}
	
	/**
	 * Asks for confirmation, then asks the server to delete the group; on a success reply it names
	 * the group in an alert and reloads the host's table.
	 */
	private void deleteGroup(final long idGroup, final String groupName){
		DialogInterface.OnClickListener deleteGroupDialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				switch (_which){
					case DialogInterface.BUTTON_POSITIVE:
						// With no connection, nothing is sent and the dialog simply closes.
						if(FileUtils.isConnected(activity,true)){
							JSONHandler jsonHandler=new JSONHandler(activity);
							Map<String, String> params=new HashMap<String, String>();					
		    				params.put("action", "deleteGroup");
							params.put("uid", UserFunctions.uid);
							params.put("email", UserFunctions.email);
							params.put("idgroup", ""+idGroup);
							// The request carries the action name plus the user's uid and email,
							// read from UserFunctions' static fields, and the group id as a
							// string, e.g. idGroup 42 becomes "42".
							jsonHandler.getJSONRequest(params, DatabaseHandler.api_reports_url, new VolleyCallback(){
	 	    					@Override
	 	    					public void triggerSuccess(String result){
	 	    						boolean error=true;
	 	    						try{
	 	    							final JSONObject json = new JSONObject(result);
	 	    			                String _success;
	 	    			                if((_success=json.getString(activity.getString(DatabaseHandler.KEY_SUCCESS)))!=null){
	 	    			                // Only a success value that parses to 1 counts; "0" leaves
	 	    			                // error true. A value that is not numeric makes parseInt
	 	    			                // throw NumberFormatException, which the JSONException
	 	    			                // catch does not handle.
	 	    			                if(Integer.parseInt(_success)==1){
	 	    			                	// The group name fills the format slot of the message.
	 	    			                	// populateTable then reloads the list, which rebuilds
	 	    			                	// the rows.
	 	    			                	DatabaseHandler.showAlert(String.format(activity.getString(R.string.group_deleted_message),groupName), activity);
	 	    		    				((MyGroupsActivity) activity).populateTable();
	 	    		    				error=false;
	 	    			                }
	 	    			            }
	 	    						} catch(JSONException e) {
	 	    							e.printStackTrace();
	 	    						}
	 	    						// Reached after a missing success key, a malformed reply or a
	 	    						// success value other than 1.
	 	    						if(error)
	 	    							DatabaseHandler.showAlert(activity.getString(R.string.error_deleting_group), activity);
	 	    					}
	 	    					@Override
	 	    					public void triggerError(String error){
 	 	    							// Network or request failures show the error text from the
 	 	    							// callback unchanged.
 	 	    							DatabaseHandler.showAlert(error, activity);
 	 	    					}
	 		   				});
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;
				}
			}
		};
		// Both buttons share one listener; "no" falls into the empty BUTTON_NEGATIVE case, so the
		// dialog just dismisses.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(String.format(activity.getString(R.string.alert_delete_group),groupName))
			.setPositiveButton(R.string.yes, deleteGroupDialogListener)
			.setNegativeButton(R.string.no, deleteGroupDialogListener)
			.show();
	}
	
	/**
	 * Same flow as deleteGroup, but sends the quitGroup action so the user leaves the group; it
	 * reuses the same failure message.
	 */
	private void quitGroup(final long idGroup, final String groupName){
		DialogInterface.OnClickListener quitGroupDialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				switch (_which){
					case DialogInterface.BUTTON_POSITIVE:
						if(FileUtils.isConnected(activity,true)){
							JSONHandler jsonHandler=new JSONHandler(activity);
							Map<String, String> params=new HashMap<String, String>();					
		    				params.put("action", "quitGroup");
							params.put("uid", UserFunctions.uid);
							params.put("email", UserFunctions.email);
							params.put("idgroup", ""+idGroup);
							jsonHandler.getJSONRequest(params, DatabaseHandler.api_reports_url, new VolleyCallback(){
	 	    					@Override
	 	    					public void triggerSuccess(String result){
	 	    						boolean error=true;
	 	    						try{
	 	    							final JSONObject json = new JSONObject(result);
	 	    			                // Reads the success key twice; getString throws
	 	    			                // JSONException on a missing key, so the null comparison
	 	    			                // does not filter that case.
	 	    			                if((json.getString(activity.getString(DatabaseHandler.KEY_SUCCESS))) != null) {
	 	    			                	String _success = json.getString(activity.getString(DatabaseHandler.KEY_SUCCESS));
	 	    			                	if(Integer.parseInt(_success)==1){
	 	    			                	DatabaseHandler.showAlert(String.format(activity.getString(R.string.group_quit_message),groupName), activity);
	 	    		    				((MyGroupsActivity) activity).populateTable();
	 	    		    				error=false;
	 	    			                }
	 	    			            }
	 	    						} catch(JSONException e) {
	 	    							e.printStackTrace();
	 	    						}
	 	    						if(error)
	 	    							DatabaseHandler.showAlert(activity.getString(R.string.error_deleting_group), activity);
	 	    					}
	 	    					@Override
	 	    					public void triggerError(String error){
 	 	    							DatabaseHandler.showAlert(error, activity);
 	 	    					}
	 		   				});
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(String.format(activity.getString(R.string.alert_quit_group),groupName))
			.setPositiveButton(R.string.yes, quitGroupDialogListener)
			.setNegativeButton(R.string.no, quitGroupDialogListener)
			.show();
	}

	/**
	 * Invites another user by email, but only while the account's features allow adding members;
	 * otherwise it offers a purchase instead.
	 */
	private void addMember(final long idGroup){
		if(UserFunctions.accountFeatures.canAddMember()){
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getString(R.string.invite_member_title));
			// Set up the input
			final EditText input = new EditText(activity);
			// Specify the type of input expected
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			// The EditText uses email input type, which only changes the keyboard; the address is
			// checked when "accept" is pressed.
			builder.setView(input);
			// Set up the buttons
			builder.setPositiveButton(activity.getString(R.string.accept), new DialogInterface.OnClickListener() { 
			    @Override 
			    public void onClick(DialogInterface dialog, int which) { 
			    	final String inputEmail = input.getText().toString();
		    		// The address must pass SignUpActivity's check and differ from the user's own,
		    		// so inviting oneself shows the invalid-email alert.
		    		if (SignUpActivity.isEmailValid(inputEmail) && !(inputEmail.equals(UserFunctions.email))){
		    			if(FileUtils.isConnected(activity,true)){
							JSONHandler jsonHandler=new JSONHandler(activity);
							Map<String, String> params=new HashMap<String, String>();					
		    				params.put("action", "inviteMemberGroup");
							params.put("uid", UserFunctions.uid);
							params.put("email", UserFunctions.email);
			   			 	// memberemail is the invitee, while email is the signed-in user who
			   			 	// sends the invitation.
			   			 	params.put("memberemail", inputEmail);
			   			 	params.put("idgroup", ""+idGroup);
							jsonHandler.getJSONRequest(params, DatabaseHandler.api_reports_url, new VolleyCallback(){
	 	    					@Override
	 	    					public void triggerSuccess(String result){
	 	    						try{
	 	    							final JSONObject json = new JSONObject(result);
	 	    			                String _success;
	 	    			                if((_success=json.getString(activity.getString(DatabaseHandler.KEY_SUCCESS)))!=null){
		 	    			                if(Integer.parseInt(_success)==1){
		 	    			                	DatabaseHandler.showAlert(String.format(activity.getString(R.string.invitation_sent_message),inputEmail), activity);
		 	    			                }else{
		 	    			                	// Any success value other than 1 is taken as "could
		 	    			                	// not invite". The server's message, formatted with
		 	    			                	// the typed address, is shown in a yes/no dialog,
		 	    			                	// and "yes" offers to invite by email instead.
		 	    			                	DialogInterface.OnClickListener inviteByEmailDialogListener = new DialogInterface.OnClickListener() {
		 	    			                        @Override 
		 	    			                        public void onClick(DialogInterface _dialog, int _which) { 
		 	    			                        	                switch (_which){ 
		 	    			                       	                	case DialogInterface.BUTTON_POSITIVE: 
		 	    			                        	                		// A mailto Uri built with Uri.fromParts makes
		 	    			                        	                		// ACTION_SENDTO match only email apps, and the
		 	    			                        	                		// chooser lets the user pick one.
		 	    			                        	                		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", inputEmail, null));
		 	    			                        	                		emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.contact_us_email_subject));
		 	    			                        	                		emailIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.invite_to_cdirecto_email_body));
		 	    			                        	                		activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.email_intent_chooser)));
		 	    			                        	                	break; 
		 	    			                       	                default: 
		 	    			                        	                break; 
		 	    			                        	                }
		 	    			                        	            } 
		 	    			                        	        }; 
	 	    			                        	    AlertDialog.Builder builder = new AlertDialog.Builder(activity); 
	 	    			                        	    // getApiMessage's text is used as a format string
	 	    			                        	    // with the address as its argument.
	 	    			                        	    builder.setMessage(String.format(DatabaseHandler.getApiMessage(json, activity),inputEmail)) 
	 	    			                        	        .setPositiveButton(R.string.yes, inviteByEmailDialogListener) 
	 	    			                        	        .setNegativeButton(R.string.no, inviteByEmailDialogListener) 
	 	    			                        	        .show();
		 	    			                }
		 	    			            }
	 	    						} catch(JSONException e) {
	 	    							e.printStackTrace();
	 	    							// Unlike the other flows, a malformed reply here is
	 	    							// reported inside the catch, with no error flag.
	 	    							DatabaseHandler.showAlert(activity.getString(R.string.error_deleting_group), activity);
	 	    						}
	 	    					}
	 	    					@Override
	 	    					public void triggerError(String error){
 	 	    						DatabaseHandler.showAlert(error, activity);
	 	    					}
	 		   				});
		    			}
		    		}else{
		    			DatabaseHandler.showAlert(activity.getString(R.string.error_invalid_email), activity);
		    		}
			    } 
			}); 
			builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() { 
			    @Override 
			    public void onClick(DialogInterface dialog, int which) { 
			        dialog.cancel(); 
			    } 
			}); 
			builder.show();
		}else{
			// The string resource is passed to offerPurchase as the reason shown to the user.
			DatabaseHandler.offerPurchase(R.string.error_maxmembers_reached, activity);
		}
	}
	
	/**
	 * Accepts a pending invitation identified by its invitation code, if the account may still
	 * subscribe to groups; otherwise it offers a purchase.
	 */
	private void acceptMembership(final String invitationcode, final String groupName){
		if(UserFunctions.accountFeatures.canSubscribeGroup()){ 
			DialogInterface.OnClickListener acceptMembershipDialogListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface _dialog, int _which) {
					switch (_which){
						case DialogInterface.BUTTON_POSITIVE:
							if(FileUtils.isConnected(activity,true)){
								JSONHandler jsonHandler=new JSONHandler(activity);
								Map<String, String> params=new HashMap<String, String>();					
			    				params.put("action", "acceptMembership");
								params.put("uid", UserFunctions.uid);
								params.put("email", UserFunctions.email);
								// The invitation code, not a group id, identifies the membership,
								// since a pending invitation is what this row stands for.
								params.put("invitationcode", invitationcode);
								jsonHandler.getJSONRequest(params, DatabaseHandler.api_reports_url, new VolleyCallback(){
		 	    					@Override
		 	    					public void triggerSuccess(String result){
		 	    						boolean error=true;
		 	    						try{
		 	    							final JSONObject json = new JSONObject(result);
		 	    			                String _success;
		 	    			                if((_success=json.getString(activity.getString(DatabaseHandler.KEY_SUCCESS)))!=null){
		 	    			                	// A success reply shows no alert; the reloaded
		 	    			                	// table, where the group should now appear as
		 	    			                	// joined, is the only feedback.
		 	    			                	if(Integer.parseInt(_success)==1){
		 	    			                	((MyGroupsActivity) activity).populateTable();
		 	    			                	error=false;
		 	    			                }
		 	    			            }
		 	    						} catch(JSONException e) {
		 	    							e.printStackTrace();
		 	    						}
		 	    						if(error)
		 	    							DatabaseHandler.showAlert(activity.getString(R.string.error_accepting_group_membership), activity);
		 	    					}
		 	    					@Override
		 	    					public void triggerError(String error){
	 	 	    							DatabaseHandler.showAlert(error, activity);
	 	 	    					}
		 		   				});
							}
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(String.format(activity.getString(R.string.alert_accept_group_membership),groupName))
				.setPositiveButton(R.string.yes, acceptMembershipDialogListener)
				.setNegativeButton(R.string.no, acceptMembershipDialogListener)
				.show();
		}else{
			DatabaseHandler.offerPurchase(R.string.error_maxsubscriptions_reached, activity);
		}
	}
}
