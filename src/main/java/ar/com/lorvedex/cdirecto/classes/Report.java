package ar.com.lorvedex.cdirecto.classes;

import com.google.android.maps.GeoPoint;

import org.json.JSONObject;

/**
 * One report, either being made on this device (kept in the local database until it is sent) or
 * read from the server's report objects. Colours are held as "#RRGGBB" text; locations as GeoPoint
 * in microdegrees; the groups as the text the server and the group dialog use, e.g. "{-1}" or
 * "7,3".
 */
public class Report {

    /**
     * Type names by type id, in the order of page 3's buttons; a predefined type's name is the
     * caption of its button.
     */
    public static final String[] report_types = {"Control", "Denuncia", "Obras", "Salud",
            "Red Social", "Encuesta", "Inventario", "Personalizado", "CDARC2016"};

    // Local row id in the database (-1 until stored) and the server's id (-1 until sent).
    private long ID = -1;
    private long idReport = -1;
    private long idParent = -1;
    private long idGroup = -1;
    private int idType = 4;
    private String type = "";
    private String color = null;
    private String description = "";
    private double value = 0;
    private String date = "";
    private String time = "";

    // Local file paths for a report being made; relative server paths for a remote one.
    private String picturePath = null;
    private String hdPicturePath = null;
    private String audioPath = null;
    private String remotePictureFilename = null;
    private String thumbnailBase64 = null;
    private int rotation = 0;

    private GeoPoint gpsLocation = null;
    private GeoPoint mapLocation = null;
    private String address = null;
    private String myLocation = null;
    private boolean savePOI = false;
    private boolean saveGPSLocation = false;
    private boolean isPublic = false;
    private boolean hdPicture = false;
    private String groupsArray = "{-1}";

    private boolean owner = true;
    private boolean canPublish = false;
    private int subReports = 0;
    private double subReportsValue = 0;
    private int transfers = 0;
    private boolean remote = false;
    private String creatorNameEmail = "";
    private String ownerNameEmail = "";

    private boolean dataSaved = false;
    private boolean pictureSaved = false;
    private boolean hdPictureSaved = false;
    private boolean audioSaved = false;
    private boolean finished = false;
    private String uid = null;
    private String email = null;
    private String error = null;
    private int errorCount = 0;

    public Report() {
    }

    /**
     * Fills the report from one element of getReports' results. Missing or null values become the
     * text "null", as the list adapter expects.
     */
    public void populateListReportDataFromJSON(JSONObject json) {
        populateFromJSON(json, false);
    }

    /**
     * Fills the report from getReport's result. Null paths, address and place name stay null, as
     * the report screen tests them against null.
     */
    public void populateSingleReportDataFromJSON(JSONObject json) {
        populateFromJSON(json, true);
    }

    private void populateFromJSON(JSONObject json, boolean nullAsNull) {
        idReport = json.optLong("idreport", idReport);
        idParent = json.optLong("idparent", -1);
        idGroup = json.optLong("idgroup", -1);
        idType = json.optInt("idtype", idType);
        type = text(json, "type", false);
        color = text(json, "color", true);
        description = json.isNull("description") ? "" : json.optString("description");
        value = json.optDouble("value", 0);
        date = text(json, "date", false);
        time = text(json, "time", false);
        address = text(json, "address", nullAsNull);
        myLocation = text(json, "mylocation", nullAsNull);
        gpsLocation = toGeoPoint(text(json, "gpslocation", true));
        mapLocation = toGeoPoint(text(json, "maplocation", true));
        picturePath = text(json, "picture", nullAsNull);
        thumbnailBase64 = text(json, "thumbnail", false);
        hdPicturePath = text(json, "hdpicture", nullAsNull);
        hdPicture = !json.isNull("hdpicture");
        audioPath = text(json, "audio", nullAsNull);
        isPublic = flag(json, "public");
        owner = flag(json, "owner");
        canPublish = flag(json, "canpublish");
        subReports = json.optInt("subreports", 0);
        subReportsValue = json.optDouble("subreportsvalue", 0);
        transfers = json.optInt("transfers", 0);
        creatorNameEmail = text(json, "creator", false);
        ownerNameEmail = text(json, "ownername", false);
        groupsArray = text(json, "groupsarray", false);
        rotation = 0;
        remote = true;
    }

    /**
     * A missing or null value gives null when nullAsNull, else the text "null".
     */
    private static String text(JSONObject json, String key, boolean nullAsNull) {
        if (json.isNull(key))
            return nullAsNull ? null : "null";
        return json.optString(key);
    }

    /**
     * Server booleans are "t"/"f".
     */
    private static boolean flag(JSONObject json, String key) {
        String v = json.optString(key, "f");
        return v.equals("t") || v.equalsIgnoreCase("true");
    }

