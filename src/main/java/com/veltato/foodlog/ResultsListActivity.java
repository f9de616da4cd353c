/*
 * Shows the results of a search whose query arrives as the starting intent's extras. On first
 * creation, onCreate adds a list fragment and a view-less info fragment; after recreation it finds
 * both by tag. It then attaches the loader, registers listeners and starts the first load. Loaded
 * entries arrive in onEntriesLoaded and go to the list fragment, while onRefresh, change events
 * and a saved result from another activity all re-run the same query. Every registration passes
 * the current listenerId and keeps the id it gets back, so one id is shared, saved across
 * recreation and paused in onPause. needsReload postpones a reload until onResume when a change
 * arrives while the activity is not resumed.
 */
package com.veltato.foodlog;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.foodlog.data.EntryListFragment;
import app.foodlog.data.EventSignaller;
import app.foodlog.data.HelpDialog;
import app.foodlog.data.HelpModeListener;
import app.foodlog.data.InfoFragment;
import app.foodlog.data.EntryDataLoader;
import app.foodlog.data.StateHelper;
import app.foodlog.data.Callbacks;

/** Presents search results in a list. */
public class ResultsListActivity extends AppCompatActivity implements EntryDataLoader.EntriesListener,
                                                        EntryListFragment.RefreshListener,
                                                        HelpModeListener, Callbacks.StringCallback {

    /** Saved-state key for the listener id. */
    public static final String LISTENER_ID_KEY = "listenerId";
    /**
     * Log tag for the error messages written when a listener registration returns null.
     */
    public static final String TAG = "ResultsListAct";

    // Has the data been changed since this activity was last resumed?
    public boolean needsReload = false;
    // Arguments for re-searching.
    public Bundle searchArgs;

    /**
     * Written only by setHelpMode, returned by isHelpModeOn and saved under HELP_MODE_KEY.
     */
    public boolean helpMode = false;
    /**
     * True from the end of onResume until onPause; onValue uses it to choose between reloading now
     * and deferring to the next onResume.
     */
    public boolean resumed = false;
    /**
     * Null until a registration returns an id, or restored from saved state; each later
     * registration passes it in and keeps any non-null id returned.
     */
    public String listenerId = null;

    public static final String RESULTS_LIST_KEY = "results_list";
    public static final String HELP_MODE_KEY = "helpmode";
    /**
     * Tag used both when the list fragment is added and when it is looked up after recreation, so
     * the two must match.
     */
    public static final String FRAGMENT_TAG = "elf";
    public EntryListFragment listFragment;
    /**
     * Added without a container under the tag "infoloader"; getLoader supplies the loader behind
     * every query and registration here.
     */
    public InfoFragment infoLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results_list);
        // The fragment manager restores added fragments after recreation, so they are created and
        // added only when there is no saved state.
        if (savedInstanceState == null) {
            // First time here.
            Bundle elfArgs = new Bundle();
            elfArgs.putInt("role", EntryListFragment.ROLE_SEARCH);
            listFragment = new EntryListFragment();
            listFragment.setArguments(elfArgs);
            infoLoader = new InfoFragment();
            // The list fragment is placed in R.id.resultsList; the info fragment has no view and
            // is added by tag alone.
            getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.resultsList, listFragment, FRAGMENT_TAG)
                .add(infoLoader, "infoloader")
                .commit();
        } else {
            listFragment = (EntryListFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            infoLoader = (InfoFragment) getSupportFragmentManager().findFragmentByTag("infoloader");
            // Restored before registerListeners runs, so the first registrations pass the saved id
            // instead of null.
            listenerId = savedInstanceState.getString(LISTENER_ID_KEY, null);
            // Help mode saved by onSaveInstanceState is reapplied: showHelp(true) when it was on,
            // exitHelpMode otherwise.
            if (savedInstanceState.getBoolean(HELP_MODE_KEY, false)) {
                HelpDialog.forActivity(this).showHelp(true);
            } else {
                HelpDialog.forActivity(this).exitHelpMode();
            }
        }
        // Must come before registerListeners and the first load, since both go through
        // infoLoader.getLoader().
        infoLoader.attachLoader(this);
        registerListeners();

        Intent intent = getIntent();
        searchArgs = intent.getExtras();
        if (searchArgs != null) {
            TextView terms = (TextView)findViewById(R.id.searchTermsTV);
            // The query in the extras is turned into text by describeQuery and put into the
            // search_terms format string.
            terms.setText(String.format(getString(R.string.search_terms),
                                        EntryDataLoader.describeQuery(this,
                                                                 searchArgs)));
            infoLoader.getLoader().loadEntriesFromBundle(0, searchArgs);
        }
    }

    private void registerListeners() {
        EntryDataLoader loader = infoLoader.getLoader();
        // A null return leaves listenerId unchanged and only logs an error; the purge registration
        // below still runs.
        String qid = loader.registerEntryListener(listenerId, this);
        if (qid == null) {
            Log.e(TAG, "Cannot listen for entry loader");
        } else {
            listenerId = qid;
        }
        // The purge callback does not reload at once; it marks needsReload so the query runs again
        // on the next onResume.
        qid = loader.registerPurgeListener(listenerId,
                                           new EntryDataLoader.PurgeListener() {
                                               @Override
                                               public void onPurge() {
                                                   needsReload = true;
                                               }
                                           });
        if (qid == null) {
            Log.e(TAG, "Cannot set up DB Reloaded listener.");
        } else {
            listenerId = qid;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Just mark the data as needing refresh.
        if (resultCode == RESULT_OK &&
            data.getBooleanExtra("saved", false)) {
            needsReload = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.results_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.action_help:
                HelpDialog.forActivity(this).toggleHelp();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Listeners are paused under the shared id rather than removed; onResume registers them
        // again with the same id.
        EventSignaller.getInstance(this).pauseListener(listenerId);
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loader listeners are registered again on every resume, passing the current listenerId.
        registerListeners();

        // The same callback object is registered for entry-list changes and time-zone changes, so
        // both arrive in onValue.
        String qid = EventSignaller.getInstance(this).addListenerWithId(EventSignaller.EVENT_ENTRY_LIST_CHANGED, listenerId, this);
        if (qid == null) {
            Log.e(TAG, "Cannot listen for entry list changed events");
        } else {
            listenerId = qid;
        }

        qid = EventSignaller.getInstance(this).addListenerWithId(EventSignaller.EVENT_TZ_CHANGED, listenerId, this);
        if (qid == null) {
            Log.e(TAG, "Cannot listen for time zone changed events");
        } else {
            listenerId = qid;
        }

        // Runs the reload deferred by the purge callback, onActivityResult or onValue.
        if (needsReload) {
            infoLoader.getLoader().loadEntriesFromBundle(0,
                                                         searchArgs);
            // Clear the flag.
            needsReload = false;
        }
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the help flag and listener id that onCreate reads back from saved state.
        outState.putBoolean(HELP_MODE_KEY, isHelpModeOn());
        outState.putString(LISTENER_ID_KEY, listenerId);
        StateHelper.getInstance(this).saveAll();
    }

    @Override
    public void setHelpMode(boolean helpModeOn) {
        // In help mode the title changes and tapping the search terms opens the
        // "search_terms_text" help under "results_list"; leaving help mode removes that click
        // handler.
        TextView terms = (TextView) findViewById(R.id.searchTermsTV);
        if (helpModeOn) {
            getSupportActionBar()
                .setTitle(R.string.title_activity_results_list_help);
            terms
                .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HelpDialog.showHelpFor(R.xml.helptext,
                                                    "results_list",
                                                    "search_terms_text");
                        }
                    });
        } else {
            getSupportActionBar()
                .setTitle(R.string.title_activity_results_list);
            terms
                .setOnClickListener(null);
        }
        helpMode = helpModeOn;
        // Inform the list fragment.
        if (listFragment.isVisible()) {
            listFragment.setHelpMode(helpModeOn);
        }
    }

    @Override
    public boolean isHelpModeOn() {
        return helpMode;
    }

    @Override
    public void onEntriesLoaded(EntryDataLoader.EntriesListener.EntriesResult results) {
        // Display the results.
        listFragment.updateEntries(0,
                                   0,
                                   0,
                                   results.entries,
                                   true,
                                   R.color.results_bg);
    }

    @Override
    public void onRefresh() {
        // Re-do the search.
        infoLoader.getLoader().loadEntriesFromBundle(0, searchArgs);
    }

    @Override
    public void onValue(String timeZoneId) {
        // Guards against the fragment not being attached, for example when an event arrives during
        // recreation.
        if (listFragment != null && listFragment.isAdded()) {
            // Clear the list to prevent cruft from showing up.
            listFragment.updateEntries(0,
                                       0,
                                       0,
                                       null /* entries */,
                                       searchArgs != null /* progress */,
                                       R.color.results_bg);
        }
        if (resumed) {
            infoLoader.getLoader().loadEntriesFromBundle(0, searchArgs);
        } else {
            needsReload = true;
        }
    }
}
