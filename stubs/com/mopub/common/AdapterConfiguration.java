// Stand-in for the ads SDK (an ad service, not rebuilt here): only the type the project names.
package com.mopub.common;

public interface AdapterConfiguration {
}
