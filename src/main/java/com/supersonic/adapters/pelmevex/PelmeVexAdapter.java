/*
 * Connects the PelmeVex SDK to Supersonic mediation for rewarded video and interstitial ads,
 * acting both as the mediation adapter and as the SDK's event listener. initRewardedVideo and
 * initInterstitial validate the config, store the activity and call initSDK, which starts the SDK
 * at most once. The SDK's onStarted callback then reports init success to each ad type that was
 * waiting and starts the first rewarded load. Each zone-based SDK callback compares its zone
 * string with the configured RV and IS zones to pick the listener. Rewarded availability lives in
 * RewardedVideoHelper, and interstitial readiness in mDidCallLoadIS and mIsISReady, shared between
 * mediation calls and SDK callbacks.
 */
package com.supersonic.adapters.pelmevex;

import android.app.Activity;
import android.text.TextUtils;

import com.pelmevex.android.api.IAdEventsListener;
import com.pelmevex.android.api.PelmevexAPI;
import com.supersonic.mediationsdk.AbstractAdapter;
import com.supersonic.mediationsdk.config.ConfigValidationResult;
import com.supersonic.mediationsdk.logger.SupersonicLogger;
import com.supersonic.mediationsdk.logger.SupersonicLoggerManager;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.sdk.InterstitialManagerListener;
import com.supersonic.mediationsdk.sdk.RewardedVideoManagerListener;
import com.supersonic.mediationsdk.utils.ErrorBuilder;
import com.supersonic.mediationsdk.utils.RewardedVideoHelper;

import java.util.HashMap;

/**
 * Single adapter instance bridging the PelmeVex SDK to Supersonic mediation; it is also the SDK's
 * event listener.
 */
public class PelmeVexAdapter extends AbstractAdapter implements IAdEventsListener {

    /**
     * Singleton handed out by getInstance. release nulls it, so the next getInstance builds a
     * fresh adapter.
     */
    private static PelmeVexAdapter mInstance;

    private final String VERSION = "1.0.1";
    private final String CORE_SDK_VERSION = "1.8.0";

    private RewardedVideoManagerListener mRewardedVideoManager;
    private InterstitialManagerListener mInterstitialManager;

    private Activity mActivity;
    /**
     * Set the first time initSDK runs. It is never cleared, so initialize is called at most once
     * per adapter object.
     */
    private boolean mDidInit = false;
    /**
     * Set by initRewardedVideo and cleared by onStarted after it reports RV init success and
     * starts the RV load.
     */
    private boolean mDidInitRV = false;
    /**
     * Set by initInterstitial and cleared by onStarted after it reports IS init success.
     */
    private boolean mDidInitIS = false;
    /**
     * Turns true on onStarted and is never reset, so init calls made after the SDK started report
     * success themselves.
     */
    private boolean mDidInitSuccess = false;
/**
 * Set by loadInterstitial and cleared by the matching IS onAdReady, so readiness is only reported
 * for a load that mediation asked for.
 */
private boolean mDidCallLoadIS =false;
/**
 * Set on IS onAdReady and cleared by showInterstitial. isInterstitialReady returns it as is.
 */
private boolean mIsISReady = false;


    private RewardedVideoHelper mRewardedVideoHelper;



    /**
     * Creates the instance only when none exists. After that the arguments are ignored until
     * release clears the instance.
     */
    public static PelmeVexAdapter getInstance(String providerName, String providerSettings) {
        if (mInstance == null) {
            mInstance = new PelmeVexAdapter(providerName, providerSettings);
        }

        return mInstance;
    }

    public PelmeVexAdapter(String providerName, String providerSettings) {
        super(providerName, providerSettings);
        mRewardedVideoHelper = new RewardedVideoHelper();

    }

    @Override
    public int getMaxRVAdsPerIteration() {
        return PelmeVexConfig.getConfigObj().getMaxRVAdsPerIteration();

    }