    /**
     * Reads "lat lng" in decimal degrees; anything else gives null.
     */
    private static GeoPoint toGeoPoint(String location) {
        if (location != null) {
            String[] geo = location.trim().split("\\s+");
            if (geo.length == 2) {
                try {
                    return new GeoPoint((int) (Double.parseDouble(geo[0]) * 1e6),
                            (int) (Double.parseDouble(geo[1]) * 1e6));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    public long getID() {
        return ID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public long getIdReport() {
        return idReport;
    }

    public void setIdReport(long idReport) {
        this.idReport = idReport;
    }

    public long getIdParent() {
        return idParent;
    }

    public void setIdParent(long idParent) {
        this.idParent = idParent;
    }

    public long getIdGroup() {
        return idGroup;
    }

    public void setIdGroup(long idGroup) {
        this.idGroup = idGroup;
    }

    public int getIdType() {
        return idType;
    }

    public void setIdType(int idType) {
        this.idType = idType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * "#RRGGBB", or null while no colour is set.
     */
    public String getColor() {
        return color;
    }

    /**
     * Takes a colour int (alpha ignored).
     */
    public void setColor(int color) {
        this.color = String.format("#%06X", color & 0xFFFFFF);
    }

    /**
     * Takes the text form "#RRGGBB".
     */
    public void setColor(String color) {
        this.color = color;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Date and time joined by a space.
     */
    public String getEvent_datetime() {
        return date + " " + time;
    }

    public String getPicturePath() {
        return picturePath;
    }

    public void setPicturePath(String picturePath) {
        this.picturePath = picturePath;
    }

    /**
     * Server path of the HD picture of a remote report, or null.
     */
    public String getHDPicturePath() {
        return hdPicturePath;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    /**
     * The name the server gave the uploaded picture; the HD upload refers to it.
     */
    public String getRemotePictureFilename() {
        return remotePictureFilename;
    }

    public void setRemotePictureFilename(String remotePictureFilename) {
        this.remotePictureFilename = remotePictureFilename;
    }

    /**
     * Base64 JPEG from the server, or the text "null".
     */
    public String getThumbnailBase64() {
        return thumbnailBase64;
    }

    /**
     * Degrees: 0, 90, 180 or 270.
     */
    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void rotatePicture() {
        rotation = (rotation + 90) % 360;
    }

    public GeoPoint getGpsLocation() {
        return gpsLocation;
    }

    public void setGpsLocation(GeoPoint gpsLocation) {
        this.gpsLocation = gpsLocation;
    }

    public void unsetGpsLocation() {
        gpsLocation = null;
    }

    public GeoPoint getMapLocation() {
        return mapLocation;
    }

    public void setMapLocation(int latitudeE6, int longitudeE6) {
        mapLocation = new GeoPoint(latitudeE6, longitudeE6);
    }

    public void unsetMapLocation() {
        mapLocation = null;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Name of the saved place the report is at.
     */
    public String getMyLocation() {
        return myLocation;
    }

    public void setMyLocation(String myLocation) {
        this.myLocation = myLocation;
    }

    /**
     * Whether the name, address and point are to be kept as a new saved place.
     */
    public boolean isSavePOI() {
        return savePOI;
    }

    public void setSavePOI(boolean savePOI) {
        this.savePOI = savePOI;
    }

    public boolean isSaveGPSLocation() {
        return saveGPSLocation;
    }

    public void setSaveGPSLocation(boolean saveGPSLocation) {
        this.saveGPSLocation = saveGPSLocation;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public boolean isHdPicture() {
        return hdPicture;
    }

    public void setHdPicture(boolean hdPicture) {
        this.hdPicture = hdPicture;
    }

    /**
     * The groups as held, e.g. "{-1}", "{7,3}" or "7,3".
     */
    public String getGroupsArrayText() {
        return groupsArray;
    }

    /**
     * The group ids as text, braces stripped; empty when there are none.
     */
    public String[] getGroupsArray() {
        if (groupsArray == null)
            return new String[0];
        String ids = groupsArray.replace("{", "").replace("}", "").trim();
        if (ids.length() == 0)
            return new String[0];
        String[] result = ids.split(",");
        for (int i = 0; i < result.length; i++)
            result[i] = result[i].trim();
        return result;
    }

    public void setGroupsArray(String groupsArray) {
        this.groupsArray = groupsArray;
    }

    public boolean isOwner() {
        return owner;
    }

    public boolean canPublish() {
        return canPublish;
    }

    public boolean hasSubReports() {
        return subReports > 0;
    }

    public int getSubReports() {
        return subReports;
    }

    public double getSubReportsValue() {
        return subReportsValue;
    }

    public boolean hasTransfers() {
        return transfers > 0;
    }

    /**
     * True once filled from the server.
     */
    public boolean isRemote() {
        return remote;
    }

    /**
     * "name#email".
     */
    public String getCreatorNameEmail() {
        return creatorNameEmail;
    }

    /**
     * "name#email".
     */
    public String getOwnerNameEmail() {
        return ownerNameEmail;
    }

    public boolean isDataSaved() {
        return dataSaved;
    }

    public void setDataSaved(boolean dataSaved) {
        this.dataSaved = dataSaved;
    }

    public boolean isPictureSaved() {
        return pictureSaved;
    }

    public void setPictureSaved(boolean pictureSaved) {
        this.pictureSaved = pictureSaved;
    }

    public boolean isHDPictureSaved() {
        return hdPictureSaved;
    }

    public void setHDPictureSaved(boolean hdPictureSaved) {
        this.hdPictureSaved = hdPictureSaved;
    }

    public boolean isAudioSaved() {
        return audioSaved;
    }

    public void setAudioSaved(boolean audioSaved) {
        this.audioSaved = audioSaved;
    }

    /**
     * True once editing is done and the report may be sent.
     */
    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getError() {
        return error;
    }

    /**
     * A non-null message counts one more error; null only clears the message.
     */
    public void setError(String error) {
        this.error = error;
        if (error != null)
            errorCount++;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }
}
