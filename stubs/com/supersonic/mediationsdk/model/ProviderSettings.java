// Stand-in for the mediation SDK that loads the adapter (no registry serves it): the settings the host holds per provider.
package com.supersonic.mediationsdk.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One object per provider name; the host fills it from the provider's settings JSON
 * ({"rewardedVideo": {...}, "interstitial": {...}}).
 */
public class ProviderSettings {

    private static final Map<String, ProviderSettings> byProvider = new HashMap<>();

    private JSONObject rewardedVideoSettings = new JSONObject();
    private JSONObject interstitialSettings = new JSONObject();

    public static synchronized ProviderSettings forProvider(String providerName) {
        ProviderSettings settings = byProvider.get(providerName);
        if (settings == null) {
            settings = new ProviderSettings();
            byProvider.put(providerName, settings);
        }
        return settings;
    }

    public void update(String settingsJson) throws JSONException {
        JSONObject settings = new JSONObject(settingsJson);
        rewardedVideoSettings = settings.optJSONObject("rewardedVideo");
        interstitialSettings = settings.optJSONObject("interstitial");
        if (rewardedVideoSettings == null) {
            rewardedVideoSettings = new JSONObject();
        }
        if (interstitialSettings == null) {
            interstitialSettings = new JSONObject();
        }
    }

    public JSONObject getRewardedVideoSettings() {
        return rewardedVideoSettings;
    }

    public JSONObject getInterstitialSettings() {
        return interstitialSettings;
    }
}
