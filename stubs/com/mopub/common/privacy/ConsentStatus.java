// Stand-in for the ads SDK (an ad service, not rebuilt here): only the statuses the project names,
// and EXPLICIT_NO, which the stand-in's revokeConsent sets.
package com.mopub.common.privacy;

public enum ConsentStatus {
    EXPLICIT_YES,
    EXPLICIT_NO,
    UNKNOWN,
    POTENTIAL_WHITELIST
}
