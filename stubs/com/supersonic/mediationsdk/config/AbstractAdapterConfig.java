// Stand-in for the mediation SDK that loads the adapter (no registry serves it): the members the adapter's config calls.
package com.supersonic.mediationsdk.config;

import com.supersonic.mediationsdk.model.ProviderSettings;
import com.supersonic.mediationsdk.utils.ErrorBuilder;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Validates a provider's rewarded-video settings, which the host holds under the provider's name.
 */
public abstract class AbstractAdapterConfig {

    private static final String MAX_ADS_PER_SESSION = "maxAdsPerSession";
    private static final String MAX_ADS_PER_ITERATION = "maxAdsPerIteration";

    protected ProviderSettings mProviderSettings;

    protected AbstractAdapterConfig() {
        mProviderSettings = ProviderSettings.forProvider(getProviderName());
    }

    protected abstract String getProviderName();

    protected abstract ArrayList<String> initializeMandatoryFields();

    protected abstract ArrayList<String> initializeOptionalFields();

    protected abstract void validateMandatoryField(JSONObject config, String fieldKey, ConfigValidationResult result);

    protected abstract void validateOptionalField(JSONObject config, String fieldKey, ConfigValidationResult result);

    protected abstract void adapterPostValidation(JSONObject config, ConfigValidationResult result);

    /**
     * A missing mandatory key is invalid; present keys go to the adapter's own checks.
     */
    public ConfigValidationResult isConfigValid() {
        JSONObject config = mProviderSettings.getRewardedVideoSettings();
        ConfigValidationResult result = new ConfigValidationResult();
        for (String key : initializeMandatoryFields()) {
            if (!config.has(key)) {
                result.setInvalid(ErrorBuilder.buildInvalidKeyValueError(key, getProviderName(), "missing"));
                return result;
            }
            validateMandatoryField(config, key, result);
        }
        for (String key : initializeOptionalFields()) {
            if (result.isValid() && config.has(key)) {
                validateOptionalField(config, key, result);
            }
        }
        if (result.isValid()) {
            adapterPostValidation(config, result);
        }
        return result;
    }

    protected void validateNonEmptyString(String key, String value, ConfigValidationResult result) {
        if (value == null || value.length() == 0) {
            result.setInvalid(ErrorBuilder.buildInvalidKeyValueError(key, getProviderName(), "empty"));
        }
    }

    protected void validateMaxVideos(int maxVideos, ConfigValidationResult result) {
        if (maxVideos < 1) {
            result.setInvalid(ErrorBuilder.buildInvalidKeyValueError(MAX_ADS_PER_SESSION, getProviderName(), "under 1"));
        }
    }

    /**
     * With no value set there is no cap.
     */
    public int getMaxVideosToPresent() {
        return mProviderSettings.getRewardedVideoSettings().optInt(MAX_ADS_PER_SESSION, Integer.MAX_VALUE);
    }

    public int getMaxRVAdsPerIterationToPresent() {
        return mProviderSettings.getRewardedVideoSettings().optInt(MAX_ADS_PER_ITERATION, Integer.MAX_VALUE);
    }

    public int getMaxISAdsPerIterationToPresent() {
        return mProviderSettings.getInterstitialSettings().optInt(MAX_ADS_PER_ITERATION, Integer.MAX_VALUE);
    }
}
