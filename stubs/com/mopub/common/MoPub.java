// Stand-in for the ads SDK (an ad service, not rebuilt here): only the member the project calls.
package com.mopub.common;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {
    private static final PersonalInfoManager personalInfoManager = new PersonalInfoManager();

    /** The stand-in's one consent holder. */
    public static PersonalInfoManager getPersonalInformationManager() {
        // Never null here, unlike MoPub before initialization.
        return personalInfoManager;
    }
}
