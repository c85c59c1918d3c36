/*
 * Renders each member of one group as a list row whose buttons depend on the member's pending and
 * publish state, and turns button presses into confirmed server requests. getView binds a row and
 * wires its buttons to deleteMember or setCanPublish. Each of those shows a yes/no dialog, and
 * only the yes answer sends a request through JSONHandler to the reports API. When the reply's
 * success code is 1, the hosting GroupMembersActivity reloads its table, so the adapter must be
 * built with that activity.
 */
package ar.com.lorvedex.cdirecto.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.lorvedex.cdirecto.GroupMembersActivity;
import ar.com.lorvedex.cdirecto.R;
import ar.com.lorvedex.cdirecto.libs.DatabaseHandler;
import ar.com.lorvedex.cdirecto.libs.JSONHandler;
import ar.com.lorvedex.cdirecto.libs.UserFunctions;
import ar.com.lorvedex.cdirecto.libs.VolleyCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberArrayAdapter extends ArrayAdapter<GroupMember> {
    private final Activity activity;
    private final GroupMember[] groupMembers;
    /**
     * Group id sent as the idgroup parameter in both the delete and the privilege requests.
     */
    private final long idGroup;
    private BitmapFactory.Options bitmapFactoryOptions;

    public MemberArrayAdapter(Activity activity, GroupMember[] groupMembers, long idGroup) {
        super(activity.getApplicationContext(),R.layout.activity_members_individual_member_item, groupMembers);
        this.activity = activity;
        this.groupMembers = groupMembers;
        this.idGroup = idGroup;
        bitmapFactoryOptions = new BitmapFactory.Options();
        bitmapFactoryOptions.inDither = true;
        bitmapFactoryOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.activity_members_individual_member_item, parent, false);
        final ImageButton btnCanPublish = (ImageButton) rowView.findViewById(R.id.btnCanPublish);
        final ImageView ivIsPending = (ImageView) rowView.findViewById(R.id.ivIsPending);
        final ImageButton btnIsLocked = (ImageButton) rowView.findViewById(R.id.btnIsLocked);
        TextView tvNameEmail = (TextView) rowView.findViewById(R.id.tvNameEmail);
        final ImageButton btnDeleteMember = (ImageButton) rowView.findViewById(R.id.btnDeleteMember);
        final GroupMember groupMember = groupMembers[position];
        // Builds two lines from resource labels, for example "<username label>: name" followed by
        // "<email label>: mail" on the next line.
        tvNameEmail.setText(String.format("%1$s: %2$s\n%3$s: %4$s", activity.getString(R.string.username), groupMember.getName(), activity.getString(R.string.email), groupMember.getEmail()));

        // Each row is in one of three states. A pending member shows only the pending icon. Any
        // other member shows the delete button plus either the publish button, when the member can
        // publish, or the lock button, when it cannot.
        ivIsPending.setVisibility(groupMember.isPending()?View.VISIBLE:View.GONE);

        btnDeleteMember.setVisibility(!groupMember.isPending()?View.VISIBLE:View.GONE);

        btnCanPublish.setVisibility((groupMember.canPublish() && !groupMember.isPending())?View.VISIBLE:View.GONE);
        btnCanPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The publish icon means the member already can publish, so pressing it asks to
                // revoke the privilege by passing false.
                setCanPublish(groupMember,false);
            }
        });

        btnIsLocked.setVisibility((!groupMember.canPublish() && !groupMember.isPending())?View.VISIBLE:View.GONE);
        btnIsLocked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lock icon means the member cannot publish, so pressing it asks to grant the
                // privilege by passing true.
                setCanPublish(groupMember,true);
            }
        });

        btnDeleteMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMember(groupMember);
            }
        });

        return rowView;
    }

    /**
     * Asks for confirmation and, on yes, asks the server to remove the member from idGroup. One
     * listener handles both buttons, and the no branch does nothing.
     */
    private void deleteMember(final GroupMember groupMember) {
        DialogInterface.OnClickListener deleteMemberDialogListener =
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        if(FileUtils.isConnected(activity,true)){
                            // This runs only when FileUtils.isConnected returns true; otherwise
                            // the yes answer sends no request.
                            JSONHandler jsonHandler = new JSONHandler(activity);
                            Map<String, String> params = new HashMap<>();
                            params.put("action", "deleteGroupMember");
                            // uid and email are read from the static fields of UserFunctions at
                            // click time and are sent together with the group and member ids.
                            params.put("uid", UserFunctions.uid);
                            params.put("email", UserFunctions.email);
                            // Concatenating with "" turns the long ids into decimal text, so 42
                            // becomes "42".
                            params.put("idgroup",""+idGroup);
                            params.put("idmember",""+groupMember.getIdMember());
                            jsonHandler.getJSONRequest(params, DatabaseHandler.api_reports_url, new VolleyCallback() {
                                @Override
                                public void triggerSuccess(String result) {
                                    boolean isError = true;

                                    //Recoger respuesta de api
                                    try {
                                        JSONObject json = new JSONObject(result);
                                        // The name of the success field comes from the KEY_SUCCESS
                                        // string resource. getString throws JSONException when the
                                        // field is absent, which lands in the catch and leaves
                                        // isError true.
                                        if (json.getString(activity.getString(DatabaseHandler.KEY_SUCCESS)) != null) {
                                            String res = json.getString(activity.getString(DatabaseHandler.KEY_SUCCESS));
                                            // Only the value 1 counts as success; any other
                                            // number, such as 0, falls through to the generic
                                            // error alert.
                                            if (Integer.parseInt(res) == 1) {
                                                // The cast to GroupMembersActivity ties this adapter
                                                // to that host. populateTable refreshes the list so
                                                // that the deleted member disappears.
                                                DatabaseHandler.showAlert(activity.getString(R.string.member_deleted_message), activity);
                                                ((GroupMembersActivity) activity).populateTable();
                                                isError = false;
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // One generic message covers both a result other than 1 and a
                                    // reply that cannot be parsed.
                                    if (isError) {
                                        DatabaseHandler.showAlert(activity.getString(R.string.error_deleting_member), activity);
                                    }
                                }

                                @Override
                                public void triggerError(String error) {
                                    // Request failures show the text that the VolleyCallback
                                    // delivers, not a string resource.
                                    DatabaseHandler.showAlert(error,activity);
                                }
                            });
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(String.format(activity.getString(R.string.alert_delete_member))).setPositiveButton(R.string.yes, deleteMemberDialogListener)
            .setNegativeButton(R.string.no, deleteMemberDialogListener).show();
    }

    /**
     * Follows the same confirm-then-request flow as deleteMember, with the action
     * setPublishPrivilege. canPublish is the new value to store: true grants the privilege and
     * false revokes it.
     */
    private void setCanPublish(final GroupMember groupMember, final boolean canPublish) {
        DialogInterface.OnClickListener canPublishDialogListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            if(FileUtils.isConnected(activity,true)){
                                JSONHandler jsonHandler = new JSONHandler(activity);
                                Map<String, String> params = new HashMap<>();
                                params.put("action", "setPublishPrivilege");
                                params.put("uid", UserFunctions.uid);
                                params.put("email", UserFunctions.email);
                                params.put("idgroup",""+idGroup);
                                params.put("idmember",""+groupMember.getIdMember());
                                // Boolean string concatenation sends the literal text "true" or
                                // "false".
                                params.put("canpublish",""+canPublish);
                                jsonHandler.getJSONRequest(params, DatabaseHandler.api_reports_url, new VolleyCallback() {
                                    @Override
                                    public void triggerSuccess(String result) {
                                        boolean isError = true;

                                        //Recoger respuesta de api
                                        try {
                                            JSONObject json = new JSONObject(result);
                                            if (json.getString(activity.getString(DatabaseHandler.KEY_SUCCESS)) != null) {
                                                String res = json.getString(activity.getString(DatabaseHandler.KEY_SUCCESS));
                                                // The same success rule as deleteMember applies:
                                                // only 1 shows the confirmation and refreshes the
                                                // table through populateTable.
                                                if (Integer.parseInt(res) == 1) {
                                                    DatabaseHandler.showAlert(activity.getString(R.string.privilege_changed_message), activity);
                                                    ((GroupMembersActivity) activity).populateTable();
                                                    isError = false;
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        if (isError) {
                                            DatabaseHandler.showAlert(activity.getString(R.string.error_changing_privilege), activity);
                                        }
                                    }

                                    @Override
                                    public void triggerError(String error) {
                                        DatabaseHandler.showAlert(error,activity);
                                    }
                                });
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The prompt is chosen by direction: the grant message when canPublish is true, the revoke
        // message otherwise.
        builder.setMessage(String.format(activity.getString(canPublish?R.string.alert_add_publish_privilege:R.string.alert_del_publish_privilege))).setPositiveButton(R.string.yes, canPublishDialogListener)
            .setNegativeButton(R.string.no, canPublishDialogListener).show();
    }
}
