/*
 * Compile-time constants for the widget library's release build; they differ from the other build
 * constant classes only in package names and version values.
 */
package widget;

public final class WidgetBuildInfo {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.example.util.widget";
  @Deprecated
  public static final String APPLICATION_ID = "com.example.util.widget";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.2";
}