    @Override
    public int getMaxISAdsPerIteration() {
        return PelmeVexConfig.getConfigObj().getMaxISAdsPerIteration();

    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public String getCoreSDKVersion() {
        return CORE_SDK_VERSION;
    }
//===========Rewarded Video=========================================================================
    @Override
    public void setRewardedVideoListener(RewardedVideoManagerListener rewardedVideoListener) {
        this.mRewardedVideoManager = rewardedVideoListener;
    }

    @Override
    public synchronized void initRewardedVideo(Activity activity, String appKey, String userId)
    {
        // The helper is reset and given the configured cap before validation, so this happens even
        // when the config turns out invalid.
        mRewardedVideoHelper.reset();
        mRewardedVideoHelper.setMaxVideo(PelmeVexConfig.getConfigObj().getMaxVideos());
        ConfigValidationResult configValidationResult =
                validateConfigBeforeInitAndCallInitFailForInvalid(PelmeVexConfig.getConfigObj(),
                        mRewardedVideoManager);

        // On an invalid config nothing below runs: no activity is stored, no timer starts and the
        // SDK is not initialized.
        if (!configValidationResult.isValid()) {
            return;
        }

        mActivity = activity;
        // This timer is cancelled by onAdReady or onAdUnavailable for the RV zone.
        startRVTimer(mRewardedVideoManager);
        PelmevexAPI.getInstance().onResume(activity);
        // Set before initSDK, so the flag is already in place whenever onStarted arrives.
        mDidInitRV = true;

        // If onStarted has already run, success is reported here directly instead of waiting for
        // the callback.
        if (mDidInitSuccess && mRewardedVideoManager != null)
        {
            mRewardedVideoManager.onRewardedVideoInitSuccess(this);
        }
        // the SDK is already initializing, so request the rewarded video zone right away
        if (mDidInit)
        {
            PelmevexAPI.getInstance().load(activity, PelmeVexConfig.getConfigObj().getRVZone(), new HashMap<String, Object>());
        }
        // initSDK does nothing once mDidInit is set, so repeated init calls do not initialize the
        // SDK again.
        initSDK(activity);
    }

    @Override
    public void showRewardedVideo() {

    }

    @Override
    public boolean isRewardedVideoAvailable() {

        // Availability is turned on by onAdReady and off by onAdUnavailable and by
        // showRewardedVideo.
        boolean isAdAvailable = mRewardedVideoHelper.isVideoAvailable();
        log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName() + ":isRewardedVideoAvailable():" +isAdAvailable, 1);
        return isAdAvailable;
    }

    @Override
    public void showRewardedVideo(String placementId) {

        //set placement name for callback use
        mRewardedVideoHelper.setPlacementName(placementId);

        log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName() + ":showRewardedVideo(placement:" + placementId + ")", 1);

        String rvZone = PelmeVexConfig.getConfigObj().getRVZone();
        // mActivity is the activity last stored by an init call or onResume.
        PelmevexAPI.getInstance().show(mActivity, rvZone);

                // set RV unavailable
        boolean shouldNotify = mRewardedVideoHelper.increaseCurrentVideo();
        // Because || short-circuits, setVideoAvailability(false) runs only when
        // increaseCurrentVideo returned false. For example, if increaseCurrentVideo returns true,
        // availability is not touched here, and the listener is still told the helper's current
        // value.
        shouldNotify = shouldNotify || mRewardedVideoHelper.setVideoAvailability(false);

        if (shouldNotify && mRewardedVideoManager != null) {
            mRewardedVideoManager.onVideoAvailabilityChanged(mRewardedVideoHelper.isVideoAvailable(), this);
        }


    }

    @Override
    public void release(Activity activity) {

        log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName() + ":release()", 1);

        // Only the RV listener and the singleton reference are dropped. The interstitial listener,
        // mActivity and the init flags stay on this object.
        mRewardedVideoManager = null;
        mInstance = null;

    }

    @Override
    public void onResume(Activity activity) {
        log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName() + ":onResume()", 1);


// Besides forwarding to the SDK, this refreshes mActivity for later load and show calls.
PelmevexAPI.getInstance().onResume(activity);
        mActivity = activity;
    }

    @Override
    public void onPause(Activity activity) {
        log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName() + ":onPause()", 1);

        PelmevexAPI.getInstance().onPause(activity);
    }
//===========Rewarded Video END======================================================================
//===========Segments================================================================================
    @Override
    public void setAge(int age){
    }

    @Override
    public void setGender(String gender){
    }

    @Override
    public void setMediationSegment(String segment){
    }
