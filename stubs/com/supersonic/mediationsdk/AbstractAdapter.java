// Stand-in for the mediation SDK that loads the adapter (no registry serves it): the members the adapter calls.
package com.supersonic.mediationsdk;

import android.app.Activity;

import com.supersonic.mediationsdk.config.AbstractAdapterConfig;
import com.supersonic.mediationsdk.config.ConfigValidationResult;
import com.supersonic.mediationsdk.logger.SupersonicLogger;
import com.supersonic.mediationsdk.logger.SupersonicLoggerManager;
import com.supersonic.mediationsdk.model.ProviderSettings;
import com.supersonic.mediationsdk.model.RewardedVideoConfigurations;
import com.supersonic.mediationsdk.sdk.InterstitialManagerListener;
import com.supersonic.mediationsdk.sdk.RewardedVideoManagerListener;

import org.json.JSONException;

/**
 * The host's side of an adapter: it takes the provider's settings JSON and hands it to the
 * adapter's config under the provider's name.
 */
public abstract class AbstractAdapter {

    private final String providerName;
    protected RewardedVideoConfigurations mRewardedVideoConfig = new RewardedVideoConfigurations();

    public AbstractAdapter(String providerName, String providerSettings) {
        this.providerName = providerName;
        try {
            ProviderSettings.forProvider(providerName).update(providerSettings);
        } catch (JSONException e) {
            log(SupersonicLogger.SupersonicTag.INTERNAL, providerName + ": unreadable settings " + e, 3);
        }
    }

    public String getProviderName() {
        return providerName;
    }

    public void log(SupersonicLogger.SupersonicTag tag, String message, int level) {
        SupersonicLoggerManager.getLogger().log(tag, message, level);
    }

    /**
     * Reports an invalid config to the listener's init failure.
     */
    protected ConfigValidationResult validateConfigBeforeInitAndCallInitFailForInvalid(AbstractAdapterConfig config,
                                                                                       RewardedVideoManagerListener listener) {
        ConfigValidationResult result = config.isConfigValid();
        if (!result.isValid() && listener != null) {
            listener.onRewardedVideoInitFail(result.getSupersonicError(), this);
        }
        return result;
    }

    /**
     * Reports an invalid config to the interstitial listener's init failure.
     */
    protected ConfigValidationResult validateConfigBeforeInitAndCallInitFailForInvalid(AbstractAdapterConfig config,
                                                                                       InterstitialManagerListener listener) {
        ConfigValidationResult result = config.isConfigValid();
        if (!result.isValid() && listener != null) {
            listener.onInterstitialInitFail(result.getSupersonicError(), this);
        }
        return result;
    }

    // The host's load timers are not part of this stand-in: these do nothing.
    protected void startRVTimer(RewardedVideoManagerListener listener) {
    }

    protected void cancelRVTimer() {
    }

    protected void cancelISLoadTimer() {
    }

    public abstract int getMaxRVAdsPerIteration();

    public abstract int getMaxISAdsPerIteration();

    public abstract String getVersion();

    public abstract String getCoreSDKVersion();

    public abstract void setRewardedVideoListener(RewardedVideoManagerListener listener);

    public abstract void initRewardedVideo(Activity activity, String appKey, String userId);

    public abstract void showRewardedVideo();

    public abstract void showRewardedVideo(String placementId);

    public abstract boolean isRewardedVideoAvailable();

    public abstract void release(Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void onPause(Activity activity);

    public abstract void setAge(int age);

    public abstract void setGender(String gender);

    public abstract void setMediationSegment(String segment);

    public abstract void setInterstitialListener(InterstitialManagerListener listener);

    public abstract void initInterstitial(Activity activity, String appKey, String userId);

    public abstract void loadInterstitial();

    public abstract void showInterstitial();

    public abstract void showInterstitial(String placementId);

    public abstract boolean isInterstitialReady();
}
