/*
 * Integer resource ids for the launcher icon, app name and two themes, grouped by resource type in
 * nested classes.
 */
package runtime.utils;

public final class AppResources {
  public static final class DrawableRes {
    public static final int ic_launcher = 0x7f070070;
  }

  public static final class StringRes {
    public static final int app_name = 0x7f0f0025;
  }

  public static final class StyleRes {
    public static final int AppBaseTheme = 0x7f100005;
    public static final int AppTheme = 0x7f100006;
  }
}
