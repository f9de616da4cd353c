// Stand-in for the ads SDK (an ad service, not rebuilt here): only the code the stand-in reports.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    INTERNAL_ERROR
}
