/*
 * Process-wide static user settings: uid and email start null, the report type starts at 4, the
 * three permission flags start false, and one AccountFeatures instance from the classes package is
 * shared.
 */
package ar.com.lorvedex.cdirecto.libs;

public abstract class UserFunctions {

    public static String uid = null;
    public static int last_report_type = 4;
    public static String email = null;
    public static boolean allow_push_notifications = false;
    public static boolean allow_mobile_uploads = false;
    public static boolean allow_mobile_hduploads = false;
    public static ar.com.lorvedex.cdirecto.classes.AccountFeatures accountFeatures = new ar.com.lorvedex.cdirecto.classes.AccountFeatures();

}
