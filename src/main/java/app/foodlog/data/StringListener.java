/*
 * Callback that receives one String message on each call.
 */
package app.foodlog.data;

public interface StringListener
{
 public   void   onMessage(String message);
}