//===========Segments END============================================================================
// Pelmevex ListenersLogic


    @Override
    public void onAdRewardConfirmation(String zone)
    {

        SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.INTERNAL, "onAdRewardConfirmation", 1);
        // TextUtils.isEmpty covers both null and an empty string. Such zones are logged at level 2
        // and ignored, as in the other zone-based callbacks.
        if (TextUtils.isEmpty(zone))
        {
            SupersonicLoggerManager
                    .getLogger()
                    .log(
                            SupersonicLogger.SupersonicTag.INTERNAL,
                            "onAdRewardConfirmation : Pelmevex return empty string",
                            2);
            return;
        }
        if (zone.equals(PelmeVexConfig.getConfigObj().getRVZone()))
        {
            if (mRewardedVideoManager != null)
            {
                // Uses the placement name saved by the last showRewardedVideo, so the reward is
                // reported against that placement.
                Placement currentPlacement = mRewardedVideoConfig.getRewardedVideoPlacement(mRewardedVideoHelper.getPlacementName());
                // notify Developer with onRewardedVideoAdRewarded(Placement placement)
                mRewardedVideoManager.onRewardedVideoAdRewarded(currentPlacement, this);
            }
        } else if (zone.equals(PelmeVexConfig.getConfigObj().getISZone()))
        {

        }

    }

    @Override
    public void onAdClosed(String zone)
    {

        SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.INTERNAL, "onAdClosed", 1);
        if (TextUtils.isEmpty(zone))
        {
            SupersonicLoggerManager
                    .getLogger()
                    .log(
                            SupersonicLogger.SupersonicTag.INTERNAL,
                            "onAdClosed : Pelmevex return empty string",
                            2);
            return;
        }
        // A zone that matches neither configured zone falls through both branches and is ignored.
        if (zone.equals(PelmeVexConfig.getConfigObj().getRVZone()))
        {
            // notify Developer with onRewardedVideoAdClosed
            if (mRewardedVideoManager != null)
            {
                mRewardedVideoManager.onRewardedVideoAdClosed(this);
            }
            // Right after an RV close the next RV ad is requested, so availability can return
            // through onAdReady.
            PelmevexAPI.getInstance().load(mActivity, PelmeVexConfig.getConfigObj().getRVZone(),new HashMap<String, Object>());
        } else if (zone.equals(PelmeVexConfig.getConfigObj().getISZone()))
        {
            if (mInterstitialManager != null)
            {
                mInterstitialManager.onInterstitialClose(this);

            }

        }
    }

    @Override
    public void onAdReady(String zone) {
        SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.INTERNAL, "onAdReady : " + zone, 1);
        if (TextUtils.isEmpty(zone)) {
            SupersonicLoggerManager
                    .getLogger()
                    .log(
                            SupersonicLogger.SupersonicTag.INTERNAL,
                            "onAdReady : Pelmevex return empty string",
                            2);
            return;
        }
        if (zone.equals(PelmeVexConfig.getConfigObj().getRVZone()))
        {
            // cancel RV timer (because video came back)
            cancelRVTimer();

            // set RV available (if it was unavailable before) and call Supersonic.onRewardedVideoAvailabilityChanged(true)
            boolean shouldTriggerCallback = mRewardedVideoHelper.setVideoAvailability(true);
            if (shouldTriggerCallback && mRewardedVideoManager != null)
            {
                mRewardedVideoManager.onVideoAvailabilityChanged(mRewardedVideoHelper.isVideoAvailable(), this);
            }

        } else if (zone.equals(PelmeVexConfig.getConfigObj().getISZone())) {
            cancelISLoadTimer();
            // The IS timer is cancelled on any IS-zone ready, but readiness is reported only if
            // loadInterstitial set mDidCallLoadIS and a listener exists.
            if (mInterstitialManager != null && mDidCallLoadIS)
            {
                // Cleared first so that a second ready event for the same load reports nothing.
                mDidCallLoadIS = false;
                mIsISReady = true;
                mInterstitialManager.onInterstitialReady(this);
            }
        }

    }

    @Override
    public void onAdUnavailable(String zone)
    {

        SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.INTERNAL, "onAdUnavailable", 1);
        if (TextUtils.isEmpty(zone))
        {
            SupersonicLoggerManager
                    .getLogger()
                    .log(
                            SupersonicLogger.SupersonicTag.INTERNAL,
                            "onAdUnavailable : Pelmevex return empty string",
                            2);
            return;
        }

        if (zone.equals(PelmeVexConfig.getConfigObj().getRVZone()))
        {
            // cancel RV timer (because the load has finished)
            cancelRVTimer();

            // set RV unavailable (if it was available before) and notify the availability change
            boolean shouldTriggerCallback = mRewardedVideoHelper.setVideoAvailability(false);
            if (shouldTriggerCallback && mRewardedVideoManager != null)
            {
                mRewardedVideoManager.onVideoAvailabilityChanged(mRewardedVideoHelper.isVideoAvailable(), this);
            }

        } else if (zone.equals(PelmeVexConfig.getConfigObj().getISZone())) {
            // Every IS-zone unavailable event with a listener set is reported as a load failure.
            if (mInterstitialManager != null)
            {

                mInterstitialManager.onInterstitialLoadFailed(ErrorBuilder.buildLoadFailedError("Interstitial"), this);

            }
        }
    }

    @Override
    public void onStarted(String zone) {
        SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.INTERNAL, "onStarted", 1);
        // The zone argument is not used. Each ad type whose init ran before the SDK started gets
        // one success report, then its flag is cleared; RV also issues its first load here.
        if (mDidInitRV)
        {
            if (mRewardedVideoManager != null)
            {
                mRewardedVideoManager.onRewardedVideoInitSuccess(this);
            }
            PelmevexAPI.getInstance().load(mActivity, PelmeVexConfig.getConfigObj().getRVZone(), new HashMap<String, Object>());
            mDidInitRV = false;

        }
        if (mDidInitIS)
        {
            if (mInterstitialManager != null)
            {
                mInterstitialManager.onInterstitialInitSuccess(this);
            }
            mDidInitIS =false;
        }
        // From here on, init calls report success themselves instead of waiting for this callback.
        mDidInitSuccess = true;
    }

    @Override
    public void onAdShown(String zone)
    {
        SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.INTERNAL, "onAdShown", 1);
        if (TextUtils.isEmpty(zone))
        {
            SupersonicLoggerManager
                    .getLogger()
                    .log(
                            SupersonicLogger.SupersonicTag.INTERNAL,
                            "onAdShown : Pelmevex return empty string",
                            2);
            return;
        }
        if (zone.equals(PelmeVexConfig.getConfigObj().getRVZone())) {
            if (mRewardedVideoManager != null)
            {
                mRewardedVideoManager.onRewardedVideoAdOpened(this);

            }
        } else if (zone.equals(PelmeVexConfig.getConfigObj().getISZone())) {
            if (mInterstitialManager != null)
            {
                // For interstitials, a single shown event produces both the open and the
                // show-success notifications.
                mInterstitialManager.onInterstitialOpen(this);
                mInterstitialManager.onInterstitialShowSuccess(this);
            }
        }


    }

