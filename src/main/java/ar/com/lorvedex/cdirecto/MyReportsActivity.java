/*
 * Shows a pull-to-refresh list of reports loaded from the reports API, filtered by a group, by a
 * parent report, or by neither, with -1 sent for any id that was not given. onCreate reads the
 * filter ids and report-type extras from the launching intent and sets the header and buttons from
 * the user's role in the group. It then starts the first load. populateTable and refreshTable post
 * a getReports request through a Volley queue that is created once, and a successful answer swaps
 * in a new ReportArrayAdapter. Adding a report opens ReportActivityCoordinator for a result, and
 * any result reloads the list.
 */
package ar.com.lorvedex.cdirecto;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lorvedex.cdirecto.classes.FileUtils;
import ar.com.lorvedex.cdirecto.classes.Group;
import ar.com.lorvedex.cdirecto.classes.Report;
import ar.com.lorvedex.cdirecto.classes.ReportArrayAdapter;
import ar.com.lorvedex.cdirecto.libs.DatabaseHandler;
import ar.com.lorvedex.cdirecto.libs.ShowcaseTipsListener;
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

public class MyReportsActivity extends ListActivity{
    Button btnAddReport;
    private TextView tvReportsTitle, tvQueryResults ;
    /**
     * Both default to -1, which the code treats as not given: idParent != -1 marks a sub-report
     * list and idMyGroup != -1 a group list. Both are sent to the server as they are and passed on
     * to the add-report screen.
     */
    private long idParent = -1, idMyGroup = -1 ;
    private ArrayAdapter<String> itemAdapter ;
    private ArrayList<String> itemArray ;
    SwipeRefreshLayout mSwipeRefreshLayout ;
    private ReportArrayAdapter reportArrayAdapter ;
    private RequestQueue requestQueue ;
    /**
     * Replaced in onCreate by the launching intent's extra, then passed unchanged to the
     * add-report screen and back to the caller in finish.
     */
    String groupsarray = "{-1}" ;
    /**
     * Request code for the add-report screen; onActivityResult reloads on any result without
     * checking this code.
     */
    private final int ADD_REPORT = 3 ;

