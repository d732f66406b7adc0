package com.brirotor.mkmbase.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Patterns;

import androidx.appcompat.app.AlertDialog;

import com.brirotor.mkmbase.MKMAndroidApplication;
import com.brirotor.mkmbase.R;
import com.brirotor.mkmbase.constants.Constants;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by all modules: JSON access, per-user preferences, the keychain, app
 * config values, dates, HTML, screen, files and images, and calls by method name.
 */
public class Utils {

    private static final String USER_PREFERENCES = "userPreferences";
    private static final String KEYCHAIN = "keychain";

    //region JSON

    /** The value as text, or "" when the key is absent or null. */
    public static String stringForKey(String key, JSONObject json) {
        Object value = objectForKey(key, json);
        return value == null ? "" : value.toString();
    }

    public static String htmlForKey(String key, JSONObject json) {
        return stringForKey(key, json);
    }

    public static boolean booleanForKey(String key, JSONObject json) {
        return json != null && json.optBoolean(key, false);
    }

    public static int intForKey(String key, JSONObject json) {
        return json == null ? 0 : json.optInt(key, 0);
    }

    public static double numberForKey(String key, JSONObject json) {
        return json == null ? 0 : json.optDouble(key, 0);
    }

    /** null when the key is absent or holds no array. */
    public static JSONArray arrayForKey(String key, JSONObject json) {
        return json == null ? null : json.optJSONArray(key);
    }

    /** null when the key is absent or holds no object. */
    public static JSONObject dictForKey(String key, JSONObject json) {
        return json == null ? null : json.optJSONObject(key);
    }

    /** null when the key is absent or JSON null. */
    public static Object objectForKey(String key, JSONObject json) {
        if (json == null || key == null || json.isNull(key)) {
            return null;
        }
        return json.opt(key);
    }

    //endregion

    //region user preferences and keychain

