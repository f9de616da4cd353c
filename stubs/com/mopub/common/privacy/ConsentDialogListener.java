// Stand-in for the ads SDK (an ad service, not rebuilt here): only the callbacks the project implements.
package com.mopub.common.privacy;

import androidx.annotation.NonNull;

import com.mopub.mobileads.MoPubErrorCode;

public interface ConsentDialogListener {
    void onConsentDialogLoaded();

    void onConsentDialogLoadFailed(@NonNull MoPubErrorCode moPubErrorCode);
}
