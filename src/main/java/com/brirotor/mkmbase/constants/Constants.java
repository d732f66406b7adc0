/*
 * Holds the shared string values that other code uses as preference keys, setting and config
 * names, date-time patterns, notification names, colour and file-type values. Every field is a
 * public static final String initialised with a literal, so each is a compile-time constant that
 * Java copies into the classes using it; changing a value means recompiling those classes too. The
 * class is abstract, so it cannot be created directly, and it has no methods or state.
 */
package com.brirotor.mkmbase.constants;

/*
 * Constants used throughout the app
 */
public abstract class Constants {

	//keys for service details
	public static final String kKey_serviceRoot = "key_serviceRoot";
	/**
	 * Lookups match on the quoted string, not the field name, so a field can be renamed freely,
	 * but editing a value stops it matching anything already stored under the old string.
	 */
	public static final String kKey_serviceLocation = "key_serviceLocation";
	
	//keys for app settings stored in preferences
	public static final String kKey_username = "key_username";
	public static final String kKey_password = "key_password";
	public static final String kKey_phoneID = "key_phoneID";
	public static final String kKey_chainID = "key_chainID";
	public static final String kKey_loggedIn = "key_loggedIn";
	public static final String kKey_lastUserID = "key_lastUserID";
	public static final String kKey_location = "key_location";
	public static final String kKey_clearData = "key_clearData";
	public static final String kKey_dropboxToken = "key_dropboxToken";
	
	//setting keys
	public static final String kSETTING_ONLY_SYNC_OVER_WIFI = "onlySyncOverWifi";
	public static final String kSETTING_AUTO_SYNC_DOWN = "autoSyncDown";
	public static final String kSETTING_AUTO_SYNC_UP = "autoSyncUp";
	
	//config types
	public static final String kCONFIG_TYPE_PROFILE = "Profile";
	public static final String kCONFIG_TYPE_COLOUR = "Colour";
	
	//profiles
	public static final String kSYNC_DAYS = "syncDays";
	public static final String kDASHBOARD_IDS = "Dashboard_ids";
	
	//colours
	public static final String kCOLOR_BRANDING = "BrandingColour";
	public static final String kCOLOR_BRANDING_DARK = "BrandingColourDark";
	public static final String kCOLOR_BRANDING_LIGHT = "BrandingColourLight";
	public static final String kCOLOR_TEXT_LIGHT = "TextColourLight";
	public static final String kCOLOR_TEXT_DARK = "TextColourDark";
	public static final String kCOLOR_TEXT_WHITE = "TextColourWhite";
	public static final String kCOLOR_BACKGROUND = "BackgroundColour";
	public static final String kCOLOR_BACKGROUND_DARK = "BackgroundColourDark";
	public static final String kCOLOR_CELL_LIGHT = "CellLight";
	
	//branding images
	public static final String kIMAGE_BRANDING = "BrandingImage";
	public static final String kIMAGE_AVATAR = "Avatar";
	
	//config menu items
	public static final String kEPADMenu = "Open ePAD";

	//date formats
	public static final String kDATE_STR = "yyyy/MM/dd";
	public static final String kDATE_STR_2 = "dd/MM/yyyy";
	/**
	 * MMMM prints the full month name, so the output depends on the formatter's locale.
	 */
	public static final String kDATE_STR_3 = "dd MMMM yyyy, HH:mm";
	public static final String kDATE_STR_4 = "dd MMMM yyyy";
	public static final String kDATE_STR_5 = "dd/MM/yyyy HH:mm:ss";
	public static final String kDATE_TIME_STR = "yyyy-MM-dd HH:mm:ss";
	/**
	 * The quoted 'T' is a literal letter between date and time, not a pattern field.
	 */
	public static final String kDATE_TIME_STR_MKM = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String kTIME_STR = "HH:mm";
	/**
	 * Gives twelve digits with a two-digit year, so text order matches time order only within one
	 * century.
	 */
	public static final String kTIMESTAMP = "yyMMddHHmmss";
	
	//mail tag elements
	public static final String kMAILBOX_JOINT = "JointAssessment";
	public static final String kMAILBOX_DISCIPLINE = "DisciplineAssessment";
	public static final String kMAILBOX_INDIVIDUAL = "IndividualAssessment";
	public static final String kMAILBOX_REVIEW = "ReviewAssessment";
	public static final String kMAILBOX_BLIND_REVIEW = "BlindAssessment";
	
	public static final String PROVIDER = "provider";
	
	/**
	 * Six-digit hex colours in the #RRGGBB form.
	 */
	public static final String BLACK = "#000000";
	public static final String WHITE = "#FFFFFF";

	//item types
	public static final String MP3 = "mp3";
	public static final String MP4 = "mp4";
	public static final String JPG = "jpg";
	public static final String PNG = "png";

	/**
	 * These are the words YES and NO, not booleans, so comparisons must use the strings.
	 */
	public static final String Y = "YES";
	public static final String N = "NO";
	
	public static final String DATA = "data";
	
	//notifications
	public static final String NTF_ARCHIVE_UPDATE = "ntf_archiveUpdate";
	public static final String NTF_ITEM_UPDATE_COMPLETE = "ntf_itemUpdateComplete";
	public static final String NTF_SUMMARY_UPDATE_COMPLETE = "ntf_summaryUpdateComplete";
	public static final String NTF_TERMINOLOGY_UPDATE = "ntf_terminologyUpdate";
	public static final String NTF_DRAFT_UPDATE = "ntf_draftUpdate";
	public static final String NTF_BRANDING_UPDATE = "ntf_brandingUpdate";
	/**
	 * The stored value says setting in the singular even though the field name says settings.
	 */
	public static final String NTF_SETTINGS_CHANGED = "ntf_settingChanged";
	public static final String NTF_FAVOURITE_UPDATE = "ntf_favouriteUpdate";
	
	public static final String NTF_USER_AVATAR_UPDATE = "ntf_userAvatarUpdate";
	
	public static final String NTF_CHILD_VO_CHANGED = "ntf_childVOChanged";
	
	//DROPBOX
	public static final String kDropboxAuthenticated = "dropboxAuthenticated";
	public static final String kIsDropboxAuthenticated = "isDropboxAuthenticated";

	//Welcome screen
	public static final String kWELCOME_SYNC = "sync_on_welcome";
	
	public static final String ITEM_UPDATE = "com.brirotor.item_update";
	
	//constants used for getting userlist to assign
	public static final String CSFOR_REVIEW = "csForReview";
	
	public static final String kEPADURL = "epadUrl";
	public static final String kCATEGORY = "category";
	
	/**
	 * The quoted 'Z' is printed as a literal letter and is not parsed as a zone, so the formatter
	 * must be set to UTC itself for the text to be accurate.
	 */
	public static final String kDATE_TIME_STR_MKM_API = "yyyy-MM-dd'T'HH:mm:ss'Z'";
}
