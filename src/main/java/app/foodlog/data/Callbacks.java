/*
 * Holds callback interfaces; StringCallback delivers one String value to a listener.
 */
package app.foodlog.data;

public class Callbacks {

    public interface StringCallback {
        public void onValue(String value);
    }
}