//===========/End Rewarded Video=====================================================================
//===========/Interstitial===========================================================================

    @Override
    public void setInterstitialListener(InterstitialManagerListener interstitialListener)
    {
        this.mInterstitialManager = interstitialListener;
    }

    @Override
    public synchronized void initInterstitial(Activity activity, String appKey, String userId)
    {
        ConfigValidationResult configValidationResult =
                validateConfigBeforeInitAndCallInitFailForInvalid(PelmeVexConfig.getConfigObj(),
                        mInterstitialManager);

        // An invalid config returns before the activity is stored or the SDK is initialized.
        if (!configValidationResult.isValid()) {
            return;
        }

        mActivity = activity;
        PelmevexAPI.getInstance().onResume(activity);

        // If the SDK has already started, IS init success is reported here directly.
        if (mDidInitSuccess && mInterstitialManager != null)
        {
            mInterstitialManager.onInterstitialInitSuccess(this);
        }
        initSDK(activity);
// Set after initSDK. onStarted clears it once it reports IS init success.
mDidInitIS =true;
    }

    @Override
    public void loadInterstitial()
    {
        String isZone = PelmeVexConfig.getConfigObj().getISZone();
        // Set before load so that the IS-zone onAdReady can tell the load was requested.
        mDidCallLoadIS = true;
        PelmevexAPI.getInstance().load(mActivity,isZone,new HashMap<String, Object>());
    }

    @Override
    public void showInterstitial()
    {

    }

    @Override
    public void showInterstitial(String placementId)
    {
        String isZone = PelmeVexConfig.getConfigObj().getISZone();
        // Cleared before show, so isInterstitialReady returns false until a new IS load completes.
        mIsISReady = false;
        PelmevexAPI.getInstance().show(mActivity,isZone);
    }

    @Override
    public boolean isInterstitialReady()
    {
        return mIsISReady;
    }
//===========/Interstitial===========================================================================

    private synchronized void initSDK(Activity activity)
    {
        // mDidInit is set before initialize is called, so every later call returns at once, even
        // if initialize throws.
        if (!mDidInit) {
            mDidInit = true;

            // App id and base URL are both read from the rewarded video settings, including when
            // only interstitial was initialized.
            String appId = PelmeVexConfig.getConfigObj().getAppId();
            String baseUrl = PelmeVexConfig.getConfigObj().getBaseUrl();

            log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName() + ":init(appId:" + appId + ", baseUrl:" + baseUrl, 1);

            PelmevexAPI.getInstance().initialize(activity, baseUrl, appId, this);
        }
    }




}
