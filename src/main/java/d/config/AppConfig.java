/*
 * Build constants: package name, build type, flavour, version code and name, and a debug flag.
 */
package d.config;

public final class AppConfig {

    public static final String PACKAGE_NAME = "com.caldroid";

    @Deprecated
    public static final String LEGACY_PACKAGE_NAME = "com.caldroid";

    public static final String BUILD_TYPE = "debug";

    public static final String FLAVOR = "";

    public static final int VERSION_CODE = 168;

    public static final String VERSION_NAME = "ys20200131";

    /**
     * parseBoolean makes this a value set at run time rather than a compile-time constant.
     */
    public static final boolean DEBUG_ENABLED = Boolean.parseBoolean("true");

}
