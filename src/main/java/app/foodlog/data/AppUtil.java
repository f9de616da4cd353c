package app.foodlog.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.veltato.foodlog.R;

import java.io.File;

/** Utility methods. */
public class AppUtil {

    public static final String TAG = "Util";

    /** Next id returned by nextRequestId(). */
    public static int nextId = 1;

    //////////////////////////////////////////////////////////////////////
    //                         STATIC METHODS
    //////////////////////////////////////////////////////////////////////

    /** Returns the current application's version name. */
    public static String getVersionName(Context ctx) {
        // Stays empty if the package lookup fails.
        String version = "";
        try {
            version = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
        }
        return version;
    }

    /**
     * Drops everything from the first '-' onward. For example, "2.3.1-beta" becomes "2.3.1".
     */
    public static String getBaseVersion(Context context) {
        String version = getVersionName(context);
        int idx = version.indexOf('-');
        if (idx != -1) {
            version = version.substring(0, idx);
        }
        return version;
    }

    /** Tests if the external storage is available for read and write. */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /** Tests if the external storage is available for read. */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();

        return ((Environment.MEDIA_MOUNTED.equals(state)) ||
                (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)));
    }

    /** Generates a sequential request id, wrapping after 0xffffff. */
    public static synchronized int nextRequestId() {
        // Ids run from 1 to 0xffffff and 0 is never returned. After 0xffffff is handed out, the
        // next id is 1.
        int id = nextId;
        nextId++;
        if (nextId > 0xffffff) {
            nextId = 1;
        }
        return id;
    }

    /** Checks if the setting in preferences to hide the timezone is on.
     *
     * @return true if the hide timezone option is on in the preferences.
     */
    public static boolean isTimezoneHidden(Context context) {
        SharedPreferences sp;

        sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(context.getString(R.string.hide_tz_pref_key),
                false);
    }

    /** Hides the soft keyboard if the device has no hardware keys and the
     * keyboard is not hidden.
     * @param activity the activity with a focused child.
     */
    public static void hideKeyboard(Activity activity) {
        Configuration config;
        InputMethodManager imm;
        View v;

        config = activity.getResources().getConfiguration();
        // Acts only when the device has no hardware keys and its soft keyboard is currently shown.
        if ((config.keyboard != Configuration.KEYBOARD_NOKEYS)
                || (config.keyboardHidden != Configuration.KEYBOARDHIDDEN_NO)) {
            // no visible soft keyboard
            return;
        }
        v = activity.getCurrentFocus();
        // A focused view is needed for its window token.
        if (v == null) {
            return;
        }
        // hide it
        imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /** Shows the soft keyboard if the device has no hardware keys.
     * @param activity the activity with a focused child.
     */
    public static void showKeyboard(Activity activity) {
        Configuration config;
        InputMethodManager imm;
        View v;

        config = activity.getResources().getConfiguration();
        if (config.keyboard != Configuration.KEYBOARD_NOKEYS) {
            // hardware keys present
            return;
        }
        v = activity.getCurrentFocus();
        if (v == null) {
            return;
        }
        // show it
        imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, 0);
    }

    /** Opens the user manual in the user's preferred web browser.
     *
     * @param context any non null context will work.
     * @param anchor an anchor in the help page to go to or null to just
     * open the page.
     */
    public static void openManual(Context context, String anchor) {
        Intent intent = new Intent();
        String helpPath;

        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        helpPath = new StringBuilder("http://www.app-vendor.example/apps/FoodLog/v")
                .append(AppUtil.getBaseVersion(context)).append("/manual.html")
                .toString();
        // The anchor is appended only when it starts with '#', e.g. "#templates". Any other value
        // opens the plain page.
        if ((anchor != null) && (anchor.indexOf('#') == 0)) {
            helpPath = helpPath + anchor;
        }
        intent.setData(Uri.parse(helpPath));
        // Required when the context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Capitalizes the first letter of a string. Returns the string
     * with the first char uppercase. If the first char is already
     * uppercase or there are no letters, returns the same string.
     *
     * @param str the string to capitalize.
     * @return the capitalized string.
     */
    public static String capitalize(String str) {

        if (str == null) {
            return null;
        }
        if (str.length() == 0) {
            return str;
        }

        char first = str.charAt(0);

        if (Character.isLowerCase(first)) {
            return Character.toUpperCase(first) + str.substring(1);
        }

        return str;
    }

    /**
     * limits needs at least two slots: [0] receives the normal limit and [1] the high limit. The
     * preferences are stored as strings. A missing or non-numeric value yields 0.
     */
    public static void loadCalorieLimits(Context ctx, int[] limits) {
        SharedPreferences sp;
        String txtVal;

        sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        try {
            txtVal = sp.getString(
                    ctx.getString(R.string.normal_cal_pref_key), "0");
            limits[0] = Integer.parseInt(txtVal);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Invalid number for normal calories preference.");
            limits[0] = 0;
        }
        try {
            txtVal = sp.getString(ctx.getString(R.string.high_cal_pref_key), "0");
            limits[1] = Integer.parseInt(txtVal);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Invalid number for high calories preference.");
            limits[1] = 0;
        }
    }

    /**
     * Stops at the first failed delete, which leaves the remaining files in place. The directory
     * itself is deleted last, once it is empty. A path that does not exist, or a directory that
     * cannot be listed, has no children to visit, and its own delete gives the result.
     */
    public static boolean deleteRecursively(File f) {
        if (f.isFile()) {
            return f.delete();
        } else {
            File[] children = f.listFiles();
            for (File child : children == null ? new File[0] : children) {
                if (child.isDirectory()) {
                    if (!deleteRecursively(child)) {
                        return false;
                    }
                } else {
                    if (!child.delete()) {
                        return false;
                    }
                }
            }
        }

        return f.delete();
    }

    /** Maps a date color to the appropriate date text color. */
    public static int toDateTextColor(int dateColor) {
        switch (dateColor) {
            case R.color.green_date_color:
                return R.color.green_date_text_color;
            case R.color.yellow_date_color:
                return R.color.yellow_date_text_color;
            case R.color.red_date_color:
                return R.color.red_date_text_color;
        }

        // Any color other than the three date colors maps to black.
        return android.R.color.black;
    }
}
