/*
 * Numeric ids for showcase tips, 1 through 21, each one distinct. The fields are static but not
 * final, so any code can reassign them, and they cannot serve as switch case labels.
 */
package ar.com.lorvedex.cdirecto.libs;

public abstract class ShowcaseTipsListener {
    public static int WELCOME_LOGO = 1;
    public static int MY_GROUPS = 2;
    public static int MY_PROFILE = 3;
    public static int OTF_CAMERA = 4;
    public static int OTF_RECORD = 5;
    public static int ADD_REPORT = 6;
    public static int MY_REPORTS = 7;
    public static int ADD_REPORT_WIZARD = 8;
    public static int ADD_REPORT_FROM_LIST = 9;
    public static int CREATE_GROUP = 10;
    public static int INVITE_MEMBER = 11;
    public static int INVITATION_RECEIVED = 12;
    public static int LOGIN_DEMO = 13;
    public static int MANAGE_GROUP_FROM_LIST = 14;
    public static int SHOW_MAP = 15;
    public static int SAVE_POI = 16;
    public static int POI_LIST = 17;
    public static int SAVE_HD = 18;
    public static int ROTATE_PICTURE = 19;
	/**
	 * Values run consecutively with no gaps, so the next free id is 22.
	 */
	public static int MOREPAGES_RIGHT = 20;
	public static int LOCATION_NAME = 21;

}
