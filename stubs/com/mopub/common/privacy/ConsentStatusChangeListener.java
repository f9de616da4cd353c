// Stand-in for the ads SDK (an ad service, not rebuilt here): only the callback the project implements.
package com.mopub.common.privacy;

import androidx.annotation.NonNull;

public interface ConsentStatusChangeListener {
    void onConsentStateChange(@NonNull ConsentStatus oldConsentStatus,
                              @NonNull ConsentStatus newConsentStatus,
                              boolean canCollectPersonalInformation);
}
