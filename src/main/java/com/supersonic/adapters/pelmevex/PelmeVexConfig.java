/*
 * Holds the PelmeVex provider settings as a lazily created singleton and validates them for the
 * mediation SDK. The getters read the app id, base URL and rewarded zone from the rewarded video
 * settings, and the interstitial zone from the interstitial settings. Validation requires appId,
 * baseUrl and zone as non-empty strings and checks maxAdsPerSession when it is listed. A parse or
 * type failure on any field marks the result invalid with an invalid key-value error for that
 * field.
 */
package com.supersonic.adapters.pelmevex;

import com.supersonic.mediationsdk.config.AbstractAdapterConfig;
import com.supersonic.mediationsdk.config.ConfigValidationResult;
import com.supersonic.mediationsdk.utils.ErrorBuilder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PelmeVexConfig extends AbstractAdapterConfig {

    public static final String PROVIDER_NAME = "PelmeVex";
    public static final String APP_ID = "appId";
    public static final String BASE_URL = "baseUrl";
    public static final String ZONE = "zone";
    /**
     * Public and non-final. getConfigObj replaces it only when it is null.
     */
    public static PelmeVexConfig mInstance;


    private PelmeVexConfig() {
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized PelmeVexConfig getConfigObj() {
        if (mInstance == null) {
            mInstance = new PelmeVexConfig();
        }
        return mInstance;
    }

    /**
     * Getters
     */
    public String getAppId() {
        // optString returns an empty string for an absent key rather than throwing.
        return mProviderSettings.getRewardedVideoSettings().optString(APP_ID);
    }
    public String getBaseUrl() {
        return mProviderSettings.getRewardedVideoSettings().optString(BASE_URL);
    }
    public String getRVZone() {
        return mProviderSettings.getRewardedVideoSettings().optString(ZONE);
    }
    /**
     * The same ZONE key names both zones. Only this getter reads it from the interstitial
     * settings.
     */
    public String getISZone() {
        return mProviderSettings.getInterstitialSettings().optString(ZONE);
    }
    int getMaxVideos() {
        return getMaxVideosToPresent();
    }
    int getMaxRVAdsPerIteration() {
        return getMaxRVAdsPerIterationToPresent();
    }
    int getMaxISAdsPerIteration() {
        return getMaxISAdsPerIterationToPresent();
    }
    @Override
    protected String getProviderName() {
        return PROVIDER_NAME;
    }

    /**
     * Init Config Fields
     */
    @Override
    protected ArrayList<String> initializeMandatoryFields() {
        // These are the three keys that validateMandatoryField has branches for.
        ArrayList<String> mandatoryFields = new ArrayList<>();
        mandatoryFields.add(APP_ID);
        mandatoryFields.add(BASE_URL);
        mandatoryFields.add(ZONE);
        return mandatoryFields;
    }

    @Override
    protected ArrayList<String> initializeOptionalFields() {
        ArrayList<String> optionalFields = new ArrayList<>();
        // Only maxAdsPerSession is checked in validateOptionalField. The other two keys pass
        // through it with no check.
        optionalFields.add("maxAdsPerSession");
        optionalFields.add("maxAdsPerIteration");
        optionalFields.add("requestUrl");
        return optionalFields;
    }

    /**
     * Validations
     */
    @Override
    protected void validateOptionalField(JSONObject config, String fieldKey, ConfigValidationResult configValidationResult) {
        try {
            if ("maxAdsPerSession".equals(fieldKey)) {
                // getInt throws JSONException for a missing or non-numeric value, which the catch
                // turns into an invalid result.
                int maxVideos = config.getInt(fieldKey);
                validateMaxVideos(maxVideos, configValidationResult);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            configValidationResult.setInvalid(ErrorBuilder.buildInvalidKeyValueError(fieldKey, getProviderName(), null));
        } catch (Throwable e) {
            // Any other throwable, such as one from validateMaxVideos, also marks this field
            // invalid.
            configValidationResult.setInvalid(ErrorBuilder.buildInvalidKeyValueError(fieldKey, getProviderName(), null));
        }
    }

    @Override
    protected void validateMandatoryField(JSONObject config, String fieldKey, ConfigValidationResult configValidationResult) {
        try {
            // get throws JSONException for a missing key, and the cast throws ClassCastException
            // for a non-string value such as a number. Both end in the same invalid-key error.
            String fieldValue = (String) config.get(fieldKey);
            if (APP_ID.equals(fieldKey)) {
                validateAppId(fieldValue, configValidationResult);
            }else if (BASE_URL.equals(fieldKey)) {
                validateBaseUrl(fieldValue, configValidationResult);
            } else if (ZONE.equals(fieldKey)) {
                validateZone(fieldValue, configValidationResult);
            }
        } catch (JSONException e) {
            configValidationResult.setInvalid(ErrorBuilder.buildInvalidKeyValueError(fieldKey, getProviderName(), null));
            e.printStackTrace();
        } catch (Throwable e) {
            configValidationResult.setInvalid(ErrorBuilder.buildInvalidKeyValueError(fieldKey, getProviderName(), null));
        }
    }

    @Override
    protected void adapterPostValidation(JSONObject adapterJsonObject, ConfigValidationResult configValidationResult) {
    }

    /**
     * Validations Logic
     */

    private void validateAppId(String value, ConfigValidationResult configValidationResult) {
        // Each helper passes its own key, so an empty-value error names the field that failed.
        validateNonEmptyString(APP_ID, value, configValidationResult);
    }
    private void validateBaseUrl(String value, ConfigValidationResult configValidationResult) {
        validateNonEmptyString(BASE_URL, value, configValidationResult);
    }
    private void validateZone(String value, ConfigValidationResult configValidationResult) {
        validateNonEmptyString(ZONE, value, configValidationResult);
    }


}
