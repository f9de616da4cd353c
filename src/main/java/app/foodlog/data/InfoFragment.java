/*
 * Retained fragment that owns one EntryDataLoader across activity restarts, saving its state into
 * a nested bundle and building a new loader from that bundle when none exists.
 */
package app.foodlog.data;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class InfoFragment extends Fragment {

    public static final String TAG = "InfoFragment";
    public static final String LOADER_ID = "infoloader";
    public static final String BUNDLE_STATE_KEY = "state";

    public EntryDataLoader loader = null;
    public Bundle savedState = null;

    public EntryDataLoader getLoader() {
        return this.loader;
    }

    /**
     * Creates the loader on the first call, from the saved bundle if there is one, then drops the
     * bundle so it is used once; later calls only point the existing loader at the new context.
     */
    public void attachLoader(Context activity) {
        if (this.loader == null) {
            Bundle b = null;

            if (savedState != null) {
                b = savedState.getBundle(InfoFragment.BUNDLE_STATE_KEY);
            }

            this.loader = new EntryDataLoader(activity, b);
            savedState = null;
        } else {
            this.loader.setContext(activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retention keeps the loader across configuration changes, so attachLoader reuses it
        // instead of rebuilding.
        this.setRetainInstance(true);
        this.savedState = savedInstanceState;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is written while no loader exists, so a later attachLoader starts from a null
        // bundle.
        if (this.loader != null) {
            Bundle b = new Bundle();
            this.loader.saveState(b);
            outState.putBundle(InfoFragment.BUNDLE_STATE_KEY, b);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Dropping the loader makes the next attachLoader build a new one. An activity destroyed
        // without finishing comes back from its saved state, whose loader reuses this one's
        // events, so they must outlive it.
        if (this.loader != null && !getActivity().isFinishing()) {
            this.loader.keepEvents = true;
        }
        this.loader = null;
        super.onDestroy();
    }
}
