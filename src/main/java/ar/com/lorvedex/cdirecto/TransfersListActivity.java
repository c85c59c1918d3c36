/*
 * Shows the transfers that belong to one report, whose id comes from the launching intent. The
 * first load and each swipe-to-refresh go through populateTable, which turns on the spinner and
 * calls refreshTable. refreshTable sends a Volley POST and, when the reply has success 1, builds
 * one Transfer per result row into a new list adapter. Every outcome turns the spinner off again.
 * One request queue is created on first use, reused by later refreshes and stopped when the
 * activity is destroyed.
 */
package ar.com.lorvedex.cdirecto;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lorvedex.cdirecto.classes.FileUtils;
import ar.com.lorvedex.cdirecto.classes.Transfer;
import ar.com.lorvedex.cdirecto.classes.TransfersArrayAdapter;
import ar.com.lorvedex.cdirecto.libs.DatabaseHandler;
import ar.com.lorvedex.cdirecto.libs.UserFunctions;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransfersListActivity extends ListActivity {
	
	private TransfersArrayAdapter transfersArrayAdapter;
	private ArrayAdapter<String> itemAdapter;
	private ArrayList<String> itemArray;
	private TextView tvQueryResults;
	private RequestQueue requestQueue;
	
	/**
	 * Stays -1 when the intent has no "idreport" extra, and is then sent to the server as the
	 * string "-1".
	 */
	private long idReport = -1;
	
	SwipeRefreshLayout mSwipeRefreshLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transfers_list_themed);
		
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
		mSwipeRefreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						populateTable();
					}
				}
		);
		
		tvQueryResults = (TextView)findViewById(R.id.tvQueryResults);
		
		Intent intent = getIntent();
	    idReport = intent.getLongExtra("idreport", -1);
	    
        itemAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, itemArray);
        if (transfersArrayAdapter == null) {
        	itemArray = new ArrayList<String>();
        	itemArray.clear();
        	// Initial load; the spinner and the request are started through the same path the
        	// refresh gesture uses.
        	populateTable();
        } else {
        	setListAdapter(transfersArrayAdapter);
        	itemAdapter.notifyDataSetChanged();
        }
	}
	
	/**
	 * Posting to the layout runs both steps on the UI thread after the current work finishes, so
	 * the spinner is switched on before the request is sent.
	 */
	public void populateTable() {
		mSwipeRefreshLayout.post(
				new Runnable() {
					@Override
					public void run() {
					    mSwipeRefreshLayout.setRefreshing(true);
						// Refresh items
						refreshTable();
					}
				}
		);
		
	}
	
	private void refreshTable() {
		// When this returns false the only action here is to stop the spinner; the list keeps
		// whatever it showed before.
		if (FileUtils.isConnected(TransfersListActivity.this, true)) {
			try {
	    	    // Request a string response from the provided URL.
	    	    StringRequest stringRequest = new StringRequest(Request.Method.POST, 
	    	    		DatabaseHandler.api_reports_url, new Response.Listener<String>() {
							@Override
					        public void onResponse(String sResponse) {
					        	try {
					        		JSONObject json = new JSONObject(sResponse);
					        		if (json.getInt("success") == 1) {
					        			JSONArray _results = json.getJSONArray("results");
					        			// The array is sized to the row count, so with zero rows
					        			// an empty adapter still replaces the old one and the list
					        			// is cleared. With 3 rows the header reads "3" followed by
					        			// the results suffix.
					        			Transfer[] _transfers = new Transfer[_results.length()];
					        			if (_results.length() > 0) {
					        				tvQueryResults.setText(String.format("%1$d %2$s",
					        						_results.length(),
					        						getString(R.string.results_suffix)));
					        				// Create one transfer object for each row
					        				for (int i = 0; i < _results.length(); i++) {
					        					_transfers[i] = new Transfer(_results.getJSONObject(i));
					        				}
					        			} else {
					        				tvQueryResults.setText(getString(R.string.results_suffix_empty));
					        			}
										transfersArrayAdapter = new TransfersArrayAdapter(TransfersListActivity.this, _transfers);
										setListAdapter(transfersArrayAdapter);
										itemAdapter.notifyDataSetChanged();
					        		} else {
					        			Toast.makeText(getApplicationContext(),
					        				DatabaseHandler.getApiMessage(json, getApplicationContext()),
					        				Toast.LENGTH_LONG).show();
					        		}
					            } catch (Exception e) {
					            	// Parse errors are logged and told to the user, and the spinner
					            	// is still stopped on the next line.
					            	Log.e(e.getClass().getName(), e.getMessage(), e);
					            	DatabaseHandler.showAlert(getString(R.string.error_json_response_from_server), TransfersListActivity.this);
								}
					        	// Runs after the success branch, the non-success toast and the
					        	// catch alike, so the spinner always stops once a reply arrives.
					        	mSwipeRefreshLayout.setRefreshing(false);
					        }
	    	    		}, new Response.ErrorListener() {
					        @Override
					        public void onErrorResponse(VolleyError volleyError) {
					            // Display error
					        	mSwipeRefreshLayout.setRefreshing(false);
					        	DatabaseHandler.showAlert(getString(R.string.error_server_exception), TransfersListActivity.this);
					        }
	    	    		}) {
	    	    	@Override
		        	protected Map<String,String> getParams() throws AuthFailureError {
	    	    		Map<String,String> params = new HashMap<String,String>();
	    	    		params.put("action", "getReportTransfers");
	    	    		params.put("uid", UserFunctions.uid);
	    	    		params.put("email", UserFunctions.email);
	    	    		params.put("idreport", ""+idReport);
	    	    	    return params;
	    	    	}
	    	    };
	    	    // Add the request to the RequestQueue.
	    	    if (requestQueue == null) requestQueue = Volley.newRequestQueue(getApplicationContext());
			    requestQueue.add(stringRequest);
	    	} catch (Exception e) {
	            e.printStackTrace();
	            mSwipeRefreshLayout.setRefreshing(false);
	        }
    	} else {
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the queue halts its dispatchers, so no further queued requests are handled
		// after the activity is gone.
		if (requestQueue != null) requestQueue.stop();
	}
	
	@Override 
	public void finish() { 
	    // Prepare data intent
	    Intent data = new Intent();
	    // Every way of closing this screen, back included, reports RESULT_OK with an empty intent.
	    setResult(RESULT_OK, data);
	    super.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The list reloads whenever a child activity returns, whatever its request or result code.
		populateTable();
	}
}
