/*
 * Lists the user's groups and lets them create a new one. A swipe, a successful creation or the
 * first onCreate calls populateTable, which shows the refresh spinner and calls refreshTable. When
 * online, refreshTable asks DatabaseHandler.getMyGroups to fetch and then reads the group list in
 * its callback; offline, it reads the list at once. populateGroups updates the result count and
 * picks a showcase tip depending on whether the user administers any group. It then stops the
 * spinner and installs a new GroupArrayAdapter. Creating a group needs the account feature check
 * and a valid name, and sends a createGroup request whose reply triggers a refresh.
 */
package ar.com.lorvedex.cdirecto;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.lorvedex.cdirecto.classes.FileUtils;
import ar.com.lorvedex.cdirecto.classes.Group;
import ar.com.lorvedex.cdirecto.classes.GroupArrayAdapter;
import ar.com.lorvedex.cdirecto.libs.DatabaseHandler;
import ar.com.lorvedex.cdirecto.libs.JSONHandler;
import ar.com.lorvedex.cdirecto.libs.ShowcaseTipsListener;
import ar.com.lorvedex.cdirecto.libs.UserFunctions;
import ar.com.lorvedex.cdirecto.libs.VolleyCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGroupsActivity extends ListActivity {

	/**
	 * Pull-to-refresh spinner: populateTable turns it on and populateGroups turns it off.
	 */
	SwipeRefreshLayout mSwipeRefreshLayout;

	private ArrayAdapter<String> itemAdapter;
	private ArrayList<String> itemArray;
	private GroupArrayAdapter groupArrayAdapter;
	private TextView tvQueryResults;
	/**
	 * Incremented in populateGroups for each group where isAdmin is true; below 1 it selects the
	 * create-group tip instead of the invite-member tip.
	 */
	int myGroupsQty = 0;
	Button btnCreateGroup;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groups_themed);
		
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
		mSwipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {
						populateTable();
					}
				});

		tvQueryResults = (TextView) findViewById(R.id.tvGroupResults);
		btnCreateGroup = (Button) findViewById(R.id.btnCreateGroup);
		btnCreateGroup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When account features allow no more groups, the purchase offer with the
				// max-groups message is shown instead of the dialog.
				if(UserFunctions.accountFeatures.canAddGroup()){
					AlertDialog.Builder builder = new AlertDialog.Builder(MyGroupsActivity.this);
					builder.setMessage(getString(R.string.create_group_title));
	
					final EditText input = new EditText(MyGroupsActivity.this);
					input.setInputType(InputType.TYPE_CLASS_TEXT
					        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					
					builder.setView(input);
	
					builder.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					        final String inputName = input.getText().toString();
					        // Names must be 5 to 30 characters; for example "Team" (4 characters)
					        // gets the invalid-name alert and no request is sent.
					        if(inputName.length() < 5 || inputName.length() > 30){
					        	DatabaseHandler.showAlert(getString(R.string.invalid_group_name), MyGroupsActivity.this);
					        }else{
						  		// When offline the dialog closes and nothing is sent.
						  		if (!FileUtils.isConnected(MyGroupsActivity.this, true)) {
		                            return;
		                        }
						  		JSONHandler json_handler = new JSONHandler(getApplicationContext());
						  		Map<String, String> params = new HashMap<String, String>();
								params.put("action", "createGroup");
								params.put("uid", UserFunctions.uid);
								params.put("email", UserFunctions.email);
								params.put("name", inputName);
								json_handler.getJSONRequest(params, DatabaseHandler.api_reports_url, new VolleyCallback(){
									@Override
									public void triggerSuccess(String result) {
										// Starts true so that every path not reaching success 1,
										// including a JSON failure, ends with the generic
										// creation-error alert.
										boolean error = true;
										try {
											JSONObject json = new JSONObject(
													result);
											if (json.getString(getString(DatabaseHandler.KEY_SUCCESS)) != null) {
												String _success = json.getString(getString(DatabaseHandler.KEY_SUCCESS));
												int registerSuccess = Integer.parseInt(_success);
												if (registerSuccess == 1) {
													DatabaseHandler.showAlert(String.format(getString(R.string.group_created_message), inputName), MyGroupsActivity.this);
													// Reloads the list so the new group appears.
													populateTable();
													error = false;
												}
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
										if(error){
											DatabaseHandler.showAlert(getString(R.string.error_creating_group), MyGroupsActivity.this);
										}
									}

									@Override
									public void triggerError(String error) {
										// Network or server failures show the callback's error
										// text unchanged.
										DatabaseHandler.showAlert(error, MyGroupsActivity.this);
									}
								});
					        }
					    }
					});
					builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					        dialog.cancel();
					    }
					});
	
					builder.show();
				}else{
					DatabaseHandler.offerPurchase(R.string.error_maxgroups_reached, MyGroupsActivity.this);
				}
			}
		});

		itemAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, itemArray);
            
		// On a fresh onCreate the adapter field is still unset, so a load is started;
		// populateGroups later assigns groupArrayAdapter.
		if (groupArrayAdapter == null) {
			itemArray = new ArrayList<String>();
			itemArray.clear();
			populateTable();
		}else{
			setListAdapter(groupArrayAdapter);
			itemAdapter.notifyDataSetChanged();
		}
		
	}
    
	protected void zonListItemClick(ListView l, View v, int position, long id) {
        String selectedFile = (String) getListAdapter().getItem(position);
        String[] selectedFileSplit = selectedFile.split("\\\\#");
	}

	public void populateTable() {
		// Posting runs the spinner and the load through the layout's message queue after the view
		// is attached, so setRefreshing takes effect from onCreate.
		mSwipeRefreshLayout.post(new Runnable() {
			@Override public void run() {
				mSwipeRefreshLayout.setRefreshing(true);
				refreshTable();
			}
		}
		);
	}

	/**
	 * Online, populateGroups runs from the getMyGroups callback once that call completes; offline,
	 * the stored list is shown directly.
	 */
	private void refreshTable() {
		if (FileUtils.isConnected(MyGroupsActivity.this, true)) {
			DatabaseHandler dbHandler = new DatabaseHandler(MyGroupsActivity.this);
			dbHandler.getMyGroups(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message message) {
					populateGroups();
					return true;
				}
			});
		}else{
			populateGroups();
		}
	}
	
	private void populateGroups(){
		Group[] groups = new DatabaseHandler(this).getMyGroupsList(false);
		myGroupsQty = 0;
		if (groups.length > 0) {
			// For example, 3 groups show "3 " followed by the results suffix string.
			tvQueryResults.setText(String.format("%1$d %2$s", groups.length, getString(R.string.results_suffix)));
			for(int i=0; i<groups.length; i++){
				if(groups[i].isAdmin()){
					myGroupsQty++;
				}
			}
			
		} else {
			tvQueryResults.setText(getString(R.string.results_suffix_empty));
		}
		
		// With no administered group, the tip targets the create button; otherwise an
		// invite-member tip is shown with no target view.
		if (myGroupsQty < 1) {
			DatabaseHandler dbHandler = new DatabaseHandler(MyGroupsActivity.this);
			dbHandler.showTip(btnCreateGroup, ShowcaseTipsListener.CREATE_GROUP, R.string.creategroup_wizard, R.string.tap_button_to_continue, true, true, null);	
		} else {
			DatabaseHandler dbHandler = new DatabaseHandler(MyGroupsActivity.this);
			dbHandler.showTip(null, ShowcaseTipsListener.INVITE_MEMBER, R.string.invitemember_wizard, R.string.tap_circle_to_continue, true, true, null);	
		}
		
		// Stops the spinner before replacing the list contents.
		mSwipeRefreshLayout.setRefreshing(false);
		// A new adapter built from this read replaces the previous one on every refresh.
		groupArrayAdapter = new GroupArrayAdapter(this, groups);
		setListAdapter(groupArrayAdapter);
		itemAdapter.notifyDataSetChanged();
	}
}
