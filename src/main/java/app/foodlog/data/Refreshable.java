/*
 * Single no-argument method that an implementer runs to refresh itself.
 */
package app.foodlog.data;

public interface Refreshable
{
   public void onRefresh();
}
