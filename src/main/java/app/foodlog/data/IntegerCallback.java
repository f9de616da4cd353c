/*
 * Callback that receives one boxed Integer value, which may be null.
 */
package app.foodlog.data;

public interface IntegerCallback
{
	public abstract void onValue(Integer value);
}