    /**
     * Type data of the parent report, forwarded only when adding a sub-report (idParent != -1);
     * report_idtype falls back to 4 when the extra is missing.
     */
    int report_idtype ;
    String report_type ;
    String report_color ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_reports_themed);

        mSwipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swiperefresh);
        // A pull gesture reruns the same load as the initial one.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                populateTable() ;
            }
        });

        tvQueryResults = (TextView) findViewById(R.id.tvQueryResults) ;
        tvReportsTitle = (TextView) findViewById(R.id.tvTransfersTitle) ;
        idParent = this.getIntent().getLongExtra("idparent", -1) ;
        idMyGroup = this.getIntent().getLongExtra("idmygroup", -1) ;
        groupsarray = this.getIntent().getStringExtra("groupsarray") ;
        report_idtype = this.getIntent().getIntExtra("report_idtype", 4) ;
        report_type = this.getIntent().getStringExtra("report_type") ;
        report_color = this.getIntent().getStringExtra("report_color") ;

        this.btnAddReport = (Button) findViewById(R.id.btnAddReport) ;
        final DatabaseHandler db = new DatabaseHandler(MyReportsActivity.this) ;

        this.btnAddReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewReport();
            }
        });

        ImageButton btnManageGroup = (ImageButton) this.findViewById(R.id.btnManageGroup);

        // For a group list, look up the group by id in the locally stored list of own groups; if
        // no entry matches, the header and buttons keep their layout defaults.
        if( idMyGroup != -1 ){
            Group[] groups = db.getMyGroupsList( false ) ;
            for( Group group : groups ){
                if( group.getIdGroup() == idMyGroup ){
                    tvReportsTitle.setText( group.getName() ) ;
                    // The add button needs either right, e.g. admin=false with canPublish=true
                    // still shows it; with neither it is removed.
                    btnAddReport.setVisibility( ( group.isAdmin() || group.canPublish() )?View.VISIBLE:View.GONE ) ;

                    // Admins get a showcase tip pointing at the manage-group button, which is made
                    // visible for them just below.
                    if( group.isAdmin() ) {
                        new DatabaseHandler(this).showTip(btnManageGroup, ShowcaseTipsListener.MANAGE_GROUP_FROM_LIST, R.string.managegroupfromlist_wizard, R.string.tap_button_to_continue, true, true, null);
                    }

                    btnManageGroup.setVisibility( group.isAdmin()?View.VISIBLE:View.GONE );
                    // The listener is set even when the button is hidden; it opens the member
                    // screen for this group.
                    btnManageGroup.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent manageGroup = new Intent(getApplicationContext(), GroupMembersActivity.class);
                            manageGroup.putExtra("idmygroup", idMyGroup);
                            startActivity(manageGroup);
                        }
                    });
                }
            }
        }

        // Runs after the group block, so a sub-report list shows the sub-reports label even when a
        // group name was already set.
        if( idParent != -1 )
                tvReportsTitle.setText( getString( R.string.subreports_label ) ) ;

        itemAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, itemArray);
        // reportArrayAdapter is only assigned by a successful load, so a fresh activity starts a
        // load here and the list appears when the response arrives.
        if( reportArrayAdapter == null ) {
            this.itemArray = new ArrayList<>();
            this.itemArray.clear();
            populateTable();
        }else{
            setListAdapter(this.reportArrayAdapter);
            this.itemAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Opens the report editor for a result with this list's parent, group and groups extras; type
     * and colour are added only for a sub-report list, so a new child report is launched with this
     * list's type data.
     */
    private void addNewReport(){
        Intent addReport = new Intent( getApplicationContext(), ReportActivityCoordinator.class);
        addReport.putExtra("idparent", idParent);
        addReport.putExtra("idmygroup", idMyGroup);
        addReport.putExtra("groupsarray", groupsarray);

        if(idParent != -1) {
            addReport.putExtra("report_idtype", report_idtype);
            addReport.putExtra("report_type", report_type);
            addReport.putExtra("report_color", report_color);
        }

        startActivityForResult(addReport, ADD_REPORT);
    }

    /**
     * Posting defers the spinner and the request until the view's queue runs the Runnable, which
     * happens after onCreate has returned when called from there. Every path in refreshTable ends
     * by turning the spinner off.
     */
    public void populateTable(){
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                refreshTable() ;
            }
        });
    }

    /**
     * When offline nothing is sent and the spinner is just stopped. Volley delivers both listeners
     * on the main thread, so they update views directly.
     */
    private void refreshTable() {
        final Context _context = this;
        if( FileUtils.isConnected(this, true) ){
            try {
                StringRequest stringRequest = new StringRequest(Request.Method.POST, DatabaseHandler.api_reports_url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String sResponse) {
                                try {
                                    JSONObject json = new JSONObject(sResponse);
                                    // success == 1 means the body holds a results array; any other
                                    // value shows the server's message in a toast and keeps the
                                    // current list.
                                    if (json.getInt("success") == 1) {
                                        JSONArray _results = json.getJSONArray("results");

                                        // Sized to the result count, so zero results still gives
                                        // an empty adapter below and clears any earlier list.
                                        Report[] _reports = new Report[_results.length()];

                                        if (_results.length() > 0) {
                                            // e.g. 3 results gives "3 " followed by the results
                                            // suffix string.
                                            tvQueryResults.setText(String.format("%1$d %2$s", _results.length(), getString(R.string.results_suffix)));

                                            for (int i = 0; i < _results.length(); i++) {
                                                _reports[i] = new Report();
                                                _reports[i].populateListReportDataFromJSON(_results.getJSONObject(i));
                                            }
                                        } else {
                                            tvQueryResults.setText(getString(R.string.results_suffix_empty));

                                            // On an empty list the add-report tip is shown only
                                            // when this is not a group list.
                                            if( idMyGroup == -1 ) {
                                                DatabaseHandler db = new DatabaseHandler(_context);
                                                db.showTip(btnAddReport, ShowcaseTipsListener.ADD_REPORT_FROM_LIST, R.string.addreportfromlist_wizard, R.string.tap_button_to_continue, true, true, null);
                                            }
                                        }

                                        // Each successful load replaces the adapter, and the field
                                        // keeps it so onDestroy can stop its player.
                                        reportArrayAdapter = new ReportArrayAdapter(MyReportsActivity.this, _reports);
                                        setListAdapter(reportArrayAdapter);
                                        itemAdapter.notifyDataSetChanged();
                                    } else {
                                        Toast.makeText(getApplicationContext(), DatabaseHandler.getApiMessage(json, getApplicationContext()), Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {
                                    // A malformed body or a report that fails to parse lands here;
                                    // the alert takes the place of the list update, and the
                                    // spinner is still stopped below.
                                    Log.e(e.getClass().getName(), e.getMessage(), e);
                                    DatabaseHandler.showAlert(getString(R.string.error_json_response_from_server), MyReportsActivity.this);
                                }

                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        },

                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                mSwipeRefreshLayout.setRefreshing(false);
                                DatabaseHandler.showAlert(getString(R.string.error_server_exception), MyReportsActivity.this);
                            }
                        }
                ){
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        // Sent as form parameters; the ids go as decimal strings, so an absent
                        // filter is sent as "-1".
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("action", "getReports");
                        params.put("uid", UserFunctions.uid);
                        params.put("email", UserFunctions.email);
                        params.put("idparent", "" + idParent);
                        params.put("idmygroup", "" + idMyGroup);
                        return params;
                    }
                };

                // Created on first use with the application context and reused by later refreshes.
                if( requestQueue == null ) requestQueue = Volley.newRequestQueue(this.getApplicationContext());
                requestQueue.add(stringRequest);
            }catch(Exception e){
                e.printStackTrace();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }else{
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy() ;
        // Stops the adapter's player and the queue's dispatchers so no further requests are
        // processed after the activity is gone.
        if(reportArrayAdapter != null)reportArrayAdapter.stopPlayer();
        if(requestQueue != null)requestQueue.stop();
    }

    @Override
    public void finish() {

        Intent resultIntent = new Intent();
        resultIntent.putExtra("groupsarray", groupsarray);
        resultIntent.putExtra("idparent", idParent);
        setResult(Activity.RESULT_OK, resultIntent);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        populateTable() ;
    }

}
