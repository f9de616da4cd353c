package app.foodlog.data;

/**
 * collection of statics so that we can store the current settings for the build.
 */
public final class AppInfo
{
    /**
     * These static final constants are inlined into callers at compile time, so changing one means
     * rebuilding its users.
     */
    public static final String PACKAGE = "com.example.foodlog";
            
    public static final String BUILD_TYPE = "release";
    public static final String AD_SUPPORT_MODE = "adsupported";
    public static final int VERSION_CODE = 1120;
    public static final String VERSION_NAME = "1.11.2";

    public static final boolean DEBUG = false;
}
