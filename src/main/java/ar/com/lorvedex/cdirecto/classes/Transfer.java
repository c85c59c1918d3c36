/*
 * Holds a report id, a user id, a group id, a user name, a group name and a datetime string, read
 * once from a JSON object.
 */
package ar.com.lorvedex.cdirecto.classes;

import org.json.JSONException;
import org.json.JSONObject;

public class Transfer {
    private long idReport=-1,uid;
    private long idGroup;
    private String userName;
    private String groupName;
    private String event_datetime;

    public Transfer(JSONObject jsonObject) {
        // Keys are read in order, so a missing or mistyped key stops reading at that point. Fields
        // read earlier keep their values, later ones stay at their defaults, and idReport remains
        // -1 if its own key fails.
        try {
            idReport = jsonObject.getLong("idreport");
            uid = jsonObject.getLong("uid");
            idGroup = jsonObject.getLong("idgroup");
            userName = jsonObject.getString("username");
            groupName = jsonObject.getString("groupname");
            event_datetime = jsonObject.getString("datetime");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public long getIdReport() {
        return idReport;
    }

    public long getUid() {
        return uid;
    }

    public long getIdGroup() {
        return idGroup;
    }

    public String getUserName() {
        return userName;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getEvent_datetime() {
        return event_datetime;
    }
}
