/*
 * Activities implement this so help code can read and toggle help mode.
 */
package app.foodlog.data;

public interface HelpModeListener {
    boolean isHelpModeOn();
    void    setHelpMode(boolean set);
}
