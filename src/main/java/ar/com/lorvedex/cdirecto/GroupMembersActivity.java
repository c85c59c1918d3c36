/*
 * Shows the members of one group, whose id arrives in the launching intent, as a list filled from
 * a server API. onCreate reads the id and calls populateTable, and each pull-to-refresh calls it
 * again. populateTable turns the spinner on and runs refreshTable, which sends a form POST through
 * a Volley queue created on first use. The response listener parses the JSON into GroupMember
 * objects, installs a new MemberArrayAdapter and updates the result count text. The success,
 * server-error, parse-error and no-connection paths all switch the spinner off, and onDestroy
 * stops the queue.
 */
package ar.com.lorvedex.cdirecto;

import android.app.ListActivity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lorvedex.cdirecto.classes.FileUtils;
import ar.com.lorvedex.cdirecto.classes.GroupMember;
import ar.com.lorvedex.cdirecto.classes.MemberArrayAdapter;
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

public class GroupMembersActivity extends ListActivity {

    private ArrayList<String> itemArray;
    private ArrayAdapter<String> itemAdapter;
    private MemberArrayAdapter memberArrayAdapter;
    /**
     * Stays -1 when the intent carries no "idmygroup" extra, and is then sent to the server as the
     * string "-1".
     */
    private long idGroup = -1;
    SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView tvQueryResults;
    private RequestQueue requestQueue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_members);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // A pull gesture repeats the same request as the first load, so each refresh replaces the
        // whole list.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                populateTable();
            }
        });

        tvQueryResults = (TextView)findViewById(R.id.tvGroupMemberResults);

        // First read the passed ID
        idGroup = getIntent().getLongExtra("idmygroup", -1);

        itemAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, itemArray);

        //On first start we dont have data cached from the activity
        if (memberArrayAdapter == null) {
            itemArray = new ArrayList<String>();
            itemArray.clear();
            populateTable();
        } else {
            //We already have an member array adapter, just reassign the one we had and forget about the API
            setListAdapter(memberArrayAdapter);
            itemAdapter.notifyDataSetChanged();
        }
    }

    public void populateTable() {
        // Posting defers the work until the view can process it, so setRefreshing(true) shows the
        // spinner even when this is called straight from onCreate.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                refreshTable();
            }
        });
    }

    private void refreshTable() {
        // When there is no connection nothing is sent and the spinner started by populateTable
        // is switched off in the else branch.
        if (FileUtils.isConnected(this, true)) {
            try {

                // Volley sends the map returned by getParams as form fields of this POST; the
                // listeners below run when the reply or failure arrives.
                StringRequest stringRequest = new StringRequest(Request.Method.POST,
                        DatabaseHandler.api_reports_url, new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String sResponse) {
                        try {
                            JSONObject json = new JSONObject(sResponse);
                            // json success node
                            if (json.getInt("success") == 1) {

                                // Reaching this line needs "success" equal to 1; a missing
                                // "results" key throws and lands in the catch below.
                                JSONArray results = json.getJSONArray("results");
                                // Sized to the result count, so an empty result yields a
                                // zero-length array rather than null, and the adapter gets an
                                // empty list.
                                GroupMember[] groupMembers = new GroupMember[results.length()];

                                if (results.length() > 0) {
                                    // For three members this yields "3 " followed by the localized
                                    // suffix string.
                                    tvQueryResults.setText(String.format("%1$d %2$s", results.length(), getString(R.string.results_suffix)));
                                    for (int i = 0; i < results.length(); i++) {
                                        groupMembers[i] = new GroupMember(results.getJSONObject(i));
                                    }

                                } else {
                                    tvQueryResults.setText(getString(R.string.results_suffix_empty));
                                }

                                // Each reply builds a fresh adapter over the new array and passes
                                // the group id along, replacing whatever list was shown before.
                                memberArrayAdapter = new MemberArrayAdapter(GroupMembersActivity.this, groupMembers, idGroup);
                                setListAdapter(memberArrayAdapter);
                                itemAdapter.notifyDataSetChanged();
                            } else {
                                // DB with error, but the query will be answered
                                Toast.makeText(getApplicationContext(), DatabaseHandler.getApiMessage(json, getApplicationContext()), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            // Covers malformed JSON, a missing "success" key and failures inside
                            // the GroupMember constructor alike.
                            Log.e(e.getClass().getName(), e.getMessage(), e);
                            DatabaseHandler.showAlert(getString(R.string.error_json_response_from_server), GroupMembersActivity.this);
                        }
                        // Placed after the try and catch so the spinner stops whether the reply
                        // was parsed, rejected by the server or unreadable.
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }, new com.android.volley.Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        //Something is wrong with connection to the server!
                        mSwipeRefreshLayout.setRefreshing(false);
                        DatabaseHandler.showAlert(getString(R.string.error_server_exception), GroupMembersActivity.this);
                    }
                }) {

                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("action", "getGroupMembers");
                        // The caller's identity comes from static fields on UserFunctions, which
                        // must already be filled by the time a refresh runs.
                        params.put("uid", UserFunctions.uid);
                        params.put("email", UserFunctions.email);
                        // Concatenation turns the long into its decimal text, so group 42 is sent
                        // as "42".
                        params.put("idgroup", ""+idGroup);

                        return params;
                    }
                };
                // Adding request to request queue
                if (requestQueue == null) requestQueue = Volley.newRequestQueue(getApplicationContext());
                // The same queue is reused for every refresh of this activity instance.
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
        // Stopping the queue halts its dispatchers so no further replies are delivered to a
        // destroyed activity.
        if (requestQueue != null) requestQueue.stop();
    }
}
