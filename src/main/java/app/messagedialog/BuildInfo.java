/*
 * Compile-time constants describing this library's release build: package name, build type, empty
 * flavor and version.
 */
package app.messagedialog;

public final class BuildInfo {
  /**
   * Because this is a constant false, code guarded by DEBUG is compiled out.
   */
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.example.util.app.messagedialog";
  @Deprecated
  public static final String APPLICATION_ID = "com.example.util.app.messagedialog";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.2";
}
