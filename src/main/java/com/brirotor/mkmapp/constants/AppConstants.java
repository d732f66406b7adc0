/*
 * Gathers app-wide constants in one class with no methods or state. They cover status strings,
 * login URL markers, hex colour codes, font sizes, section and title labels, and string keys for
 * feature switches, user settings and stored flags. Each is a static final String or int set from
 * a literal, so Java compiles its value straight into the classes that use it. A changed value
 * therefore reaches those classes only once they are recompiled.
 */
package com.brirotor.mkmapp.constants;

public class AppConstants {
    /**
     * Each status string holds a four-digit code, then " - ", then a message, all in one String.
     * Getting the code alone means splitting at that separator.
     */
    public static final String kSUCCESS = "0000 - Success";
    public static final String kUNKNOWN_EMAIL = "1003 - Unable to retrieve user with this email address";
    public static final String kUSER_NOT_AUTHORISED = "1001 - User is not authorised";
    public static final String kNO_LDAP = "1004 - Unable contact Ldap administrator";

    /**
     * These two markers differ only by a slash before "?", which covers the path written with and
     * without a trailing slash.
     */
    public static final String kSHIBB_LOGIN_IDENTIFIER = "token?token=";
    public static final String kSHIBB_LOGIN_IDENTIFIER2 = "token/?token=";
    public static final String kSHIBB_FAILURE_IDENTIFIER = "failure?reason=ShibbolethAuthFailure";

    // Add new constants here for app-wide use
//    basic colours
    public  final static String CNT_ORANGE = "#ffc926";
    public  final static String CNT_GREY = "#848588";
    public  final static String CNT_BLUE = "#0088ff";
    //backgrounds
    public  final static String BG_GREY_DARK = "#323439";
    public  final static String BG_GREY_LIGHT = "#4d4f54";
    //text
    public  final static String TEXT_GREY_DARK = "#b2b3b5";
    public  final static String TEXT_GREY_LIGHT = "#d2d6da";

    /**
     * These are plain ints with no unit attached. The code that applies them decides the unit.
     */
    public final static int kFONT_SIZE_LRG = 24;
    public final static int kFONT_SIZE_REG = 17;

    /**
     * Each key has a twin made by appending "_v", for example "csBlog" and "csBlog_v". Rename both
     * members of a pair together.
     */
    public final static String CSBLOG = "csBlog";
    public final static String CSTUTOR = "csTutor";
    public final static String CSBLOGS = "csBlogs";
    public final static String CSTUTORS = "csTutors";
    public final static String CSDASHBOARDS = "csDashboards";
    public final static String CSDASHBOARD = "csDashboard";
    public final static String CSBLOG_V = "csBlog_v";
    public final static String CSBLOGS_V = "csBlogs_v";
    public final static String CSTUTOR_V = "csTutor_v";
    public final static String CSTUTORS_V = "csTutors_v";
    public final static String CSDASHBOARDS_V = "csDashboards_v";
    public final static String CSDASHBOARD_V = "csDashboard_v";

    /**
     * Drafts and Favourites match the titles their delegates return. The Archive section's
     * delegate titles itself "Archived", not "Archive".
     */
    public final static String DRAFTS = "Drafts";
    public final static String OUTBOX = "Outbox";
    public final static String FAVOURITES = "Favourites";
    public final static String ARCHIVE = "Archive";

    public final static String INBOX_TITLE = "";
    public final static String OUTBOX_TITLE = "READY TO SEND";
    public final static String SENTBOX_TITLE = "COMPLETED";
    public final static String FUNCTIONS_TITLE = "FUNCTIONS";

    public final static String EPADURL_TITLE = "ePAD";

    public final static String kPRODUCT_LOGIN_BG = "product_loginBackground";
    public final static String kPRODUCT_LOGIN_BTN = "product_loginButton";
    public final static String kPRODUCT_LOGIN_BTN_TXT = "product_loginButtonText";

    /**
     * ST_USES_AUTOSYNC and ST_USES_AUTO_SYNC are different keys ("UsesAutoSync" and
     * "UsesAutoSyncNew"). Using the wrong one reads a different switch.
     */
    public final static String ST_USES_LDAP = "UsesLDAP";
    public final static String ST_USES_SHIBB = "UsesShibb";
    public final static String ST_USES_AUTOSYNC = "UsesAutoSync";
    public final static String ST_USES_AUTO_SYNC = "UsesAutoSyncNew";
    public final static String ST_USES_ONBOARDING = "UsesOnBoarding";
    public final static String ST_USES_FORGOTTEN_PASSWORD = "UsesForgottenPassword";
    public final static String ST_USES_DROPBOX = "UsesDropbox";
    public final static String ST_USES_ABOUT = "UsesAboutPage";

    public static final String kKey_welcomePlayed = "welcomePlayed";

    /**
     * Setting keys are lower-camel-case names, apart from the "Uses..." feature-switch keys above.
     */
    public static final String kSETTING_SYNC_ON_LAUNCH = "syncOnLaunch";
    public static final String kSETTING_REMEMBER_ME = "rememberMe";
    public static final String kSETTING_AUTO_SYNC = "autoSync";
    public static final String kSETTING_AUTO_SYNC_UP = "autoSyncUp";
    public static final String kSETTING_AUTO_SYNC_DOWN = "autoSyncDown";
    public static final String kSETTING_LIKERT_RADIOS = "likertRadios";
    public static final String kSETTING_ENABLE_PULL_DOWN_TO_SYNC = "enablePullDownToSync";
    public static final String kSETTING_ONLY_SYNC_OVER_WIFI = "onlySyncOverWifi";
    public static final String kSETTING_SYNC_BEFORE_SIGN_OUT = "syncBeforeSignOut";

    public static final String kKey_hasHadContent= "hasHadContent";

    /**
     * These keys name the stored Shibboleth token, its data and whether the last login used it.
     */
    public static final String kKey_shibbToken = "shibbToken";
    public static final String kKey_shibbData = "shibbData";
    public static final String kKey_lastLoginWasShibb = "lastLoginWasShibb";


    public static final String kSELECT_INITIAL = "selectInitial";

    public static final String IS_CHILD = "isChild";

    public final static String ALARM_OUTBOX_NOTIF = "alarmOutboxNotification";
}
