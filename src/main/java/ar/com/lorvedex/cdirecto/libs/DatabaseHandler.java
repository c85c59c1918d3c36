package ar.com.lorvedex.cdirecto.libs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import ar.com.lorvedex.cdirecto.PurchaseActivity;
import ar.com.lorvedex.cdirecto.R;
import ar.com.lorvedex.cdirecto.classes.AccountFeatures;
import ar.com.lorvedex.cdirecto.classes.FileUtils;
import ar.com.lorvedex.cdirecto.classes.Group;
import ar.com.lorvedex.cdirecto.classes.Location;
import ar.com.lorvedex.cdirecto.classes.Report;

import com.google.android.maps.GeoPoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The local SQLite store (logged-in user, groups, saved places, unsent reports and the tips
 * already shown) and the app's link to the backend: the API addresses, the calls that fill the
 * store from the backend, the upload of stored reports, and a few shared dialogs.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	/**
	 * All API addresses come from this one setting; it points at this machine by default and is
	 * changed with setServer.
	 */
	public static String api_base = "http://127.0.0.1:8080/";
	public static String api_login_url;
	public static String api_register_url;
	public static String api_reports_url;
	public static String api_document_root;

	static {
		setServer(api_base);
	}

	/**
	 * String-resource ids of the JSON keys used in the backend's replies.
	 */
	public static final int KEY_SUCCESS = R.string.key_success;
	public static final int KEY_ERROR = R.string.key_error;
	public static final int KEY_MESSAGE = R.string.key_message;
	public static final int KEY_NAME = R.string.key_name;
	public static final int KEY_EMAIL = R.string.key_email;
	public static final int KEY_UNIQUE_ID = R.string.key_unique_id;
	public static final int KEY_LOGGED_SINCE = R.string.key_logged_since;
	public static final int KEY_ALLOWPUSHNOTIFICATIONS = R.string.key_allownotifications;
	public static final int KEY_ALLOWMOBILEUPLOADS = R.string.key_allowmobileuploads;
	public static final int KEY_ALLOWMOBILEHDUPLOADS = R.string.key_allowmobilehduploads;

	private static final String DATABASE_NAME = "cdirecto.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_LOGIN = "login";
	private static final String TABLE_GROUPS = "groups";
	private static final String TABLE_LOCATIONS = "locations";
	private static final String TABLE_REPORTS = "reports";
	private static final String TABLE_TIPS = "tips";

	/**
	 * Row ids of the stored reports being sent right now, so that a second upload run does not
	 * send the same report twice.
	 */
	private static final Set<Long> reportsInFlight = new HashSet<Long>();
	/**
	 * Serialises writes to the reports table across handler instances and the upload threads.
	 */
	private static final Object REPORTS_LOCK = new Object();

	private Context context;

	public DatabaseHandler(Context _context) {
		super(_context, DATABASE_NAME, null, DATABASE_VERSION);
		context = _context;
	}

	/**
	 * Points every API address at the given base, e.g. "http://127.0.0.1:8080/".
	 */
	public static void setServer(String baseUrl) {
		if (!baseUrl.endsWith("/"))
			baseUrl = baseUrl + "/";
		api_base = baseUrl;
		api_login_url = baseUrl + "api/login";
		api_register_url = baseUrl + "api/register";
		api_reports_url = baseUrl + "api/reports";
		api_document_root = baseUrl + "files/";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_LOGIN + " (id INTEGER PRIMARY KEY, name TEXT, email TEXT, "
				+ "uid TEXT, logged_since TEXT, allownotifications TEXT, allowmobileuploads TEXT, "
				+ "allowmobilehduploads TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_GROUPS + " (idgroup INTEGER, uid TEXT, idorg INTEGER, "
				+ "canpublish TEXT, name TEXT, corporative TEXT, ownerid INTEGER, isadmin TEXT, "
				+ "members INTEGER, invitationcode TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_LOCATIONS + " (idmylocation INTEGER, name TEXT, "
				+ "address TEXT, location TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_REPORTS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "idreport INTEGER, idparent INTEGER, idgroup INTEGER, idtype INTEGER, type TEXT, "
				+ "color TEXT, description TEXT, value REAL, date TEXT, time TEXT, address TEXT, "
				+ "mylocation TEXT, gps_lat INTEGER, gps_lng INTEGER, map_lat INTEGER, map_lng INTEGER, "
				+ "public INTEGER, hd INTEGER, rotation INTEGER, groupsarray TEXT, picturepath TEXT, "
				+ "audiopath TEXT, remotepicturefilename TEXT, uid TEXT, "
				+ "email TEXT, savepoi INTEGER, errorcount INTEGER, datasaved INTEGER, "
				+ "picturesaved INTEGER, hdpicturesaved INTEGER, audiosaved INTEGER, finished INTEGER)");
		db.execSQL("CREATE TABLE " + TABLE_TIPS + " (idtip INTEGER PRIMARY KEY)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGIN);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATIONS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_REPORTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIPS);
		onCreate(db);
	}

	/*
	 * **************************************************************************************** Dialogs
	 */

	public static void showAlert(String message, Context context) {
		showAlert(message, context, null);
	}

	/**
	 * Shows the message with an OK button that runs onClick (may be null). A context that cannot
	 * hold a dialog (the application, a service, a finishing activity) gets a toast instead, and
	 * onClick is not run then.
	 */
	public static void showAlert(String message, Context context,
			DialogInterface.OnClickListener onClick) {
		if (context instanceof Activity && !((Activity) context).isFinishing()) {
			new AlertDialog.Builder(context).setMessage(message)
					.setPositiveButton(R.string.accept, onClick).show();
		} else if (context != null) {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The backend's "message" text, or a generic server error when the reply has none.
	 */
	public static String getApiMessage(JSONObject json, Context context) {
		String key = context.getString(KEY_MESSAGE);
		if (json != null && json.has(key) && !json.isNull(key))
			return json.optString(key);
		return context.getString(R.string.error_server_exception);
	}

	/**
	 * Shows the message and offers to open the purchase screen.
	 */
	public static void offerPurchase(int messageRes, final Activity activity) {
		new AlertDialog.Builder(activity).setMessage(messageRes)
				.setPositiveButton(R.string.purchase_offer_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(activity, PurchaseActivity.class));
					}
				}).setNegativeButton(R.string.no, null).show();
	}

	/**
	 * Shows a tip about the target view (which may be null) in a dialog. With showOnce set, a tip
	 * is shown only the first time for its id; the next times onClick runs at once, so chained
	 * tips go on. onClick (may be null) runs when the tip is dismissed. buttonStyle marks tips
	 * that ask to tap a button rather than the highlighted view; in a dialog both look alike.
	 */
	public void showTip(final View target, int tipId, int titleRes, int textRes, boolean showOnce,
			boolean buttonStyle, final View.OnClickListener onClick) {
		boolean canShow = context instanceof Activity && !((Activity) context).isFinishing();
		if ((showOnce && wasTipShown(tipId)) || !canShow) {
			if (onClick != null)
				onClick.onClick(target);
			return;
		}
		if (showOnce)
			setTipShown(tipId);
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setMessage(context.getString(titleRes) + "\n\n" + context.getString(textRes))
				.setPositiveButton(R.string.tip_close, null).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface _dialog) {
				if (onClick != null)
					onClick.onClick(target);
			}
		});
		dialog.show();
	}

	private boolean wasTipShown(int tipId) {
		Cursor cursor = getReadableDatabase().query(TABLE_TIPS, new String[] { "idtip" },
				"idtip = ?", new String[] { String.valueOf(tipId) }, null, null, null);
		boolean shown = cursor.getCount() > 0;
		cursor.close();
		return shown;
	}

	private void setTipShown(int tipId) {
		ContentValues values = new ContentValues();
		values.put("idtip", tipId);
		getWritableDatabase().insertWithOnConflict(TABLE_TIPS, null, values,
				SQLiteDatabase.CONFLICT_IGNORE);
	}

	/*
	 * **************************************************************************************** User
	 */

	/**
	 * Stores the logged-in user (the allow* flags as the backend gives them, "t"/"f") and makes
	 * it the current session's user.
	 */
	public void addUser(String name, String email, String uid, String logged_since,
			String allownotifications, String allowmobileuploads, String allowmobilehduploads) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("email", email);
		values.put("uid", uid);
		values.put("logged_since", logged_since);
		values.put("allownotifications", allownotifications);
		values.put("allowmobileuploads", allowmobileuploads);
		values.put("allowmobilehduploads", allowmobilehduploads);
		getWritableDatabase().insert(TABLE_LOGIN, null, values);
		setSessionUser(uid, email, allownotifications, allowmobileuploads, allowmobilehduploads);
	}

	/**
	 * Loads the stored user into UserFunctions; returns false (and clears the session) when no
	 * user is stored.
	 */
	public boolean loadUserData() {
		Cursor cursor = getReadableDatabase().query(TABLE_LOGIN,
				new String[] { "uid", "email", "allownotifications", "allowmobileuploads",
						"allowmobilehduploads" }, null, null, null, null, "id DESC", "1");
		boolean found = cursor.moveToFirst();
		if (found)
			setSessionUser(cursor.getString(0), cursor.getString(1), cursor.getString(2),
					cursor.getString(3), cursor.getString(4));
		else
			setSessionUser(null, null, null, null, null);
		cursor.close();
		return found;
	}

	public void logoutUser() {
		emptyLoginTable();
		setSessionUser(null, null, null, null, null);
	}

	public void emptyLoginTable() {
		getWritableDatabase().delete(TABLE_LOGIN, null, null);
	}

	/**
	 * Empties the user's tables (login, groups, saved places) before another login. Unsent
	 * reports and the tips already shown are kept.
	 */
	public void resetTables() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_LOGIN, null, null);
		db.delete(TABLE_GROUPS, null, null);
		db.delete(TABLE_LOCATIONS, null, null);
	}

	private static void setSessionUser(String uid, String email, String allownotifications,
			String allowmobileuploads, String allowmobilehduploads) {
		UserFunctions.uid = uid;
		UserFunctions.email = email;
		UserFunctions.allow_push_notifications = isTrue(allownotifications);
		UserFunctions.allow_mobile_uploads = isTrue(allowmobileuploads);
		UserFunctions.allow_mobile_hduploads = isTrue(allowmobilehduploads);
	}

	private static boolean isTrue(String value) {
		return value != null && (value.equalsIgnoreCase("t") || value.equalsIgnoreCase("true")
				|| value.equals("1"));
	}

	/**
	 * Refreshes the groups, saved places and plan features when a user is logged in and the
	 * network is up.
	 */
	public void fetchAllUserData() {
		if (loadUserData() && FileUtils.isConnected(context, false)) {
			getMyGroups(null);
			getMyLocations();
			getMyAccountFeatures(null);
		}
	}

	/*
	 * **************************************************************************************** Groups
	 */

	/**
	 * Fetches the user's groups (memberships and pending invitations) into the local table, then
	 * calls the callback (may be null) on the main thread.
	 */
	public void getMyGroups(Handler.Callback callback) {
		fetchResults("getMyGroups", new ResultsReader() {
			@Override
			public void read(JSONArray results) throws JSONException {
				storeGroups(results);
			}
		}, callback);
	}

	/**
	 * Reads the "results" of a successful reply to a user's call.
	 */
	private interface ResultsReader {
		void read(JSONArray results) throws JSONException;
	}

	/**
	 * Asks the backend for the user's data under the action, hands a successful reply's results
	 * to the reader, then calls the callback (may be null) on the main thread; a failed request
	 * shows the failure and calls it too, so the caller shows what is stored.
	 */
	private void fetchResults(final String action, final ResultsReader reader,
			final Handler.Callback callback) {
		new JSONHandler(context).getJSONRequest(userParams(action), api_reports_url, new VolleyCallback() {
			@Override
			public void triggerSuccess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					if (json.optInt("success") == 1)
						reader.read(json.getJSONArray("results"));
				} catch (JSONException e) {
					Log.e("DatabaseHandler", action, e);
				}
				if (callback != null)
					callback.handleMessage(Message.obtain());
			}

			@Override
			public void triggerError(String error) {
				showAlert(error, context);
				if (callback != null)
					callback.handleMessage(Message.obtain());
			}
		});
	}

	private void storeGroups(JSONArray results) throws JSONException {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(TABLE_GROUPS, null, null);
			for (int i = 0; i < results.length(); i++) {
				JSONObject group = results.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("idgroup", group.getLong("idgroup"));
				values.put("uid", group.optString("uid"));
				values.put("idorg", group.optInt("idorg"));
				values.put("canpublish", group.optString("canpublish"));
				values.put("name", group.optString("name"));
				values.put("corporative", group.optString("corporative"));
				values.put("ownerid", group.optInt("ownerid"));
				values.put("isadmin", group.optString("isadmin"));
				values.put("members", group.optInt("members"));
				values.put("invitationcode", group.optString("invitationcode", "-1"));
				db.insert(TABLE_GROUPS, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The stored groups. With onlyPublishable, only the groups the user belongs to (no pending
	 * invitations) and may publish in, as the admin or with the publish right: the transfer
	 * destinations. Without it, every group, pending invitations included.
	 */
	public Group[] getMyGroupsList(boolean onlyPublishable) {
		List<Group> result = new ArrayList<Group>();
		for (Group group : readGroups()) {
			if (!onlyPublishable || ("-1".equals(group.getInvitationCode())
					&& (group.isAdmin() || group.canPublish())))
				result.add(group);
		}
		return result.toArray(new Group[result.size()]);
	}

	/**
	 * The stored groups the user belongs to and administers.
	 */
	public Group[] getMyOwnedGroupsList() {
		List<Group> result = new ArrayList<Group>();
		for (Group group : readGroups()) {
			if ("-1".equals(group.getInvitationCode()) && group.isAdmin())
				result.add(group);
		}
		return result.toArray(new Group[result.size()]);
	}

	private List<Group> readGroups() {
		List<Group> groups = new ArrayList<Group>();
		Cursor cursor = getReadableDatabase().query(TABLE_GROUPS,
				new String[] { "idgroup", "uid", "idorg", "canpublish", "name", "corporative",
						"ownerid", "isadmin", "members", "invitationcode" }, null, null, null,
				null, "name COLLATE NOCASE");
		while (cursor.moveToNext()) {
			groups.add(new Group(cursor.getLong(0), cursor.getString(1), cursor.getInt(2),
					isTrue(cursor.getString(3)), cursor.getString(4), isTrue(cursor.getString(5)),
					cursor.getInt(6), isTrue(cursor.getString(7)), cursor.getInt(8),
					cursor.getString(9)));
		}
		cursor.close();
		return groups;
	}

	/*
	 * **************************************************************************************** Saved places
	 */

	private void getMyLocations() {
		fetchResults("getMyLocations", new ResultsReader() {
			@Override
			public void read(JSONArray results) throws JSONException {
				storeLocations(results);
			}
		}, null);
	}

	private void storeLocations(JSONArray results) throws JSONException {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(TABLE_LOCATIONS, null, null);
			for (int i = 0; i < results.length(); i++) {
				JSONObject location = results.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("idmylocation", location.getLong("idmylocation"));
				values.put("name", location.optString("name"));
				values.put("address", nullable(location, "address"));
				values.put("location", nullable(location, "location"));
				db.insert(TABLE_LOCATIONS, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The saved places, by name. With withNoneEntry, and at least one place saved, a first entry
	 * with id -1 stands for "no saved place" (the spinner's initial choice, which changes
	 * nothing).
	 */
	public Location[] getMyLocationsList(boolean withNoneEntry) {
		List<Location> locations = new ArrayList<Location>();
		Cursor cursor = getReadableDatabase().query(TABLE_LOCATIONS,
				new String[] { "idmylocation", "name", "address", "location" }, null, null, null,
				null, "name COLLATE NOCASE");
		while (cursor.moveToNext()) {
			locations.add(new Location(cursor.getLong(0), cursor.getString(1),
					cursor.getString(2), cursor.getString(3)));
		}
		cursor.close();
		if (withNoneEntry && locations.size() > 0)
			locations.add(0, new Location(-1, context.getString(R.string.not_applicable), null, null));
		return locations.toArray(new Location[locations.size()]);
	}

	/*
	 * **************************************************************************************** Plan
	 */

	/**
	 * Fills UserFunctions.accountFeatures from the backend, then calls the callback (may be null)
	 * on the main thread.
	 */
	public void getMyAccountFeatures(Handler.Callback callback) {
		fetchResults("getAccountFeatures", new ResultsReader() {
			@Override
			public void read(JSONArray results) throws JSONException {
				if (results.length() > 0)
					setAccountFeatures(results.getJSONObject(0));
			}
		}, callback);
	}

	private static void setAccountFeatures(JSONObject json) {
		AccountFeatures features = new AccountFeatures();
		features.setPlanName(json.optString("planname"));
		features.setMaxQuota(json.optInt("maxquota"));
		features.setMaxReports(json.optInt("maxreports"));
		features.setHdAllowed(isTrue(json.optString("hdallowed")));
		features.setMaxGroups(json.optInt("maxgroups"));
		features.setMaxGroupSubs(json.optInt("maxgroupsubs"));
		features.setMaxGroupMembers(json.optInt("maxgroupmembers"));
		features.setMaxChannels(json.optInt("maxchannels"));
		features.setMaxChannelSubs(json.optInt("maxchannelsubs"));
		features.setMaxChannelMembers(json.optInt("maxchannelmembers"));
		features.setModerated(isTrue(json.optString("moderated")));
		features.setPermalink(isTrue(json.optString("permalink")));
		features.setMailer(isTrue(json.optString("mailer")));
		features.setWebchannels(isTrue(json.optString("webchannels")));
		features.setExportReports(isTrue(json.optString("exportreports")));
		features.setAlarms(isTrue(json.optString("alarms")));
		features.setCustomTemplates(isTrue(json.optString("customtemplates")));
		features.setIsGPSMandatory(isTrue(json.optString("gpsmandatory")));
		features.setOverQuota(isTrue(json.optString("overquota")));
		features.setCurrentQuota(json.optInt("currentquota"));
		features.setCurrentReports(json.optInt("currentreports"));
		features.setAudioFiles(json.optInt("audiofiles"));
		features.setCurrentAudioQuota(json.optInt("currentaudioquota"));
		features.setPictures(json.optInt("pictures"));
		features.setCurrentPictureQuota(json.optInt("currentpicturequota"));
		features.setHdPictures(json.optInt("hdpictures"));
		features.setCurrentHDPictureQuota(json.optInt("currenthdpicturequota"));
		features.setCurrentGroups(json.optInt("currentgroups"));
		features.setCurrentGroupSubs(json.optInt("currentgroupsubs"));
		features.setCurrentGroupMembers(json.optInt("currentgroupmembers"));
		UserFunctions.accountFeatures = features;
	}

	/*
	 * **************************************************************************************** Unsent reports
	 */

	/**
	 * Keeps a report to send: inserts it, or updates its row when it already has one. Returns the
	 * row id (also set on the report), or -1 when it could not be written.
	 */
	public long storeReport(Report report) {
		ContentValues values = new ContentValues();
		values.put("idreport", report.getIdReport());
		values.put("idparent", report.getIdParent());
		values.put("idgroup", report.getIdGroup());
		values.put("idtype", report.getIdType());
		values.put("type", report.getType());
		values.put("color", report.getColor());
		values.put("description", report.getDescription());
		values.put("value", report.getValue());
		values.put("date", report.getDate());
		values.put("time", report.getTime());
		values.put("address", report.getAddress());
		values.put("mylocation", report.getMyLocation());
		putGeoPoint(values, "gps_lat", "gps_lng", report.getGpsLocation());
		putGeoPoint(values, "map_lat", "map_lng", report.getMapLocation());
		values.put("public", report.isPublic() ? 1 : 0);
		values.put("hd", report.isHdPicture() ? 1 : 0);
		values.put("rotation", report.getRotation());
		values.put("groupsarray", report.getGroupsArrayText());
		values.put("picturepath", report.getPicturePath());
		values.put("audiopath", report.getAudioPath());
		values.put("remotepicturefilename", report.getRemotePictureFilename());
		values.put("uid", report.getUid());
		values.put("email", report.getEmail());
		values.put("savepoi", report.isSavePOI() ? 1 : 0);
		values.put("errorcount", report.getErrorCount());
		values.put("datasaved", report.isDataSaved() ? 1 : 0);
		values.put("picturesaved", report.isPictureSaved() ? 1 : 0);
		values.put("hdpicturesaved", report.isHDPictureSaved() ? 1 : 0);
		values.put("audiosaved", report.isAudioSaved() ? 1 : 0);
		values.put("finished", report.isFinished() ? 1 : 0);

		synchronized (REPORTS_LOCK) {
			SQLiteDatabase db = getWritableDatabase();
			long id = report.getID();
			if (id > 0 && db.update(TABLE_REPORTS, values, "id = ?",
					new String[] { String.valueOf(id) }) > 0)
				return id;
			id = db.insert(TABLE_REPORTS, null, values);
			if (id != -1)
				report.setID(id);
			return id;
		}
	}

	/**
	 * The stored reports in the order they were kept, or null when there are none.
	 */
	public Report[] recoverAllStoredReports() {
		List<Report> reports = new ArrayList<Report>();
		Cursor cursor;
		synchronized (REPORTS_LOCK) {
			cursor = getReadableDatabase().query(TABLE_REPORTS, null, null, null, null, null, "id");
		}
		while (cursor.moveToNext()) {
			Report report = new Report();
			report.setID(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
			report.setIdReport(getLong(cursor, "idreport"));
			report.setIdParent(getLong(cursor, "idparent"));
			report.setIdGroup(getLong(cursor, "idgroup"));
			report.setIdType((int) getLong(cursor, "idtype"));
			report.setType(getString(cursor, "type"));
			String color = getString(cursor, "color");
			if (color != null)
				report.setColor(color);
			report.setDescription(getString(cursor, "description"));
			report.setValue(cursor.getDouble(cursor.getColumnIndexOrThrow("value")));
			report.setDate(getString(cursor, "date"));
			report.setTime(getString(cursor, "time"));
			report.setAddress(getString(cursor, "address"));
			report.setMyLocation(getString(cursor, "mylocation"));
			if (!cursor.isNull(cursor.getColumnIndexOrThrow("gps_lat")))
				report.setGpsLocation(new GeoPoint((int) getLong(cursor, "gps_lat"),
						(int) getLong(cursor, "gps_lng")));
			if (!cursor.isNull(cursor.getColumnIndexOrThrow("map_lat")))
				report.setMapLocation((int) getLong(cursor, "map_lat"), (int) getLong(cursor, "map_lng"));
			report.setPublic(getLong(cursor, "public") == 1);
			report.setHdPicture(getLong(cursor, "hd") == 1);
			report.setRotation((int) getLong(cursor, "rotation"));
			report.setGroupsArray(getString(cursor, "groupsarray"));
			report.setPicturePath(getString(cursor, "picturepath"));
			report.setAudioPath(getString(cursor, "audiopath"));
			report.setRemotePictureFilename(getString(cursor, "remotepicturefilename"));
			report.setUid(getString(cursor, "uid"));
			report.setEmail(getString(cursor, "email"));
			report.setSavePOI(getLong(cursor, "savepoi") == 1);
			report.setErrorCount((int) getLong(cursor, "errorcount"));
			report.setDataSaved(getLong(cursor, "datasaved") == 1);
			report.setPictureSaved(getLong(cursor, "picturesaved") == 1);
			report.setHDPictureSaved(getLong(cursor, "hdpicturesaved") == 1);
			report.setAudioSaved(getLong(cursor, "audiosaved") == 1);
			report.setFinished(getLong(cursor, "finished") == 1);
			reports.add(report);
		}
		cursor.close();
		if (reports.isEmpty())
			return null;
		return reports.toArray(new Report[reports.size()]);
	}

	private void deleteStoredReport(long id) {
		synchronized (REPORTS_LOCK) {
			getWritableDatabase().delete(TABLE_REPORTS, "id = ?", new String[] { String.valueOf(id) });
		}
	}

	/**
	 * Sends a stored report off the main thread: its data (and its new saved place), then its
	 * picture, HD picture and audio, each only when not sent yet. Progress is stored after every
	 * step; a failed step counts an error on the report and leaves the rest for a later retry.
	 * Once everything is sent the report leaves the table. Reports still being edited (not
	 * finished) are not sent.
	 */
	public void saveReport(final Report report) {
		if (!report.isFinished())
			return;
		final long rowId = report.getID() > 0 ? report.getID() : storeReport(report);
		synchronized (reportsInFlight) {
			if (!reportsInFlight.add(rowId))
				return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (sendReport(report))
						deleteStoredReport(rowId);
					else
						storeReport(report);
				} catch (Exception e) {
					Log.e("DatabaseHandler", "saveReport", e);
					report.setError(String.valueOf(e.getMessage()));
					storeReport(report);
				} finally {
					synchronized (reportsInFlight) {
						reportsInFlight.remove(rowId);
					}
				}
			}
		}).start();
	}

	/**
	 * Runs the upload steps in order; returns true when all of them are done.
	 */
	private boolean sendReport(Report report) {
		if (!report.isDataSaved()) {
			Map<String, String> params = reportParams(report, "saveReport");
			params.put("idparent", String.valueOf(report.getIdParent()));
			params.put("idgroup", String.valueOf(report.getIdGroup()));
			params.put("idtype", String.valueOf(report.getIdType()));
			params.put("type", text(report.getType()));
			params.put("color", text(report.getColor()));
			params.put("description", text(report.getDescription()));
			params.put("value", String.valueOf(report.getValue()));
			params.put("date", text(report.getDate()));
			params.put("time", text(report.getTime()));
			params.put("address", text(report.getAddress()));
			params.put("mylocation", text(report.getMyLocation()));
			params.put("gpslocation", geoText(report.getGpsLocation()));
			params.put("maplocation", geoText(report.getMapLocation()));
			params.put("public", report.isPublic() ? "TRUE" : "FALSE");
			params.put("hd", report.isHdPicture() ? "TRUE" : "FALSE");
			params.put("rotation", String.valueOf(report.getRotation()));
			params.put("groupsarray", text(report.getGroupsArrayText()));
			// A report already on the server (e.g. one made public or private) is updated in
			// place rather than created again.
			if (report.getIdReport() > 0)
				params.put("idreport", String.valueOf(report.getIdReport()));

			JSONObject json = postForm(params);
			if (json == null || json.optInt("success") != 1 || !json.has("idreport")) {
				report.setError(json == null ? "Error sending report data"
						: "Error sending report data: " + json.optString("message"));
				return false;
			}
			report.setIdReport(json.optLong("idreport"));
			report.setDataSaved(true);
			storeReport(report);
		}

		// A failed place save does not hold the report back; it is tried again on the next run
		// while the report is still pending.
		if (report.isSavePOI() && report.getMyLocation() != null
				&& report.getMyLocation().trim().length() > 0) {
			saveMyLocation(report);
		}

		if (!report.isPictureSaved() && report.getPicturePath() != null) {
			JSONObject json = sendFile(report, FileUtils.FILE_PICTURE, "picture");
			if (json == null)
				return false;
			if (json.has("filename") && !json.isNull("filename"))
				report.setRemotePictureFilename(json.optString("filename"));
			report.setPictureSaved(true);
			storeReport(report);
		}

		if (report.isHdPicture() && !report.isHDPictureSaved() && report.getPicturePath() != null) {
			if (sendFile(report, FileUtils.FILE_HDPICTURE, "HD picture") == null)
				return false;
			report.setHDPictureSaved(true);
			storeReport(report);
		}

		if (!report.isAudioSaved() && report.getAudioPath() != null) {
			if (sendFile(report, FileUtils.FILE_AUDIO, "audio") == null)
				return false;
			report.setAudioSaved(true);
			storeReport(report);
		}
		return true;
	}

	/**
	 * Uploads one file through FileUtils and reads the reply; null (with an error counted) when
	 * the upload failed or the backend refused it.
	 */
	private JSONObject sendFile(Report report, int typeOfFile, String what) {
		int errorsBefore = report.getErrorCount();
		List<String> lines = FileUtils.sendFileToServer(report, typeOfFile);
		JSONObject json = null;
		if (lines != null) {
			StringBuilder reply = new StringBuilder();
			for (String line : lines)
				reply.append(line);
			try {
				json = new JSONObject(reply.toString());
			} catch (JSONException e) {
				json = null;
			}
		}
		if (json == null || json.optInt("success") != 1) {
			// FileUtils already counts its own failures (I/O, size limit) on the report.
			if (report.getErrorCount() == errorsBefore)
				report.setError("Error uploading " + what
						+ (json != null ? ": " + json.optString("message") : ""));
			return null;
		}
		return json;
	}

	/**
	 * Saves the report's place as a new saved place, then refreshes the saved places.
	 */
	private void saveMyLocation(Report report) {
		Map<String, String> params = reportParams(report, "saveMyLocation");
		params.put("name", report.getMyLocation().trim());
		params.put("address", text(report.getAddress()));
		GeoPoint point = report.getMapLocation() != null ? report.getMapLocation()
				: report.getGpsLocation();
		params.put("location", geoText(point));
		JSONObject json = postForm(params);
		if (json != null && json.optInt("success") == 1) {
			report.setSavePOI(false);
			storeReport(report);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					getMyLocations();
				}
			});
		} else {
			Log.w("DatabaseHandler", "saveMyLocation failed: "
					+ (json == null ? "no reply" : json.optString("message")));
		}
	}

	/**
	 * Posts a form to the reports address from the calling (background) thread; null when the
	 * request fails or the reply is not JSON.
	 */
	private JSONObject postForm(Map<String, String> params) {
		HttpURLConnection connection = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (body.length() > 0)
					body.append('&');
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(text(entry.getValue()), "UTF-8"));
			}
			byte[] bytes = body.toString().getBytes("UTF-8");
			connection = (HttpURLConnection) new URL(api_reports_url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			connection.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = connection.getOutputStream();
			out.write(bytes);
			out.close();

			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
					: connection.getErrorStream();
			if (in == null)
				return null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			StringBuilder reply = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
				reply.append(line);
			reader.close();
			return new JSONObject(reply.toString());
		} catch (IOException e) {
			Log.e("DatabaseHandler", "postForm", e);
			return null;
		} catch (JSONException e) {
			Log.e("DatabaseHandler", "postForm", e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/*
	 * **************************************************************************************** Helpers
	 */

	private static Map<String, String> userParams(String action) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", action);
		params.put("uid", text(UserFunctions.uid));
		params.put("email", text(UserFunctions.email));
		return params;
	}

	/**
	 * The report keeps the user it was made by, so a later upload goes out in that user's name.
	 */
	private static Map<String, String> reportParams(Report report, String action) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", action);
		params.put("uid", text(report.getUid() != null ? report.getUid() : UserFunctions.uid));
		params.put("email", text(report.getEmail() != null ? report.getEmail() : UserFunctions.email));
		return params;
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}

	/**
	 * "lat lng" in decimal degrees, or "" for no point.
	 */
	private static String geoText(GeoPoint point) {
		if (point == null)
			return "";
		return String.format(Locale.US, "%.6f %.6f", point.getLatitudeE6() / 1e6,
				point.getLongitudeE6() / 1e6);
	}

	private static void putGeoPoint(ContentValues values, String latKey, String lngKey,
			GeoPoint point) {
		if (point == null) {
			values.putNull(latKey);
			values.putNull(lngKey);
		} else {
			values.put(latKey, point.getLatitudeE6());
			values.put(lngKey, point.getLongitudeE6());
		}
	}

	private static String nullable(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}

	private static String getString(Cursor cursor, String column) {
		int index = cursor.getColumnIndexOrThrow(column);
		return cursor.isNull(index) ? null : cursor.getString(index);
	}

	private static long getLong(Cursor cursor, String column) {
		int index = cursor.getColumnIndexOrThrow(column);
		return cursor.isNull(index) ? 0 : cursor.getLong(index);
	}
}
