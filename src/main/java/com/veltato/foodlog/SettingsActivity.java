/*
 * Hosts the app's settings screen. The activity adds a preference fragment only when there is no
 * saved state, and its help menu item opens the manual at the settings section. The fragment
 * builds its preferences from R.xml.prefs and gives both calorie-limit fields a numeric keyboard.
 * Each limit is checked against the other stored limit before the new value is accepted. It also
 * ties a personal-ads checkbox to the ad SDK's consent status. The box follows consent changes
 * through a listener subscribed in onCreatePreferences and removed in onDestroy, and tapping the
 * box opens the consent dialog instead of storing a value.
 */
package com.veltato.foodlog;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.mopub.common.MoPub;
import com.mopub.common.privacy.ConsentDialogListener;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.ConsentStatusChangeListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;

import app.foodlog.data.AppUtil;
import app.messagedialog.MessageDialogFragment;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Log tag for parse errors and consent-dialog load failures.
     */
    public static final String TAG = "Settings";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Display the fragment as the main content.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.settings_container, new SettingsFragment())
                .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_help:
                // Opens the manual at its "#settings" anchor and consumes the click; other items
                // go to the superclass.
                AppUtil.openManual(this, "#settings");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This fragment shows the app's preferences.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {

        /**
         * Default shared preferences, read by both limit validators to fetch the other limit's
         * stored string.
         */
        public SharedPreferences preferences;
        /**
         * Set only when the ads flag is on and a personal-info manager exists; onDestroy
         * unsubscribes only when it is non-null.
         */
        public ConsentStatusChangeListener consentListener;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.prefs, rootKey);

            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // One binder is shared by both limit fields; TYPE_CLASS_NUMBER brings up a numeric
            // keyboard when the edit dialog binds its text field.
            final EditTextPreference.OnBindEditTextListener inputTypeSetter =
            new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(@NonNull EditText editText) {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            };

            EditTextPreference cal =
                findPreference(getString(R.string.normal_cal_pref_key));
            if (cal != null) {
                // The summary is the fixed description, a blank line, the "current value" label
                // and then the stored text.
                cal.setSummaryProvider(
                new Preference.SummaryProvider<EditTextPreference>() {
                    @Override
                    public CharSequence provideSummary(EditTextPreference preference) {
                        return SettingsFragment.this.getString(R.string.normal_cal_pref_summary) + "\n\n" +
                        SettingsFragment.this.getString(R.string.current_value) +
                        preference.getText();
                    }
                });
                // Returning false rejects the new value so it is not stored; returning true lets
                // the preference save it.
                cal.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object value) {
                        // Validate the input int it's an integer.
                        int input;
                            try {
                                // An empty or non-numeric entry throws NumberFormatException and
                                // lands in the catch, which rejects it with an invalid-number
                                // dialog.
                                input = Integer.parseInt((String)value);
                                // An unset high limit reads as "0"; a stored high value that
                                // cannot be parsed also throws into the same catch.
                                int high =
                                    Integer.parseInt(preferences.getString(SettingsFragment.this.getString(R.string.high_cal_pref_key), "0"));
                                // A high limit of 0 means no upper bound to compare against. For
                                // example, with high 2500, an input of 3000 is rejected, while
                                // 2500 is accepted.
                                if (high > 0 && input > high) {
                                    new MessageDialogFragment()
                                        .setMessageRes(R.string.normal_cal_too_high)
                                        .setPositiveButton(R.string.ok, null)
                                        .show(getActivity().getSupportFragmentManager(), "preferror");
                                    return false;
                                }
                                // Zero is accepted, but a warning about colour coding is shown
                                // first.
                                if (input == 0) {
                                    new MessageDialogFragment()
                                        .setMessageRes(R.string.color_coding_warn)
                                        .setPositiveButton(R.string.ok, null)
                                        .show(getActivity().getSupportFragmentManager(), "prefwarn");
                                }
                            } catch (NumberFormatException ex) {
                                Log.e(TAG, "Invalid number for normal calorie limit.");
                                new MessageDialogFragment()
                                    .setMessageRes(R.string.invalid_number)
                                    .setPositiveButton(R.string.ok, null)
                                    .show(getActivity().getSupportFragmentManager(), "preferror");
                                return false;
                            }
                        return true;
                    }
                });
                cal.setOnBindEditTextListener(inputTypeSetter);
            }
            cal = findPreference(getString(R.string.high_cal_pref_key));
            if (cal != null) {
                cal.setSummaryProvider(
                new Preference.SummaryProvider<EditTextPreference>() {
                    @Override
                    public CharSequence provideSummary(EditTextPreference preference) {
                        return SettingsFragment.this.getString(R.string.high_cal_pref_summary) +
                        "\n\n" +
                        SettingsFragment.this.getString(R.string.current_value) +
                        preference.getText();
                    }
                });
                // Mirrors the normal-limit validator with the comparison reversed. For example,
                // with normal 2000, an input of 1500 is rejected, while an input of 0 skips both
                // checks and is stored.
                cal.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object value) {
                        // Validate the input int it's an integer.
                        int input;
                            try {
                                input = Integer.parseInt((String)value);
                                int normal =
                                    Integer.parseInt(preferences.getString(SettingsFragment.this.getString(R.string.normal_cal_pref_key), "0"));
                                if (input > 0 && input < normal) {
                                    new MessageDialogFragment()
                                        .setMessageRes(R.string.high_cal_too_low)
                                        .setPositiveButton(R.string.ok, null)
                                        .show(getActivity().getSupportFragmentManager(), "preferror");
                                    return false;
                                }
                                // A positive high limit with no normal limit is stored, but the
                                // dialog warns that it is ignored.
                                if (input > 0 && normal == 0) {
                                    new MessageDialogFragment()
                                        .setMessageRes(R.string.high_cal_ignored)
                                        .setPositiveButton(R.string.ok, null)
                                        .show(getActivity().getSupportFragmentManager(), "prefwarn");
                                }
                            } catch (NumberFormatException ex) {
                                Log.e(TAG, "Invalid number for high calorie limit.");
                                new MessageDialogFragment()
                                    .setMessageRes(R.string.invalid_number)
                                    .setPositiveButton(R.string.ok, null)
                                    .show(getActivity().getSupportFragmentManager(), "preferror");
                                return false;
                            }
                        return true;
                    }
                });
                // Gives the high-limit field the same numeric keyboard as the normal-limit field.
                cal.setOnBindEditTextListener(inputTypeSetter);
            }

            // Looked up by key and may be null, in which case none of the consent wiring below
            // runs.
            final CheckBoxPreference persAdsPref =
                findPreference(getString(R.string.pers_ads_pref_key));
            // With the ads flag off, or with no personal-info manager, the checkbox takes the same
            // setEnabled(false) path as an UNKNOWN consent status.
            if (persAdsPref != null) {
                // Disable personal ads if we're not showing ads.
                if (getResources().getBoolean(R.bool.ads)) {
                    final PersonalInfoManager personalInformationManager = MoPub.getPersonalInformationManager();
                    if (personalInformationManager != null) {
                        // This keeps the checkbox in step with later consent changes, until
                        // onDestroy unsubscribes it. EXPLICIT_YES and POTENTIAL_WHITELIST count as
                        // consent here and in the switch below, so both mappings must match.
                        consentListener = new ConsentStatusChangeListener() {
                            @Override
                            public void onConsentStateChange(@NonNull ConsentStatus oldConsentStatus,
                                                             @NonNull ConsentStatus newConsentStatus,
                                                             boolean canCollectPersonalInfo) {
                                if (newConsentStatus == ConsentStatus.EXPLICIT_YES ||
                                    newConsentStatus == ConsentStatus.POTENTIAL_WHITELIST) {
                                    persAdsPref.setChecked(true);
                                } else {
                                    persAdsPref.setChecked(false);
                                }
                            }
                        };
                        // Subscribing before reading the current status means changes made after
                        // this point still update the box.
                        personalInformationManager.subscribeConsentStatusChangeListener(consentListener);
                        // Sets the starting state from the current consent status. UNKNOWN uses setEnabled,
                        // while every known status uses setChecked.
                        switch (personalInformationManager.getPersonalInfoConsentStatus()) {
                            case UNKNOWN:
                                persAdsPref.setEnabled(false);
                                break;
                            case POTENTIAL_WHITELIST:
                            case EXPLICIT_YES:
                                persAdsPref.setChecked(true);
                                break;
                            default:
                                persAdsPref.setChecked(false);
                        }
                        // Taps on the checkbox are routed into the consent flow rather than
                        // changing the box directly.
                        persAdsPref.setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                // Shows the dialog at once if it is already loaded; otherwise it
                                // loads the dialog and shows it from the load callback.
                                if (personalInformationManager.isConsentDialogReady()) {
                                    personalInformationManager.showConsentDialog();
                                } else {
                                    // Load the consent dialog first, then show it.
                                    personalInformationManager.loadConsentDialog(
                                    new ConsentDialogListener() {
                                        @Override
                                        public void onConsentDialogLoaded() {
                                            personalInformationManager.showConsentDialog();
                                        }

                                        @Override
                                        public void onConsentDialogLoadFailed(@NonNull
                                            MoPubErrorCode moPubErrorCode) {
                                            // A failed load is only logged; the box keeps its
                                            // state and no dialog appears.
                                            Log.e(TAG, "Consent dialog failed: " + moPubErrorCode);
                                        }
                                    });
                                }
                                // Returning false keeps the tapped value from being stored; the
                                // box changes only when consentListener sees a new consent status.
                                return false;
                            }
                        });
                    } else {
                        persAdsPref.setEnabled(false);
                    }
                } else {
                    persAdsPref.setEnabled(false);
                }
            }
        }

        @Override
        public void onDestroy() {
            // Removes the subscription so the listener, which holds persAdsPref, is not called
            // after the fragment is destroyed.
            if (consentListener != null)
                MoPub.getPersonalInformationManager().unsubscribeConsentStatusChangeListener(consentListener);
            super.onDestroy();
        }
    }
}
