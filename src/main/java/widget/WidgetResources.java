/*
 * Integer resource ids used by the widget code, grouped by resource type; the styleable group
 * links the shade attribute to the ClearableEditText attribute array.
 */
package widget;

public final class WidgetResources {
  public static final class AttrRes {
    public static final int shade = 0x7f030149;
  }

  public static final class IdRes {
    public static final int dark = 0x7f08007e;
    public static final int light = 0x7f0800cc;

  }

  public static final class DrawableRes {
    public static final int ic_action_remove_dark = 0x7f070067;
    public static final int ic_action_remove_light = 0x7f07006b;
    public static final int ic_launcher = 0x7f070070;
  }

  public static final class StringRes {
    public static final int app_name = 0x7f0f0025;
  }

  public static final class StyleRes {
    public static final int AppBaseTheme = 0x7f100005;
    public static final int AppTheme = 0x7f100006;

  }

  public static final class StyleableRes {
    /**
     * Holds one element, equal to AttrRes.shade, so attribute values read with this array come
     * back in that order.
     */
    public static final int[] ClearableEditText = new int[] {
      0x7f030149
    };
    /**
     * Position of shade in ClearableEditText; 0 because it is the array's only element.
     */
    public static final int ClearableEditText_shade = 0;
  }
}
