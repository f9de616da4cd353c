/*
 * Callback with no arguments, run when some action happens.
 */
package app.foodlog.data;

public interface ActionListener
{
    void onAction();
}
