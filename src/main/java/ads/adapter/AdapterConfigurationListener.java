package ads.adapter;

import androidx.annotation.NonNull;

import com.mopub.common.AdapterConfiguration;
import com.mopub.common.OnNetworkInitializationFinishedListener;

import java.util.Map;

/**
 * Adds a callback that receives the initialized adapter configurations as a map keyed by String.
 */
public interface AdapterConfigurationListener extends OnNetworkInitializationFinishedListener {
  /**
   * Receives the adapter configurations that have been initialized.
   *
   * @param adapterConfigurationsInitialized A map of the initialized adapter configurations.
   */
  void onAdapterConfigurationsInitialized(@NonNull Map<String, AdapterConfiguration> adapterConfigurationsInitialized);
}