    private static SharedPreferences preferences(String name) {
        return MKMAndroidApplication.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The stored value, or the key itself when nothing is stored for this user. */
    public static String retrieveUserPreference(String key, String userID) {
        return preferences(USER_PREFERENCES).getString(userID + "|" + key, key);
    }

    /** A null value removes the preference. */
    public static void saveUserPreference(String key, String value, String userID) {
        SharedPreferences.Editor editor = preferences(USER_PREFERENCES).edit();
        if (value == null) {
            editor.remove(userID + "|" + key);
        } else {
            editor.putString(userID + "|" + key, value);
        }
        editor.apply();
    }

    /** An empty list when nothing is stored. */
    public static List<String> retrieveUserPreferenceArray(String key, String userID) {
        List<String> list = new ArrayList<>();
        String stored = preferences(USER_PREFERENCES).getString(userID + "|" + key, null);
        if (stored != null) {
            try {
                JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static void saveUserPreferenceArray(String key, List<String> values, String userID) {
        saveUserPreference(key, values == null ? null : new JSONArray(values).toString(), userID);
    }

    /** null when nothing is stored. */
    public static String retrieveFromKeychain(String key) {
        return preferences(KEYCHAIN).getString(key, null);
    }

    public static void saveToKeychain(String key, String value) {
        SharedPreferences.Editor editor = preferences(KEYCHAIN).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }

    public static void clearKeychain() {
        preferences(KEYCHAIN).edit().clear().apply();
    }

    //endregion

    //region app config (string resources of res/values/config.xml, looked up by name)

    /** null when the app has no config value of that name. */
    public static String getConfigString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    public static boolean hasConfigString(Context context, String name) {
        String value = getConfigString(context, name);
        return value != null && value.length() > 0;
    }

    /** True for a config value of "YES" or "true". */
    public static boolean getConfigStringValue(Context context, String name) {
        String value = getConfigString(context, name);
        return Constants.Y.equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
    }

    //endregion

    //region dates

    public static SimpleDateFormat formatterWithFormat(String format) {
        return new SimpleDateFormat(format, Locale.getDefault());
    }

    private static SimpleDateFormat utcFormatter(String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter;
    }

    /** Dates as the web service sends and receives them, in UTC. */
    public static SimpleDateFormat apiFormatter() {
        return utcFormatter(Constants.kDATE_TIME_STR_MKM_API);
    }

    /** Dates put into request URLs, in UTC. */
    public static SimpleDateFormat apiServiceCallFormatter() {
        return utcFormatter(Constants.kDATE_TIME_STR_MKM);
    }

    public static SimpleDateFormat dateFormatter() {
        return formatterWithFormat(Constants.kDATE_STR);
    }

    public static SimpleDateFormat dateTimeFormatter() {
        return new SimpleDateFormat(Constants.kDATE_TIME_STR, Locale.US);
    }

    public static SimpleDateFormat timestampFormatter() {
        return new SimpleDateFormat(Constants.kTIMESTAMP, Locale.US);
    }

    //endregion

    //region text

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }

    public static String htmlToText(String html) {
        return fromHtml(html).toString().trim();
    }

    /** Plain text of an html string; its line breaks stay line breaks. */
    public static String flattenHtml(String html) {
        return html == null ? "" : fromHtml(html.replace("\n", "<br>")).toString().trim();
    }

    /** Turns each br tag into a newline. */
    public static String replaceHtmlLineBreaks(String html) {
        return html == null ? "" : html.replaceAll("(?i)<br\\s*/?>", "\n");
    }

    public static boolean validateEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Lower-case hex of the SHA-256 of the UTF-8 text. */
    public static String sha256Hash(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    //endregion

    //region screen

    public static void showMessage(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.OK), null)
                .show();
    }

    /** Dialog text colour: white on dark branding, black otherwise. */
    public static int textColor() {
        return Delegate.inst().getModel().darkBranding ? Color.WHITE : Color.BLACK;
    }

    public static int convertDpToPixel(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static DisplayMetrics displayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    private static boolean isScreenSize(Activity activity, int size) {
        return (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == size;
    }

    public static boolean isSmallScreen(Activity activity) {
        return isScreenSize(activity, Configuration.SCREENLAYOUT_SIZE_SMALL);
    }

    public static boolean isNormalScreen(Activity activity) {
        return isScreenSize(activity, Configuration.SCREENLAYOUT_SIZE_NORMAL);
    }

    public static boolean isLargeScreen(Activity activity) {
        return isScreenSize(activity, Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    public static boolean isXLargeScreen(Activity activity) {
        return isScreenSize(activity, Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    //endregion

    //region files and images

    /** The current user's private folder, ending in "/". */
    public static String userDirectoryPath(Context context) {
        File dir = new File(context.getFilesDir(), Delegate.inst().getModel().getUser().getUserID());
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    /** The shared folder for the app's media, where attachments are previewed from. */
    private static File publicDirectory(Context context) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name));
    }

    public static boolean storeImage(Context context, Bitmap image, String name) {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
            return image.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static Bitmap getImage(Context context, String name) {
        return getImage(context, name, 1);
    }

    /** Decodes the named image at 1/sampleDiv of its size; null when no such file. */
    public static Bitmap getImage(Context context, String name, int sampleDiv) {
        File[] candidates = {new File(context.getFilesDir(), name), new File(publicDirectory(context), name)};
        for (File file : candidates) {
            if (file.isFile()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = Math.max(1, sampleDiv);
                return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            }
        }
        return null;
    }

    /**
     * Writes filename.ext, into the user's private folder or the app's shared media folder.
     */
    public static boolean storeFileData(Context context, byte[] data, String filename, String ext, boolean isPrivate) {
        File dir = isPrivate ? new File(userDirectoryPath(context)) : publicDirectory(context);
        dir.mkdirs();
        String name = (ext == null || ext.length() == 0) ? filename : filename + "." + ext;
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Loads the avatar AsyncTaskGetAvatar saved for the user, if any. */
    public static void retrieveAvatarForUser(Context context, User user) {
        File file = new File(new ContextWrapper(context).getDir(user.getUserID(), Context.MODE_PRIVATE), "avatar.jpg");
        if (file.isFile()) {
            user.setAvatar(BitmapFactory.decodeFile(file.getAbsolutePath()));
        }
    }

    //endregion

    //region calls by method name

    /**
     * The method of that name taking argCount parameters, searched up the class hierarchy; among
     * same-arity overloads, the first whose parameter accepts arg.
     */
    private static Method findMethod(Object target, String name, int argCount, Object arg) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == argCount
                        && (argCount == 0 || arg == null || accepts(m.getParameterTypes()[0], arg))) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }

    private static boolean accepts(Class<?> type, Object arg) {
        if (type.isPrimitive()) {
            return arg instanceof Number || arg instanceof Boolean || arg instanceof Character;
        }
        return type.isInstance(arg);
    }

    public static boolean respondsToSelector(Object target, String selector) {
        if (target == null || selector == null) {
            return false;
        }
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(selector)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Object call(Object target, String selector) throws Exception {
        return invoke(target, selector, 0, null);
    }

    public static Object call(Object target, String selector, Object arg) throws Exception {
        return invoke(target, selector, 1, arg);
    }

    private static Object invoke(Object target, String selector, int argCount, Object arg) throws Exception {
        Method m = findMethod(target, selector, argCount, arg);
        if (m == null) {
            throw new NoSuchMethodException(target.getClass().getName() + "." + selector);
        }
        try {
            return argCount == 0 ? m.invoke(target) : m.invoke(target, arg);
        } catch (InvocationTargetException e) {
            // The called method's own exception reaches the caller.
            Throwable cause = e.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw e;
        }
    }

    //endregion
}
