/*
 * Compile-time constants describing the runtime utilities library's release build, with the same
 * fields as the message dialog library's build constants.
 */
package runtime.utils;

public final class RuntimeBuildInfo {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.example.util.runtimeutils";
  @Deprecated
  public static final String APPLICATION_ID = "com.example.util.runtimeutils";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.1";
}
