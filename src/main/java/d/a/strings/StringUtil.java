/*
 * Static helpers that join strings, numbers and objects by plain concatenation, either into a new
 * String or by appending to a StringBuilder the caller passes in.
 */
package d.a.strings;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

/**
 * String concatenation helpers.
 */
public class StringUtil {
    public static String concat3(String str1, String str2, String str3) {
        return str1 + str2 + str3;
    }

    public static String concatWithInt(String str1, int str2) {
        return str1 + str2;
    }

    public static String concat(String str1, String str2) {
        return str1 + str2;
    }

    /**
     * The fragment is turned into text with its toString, and a null argument appears as the text
     * null.
     */
    public static String concatWithFragment(String str1, Fragment str2, String str3) {
        return str1 + str2 + str3;
    }

    /**
     * Appends to the caller's builder, so any text already in it comes first, and the builder
     * keeps the added text after the call.
     */
    public static String appendTwoStrings(StringBuilder b, String s1, String s2) {
        b.append(s1).append(s2);
        return b.toString();
    }

    public static String appendIntAndString(StringBuilder b, int value, String suffix) {
        b.append(value).append(suffix);
        return b.toString();
    }

    /**
     * A leading space separates this text from what the builder already holds. Each object is
     * shown through its toString.
     */
    public static String appendViewKey(RecyclerView view, StringBuilder builder) {
        builder.append(" " + view + ", adapter:" + view.getAdapter() + ", layout:" + view.getLayoutManager() + ", context:" + view.getContext());
        return builder.toString();
    }

    public static StringBuilder newBuilder(String str) {
        return new StringBuilder().append(str);
    }

    public static StringBuilder concatToBuilder(String str, String str2) {
        return new StringBuilder().append(str).append(str2);
    }

    public static void logFragment(String tag, Fragment fragment) {
        String msg = tag + fragment;
    }
}
