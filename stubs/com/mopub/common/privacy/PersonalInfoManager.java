// Stand-in for the ads SDK (an ad service, not rebuilt here): only the members the project calls,
// plus grantConsent/revokeConsent, the only calls that change the consent it holds. No network and
// no consent dialog: the dialog is never ready, loading it fails, showing it shows nothing.
package com.mopub.common.privacy;

import com.mopub.mobileads.MoPubErrorCode;

import java.util.ArrayList;

public class PersonalInfoManager {
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    private final ArrayList<ConsentStatusChangeListener> listeners = new ArrayList<>();

    public ConsentStatus getPersonalInfoConsentStatus() {
        return consentStatus;
    }

    public void subscribeConsentStatusChangeListener(ConsentStatusChangeListener listener) {
        listeners.add(listener);
    }

    public void unsubscribeConsentStatusChangeListener(ConsentStatusChangeListener listener) {
        listeners.remove(listener);
    }

    public boolean isConsentDialogReady() {
        return false;
    }

    public void loadConsentDialog(ConsentDialogListener listener) {
        listener.onConsentDialogLoadFailed(MoPubErrorCode.INTERNAL_ERROR);
    }

    public boolean showConsentDialog() {
        return false;
    }

    public void grantConsent() {
        setStatus(ConsentStatus.EXPLICIT_YES);
    }

    public void revokeConsent() {
        setStatus(ConsentStatus.EXPLICIT_NO);
    }

    private void setStatus(ConsentStatus newStatus) {
        ConsentStatus oldStatus = consentStatus;
        consentStatus = newStatus;
        for (ConsentStatusChangeListener listener : new ArrayList<>(listeners)) {
            // The flag is true only for EXPLICIT_YES here, whereas the MoPub SDK also weighs
            // whether GDPR applies.
            listener.onConsentStateChange(oldStatus, newStatus, newStatus == ConsentStatus.EXPLICIT_YES);
        }
    }
}
