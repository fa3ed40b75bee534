/*
 * Process-wide singleton that runs the SDK session. initialize starts the service and a runtime,
 * then fetches the manifest on a single worker thread. load, on the same worker, finds the zone's
 * ad source in that manifest and runs the VAST workflow. show takes the ready ad and displays it
 * in a full-screen dialog. Listener calls go to the main thread through tell, and showing holds
 * the displayed page so that onResume and onPause can reach it.
 */
package com.pelmevex.android.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.manifest.Manifest;
import com.pelmevex.android.service.manifest.VastAdSource;
import com.pelmevex.android.service.scripting.ScriptManager;
import com.pelmevex.android.workflow.PelmeVexRuntime;
import com.pelmevex.android.workflow.VastAdState;
import com.pelmevex.android.workflow.VastWorkflow;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's public calls. Work runs off the main thread; the listener hears of it later, on the
 * main thread.
 */
public class PelmevexAPI {
	private static PelmevexAPI instance;

	private final Handler mainThread = new Handler(Looper.getMainLooper());
	/**
	 * One thread runs tasks in submission order, so a load submitted after initialize reads the
	 * manifest only once the fetch has finished or failed.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private PelmeVexRuntime runtime;
	private IAdEventsListener listener;
	private Activity activity;
	private WebView showing;

	public static synchronized PelmevexAPI getInstance() {
		if (instance == null) {
			instance = new PelmevexAPI();
		}
		return instance;
	}

	/**
	 * Starts a session and fetches the manifest under baseUrl; then reports onStarted.
	 */
	public void initialize(Activity activity, final String baseUrl, String appId, final IAdEventsListener listener) {
		this.activity = activity;
		this.listener = listener;
		PelmeVexService.start(activity, appId);
		runtime = new PelmeVexRuntime(listener);
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					runtime.getManifestManager().load(runtime.getHttpClient(), baseUrl);
				} catch (Exception e) {
					Loggy.service("could not load the manifest from " + baseUrl, e);
				}
				// Posted even when the fetch threw, so the listener always hears that initialize
				// finished.
				tell(new Runnable() {
					@Override
					public void run() {
						listener.onStarted(null);
					}
				});
			}
		});
	}

	/**
	 * Loads the zone's ad; the params become the service's keywords.
	 */
	public void load(Activity activity, final String zone, HashMap<String, Object> params) {
		Map<String, String> keywords = new HashMap<String, String>();
		for (Map.Entry<String, Object> param : params.entrySet()) {
			// Each value is turned to text with String.valueOf, so 5 becomes "5" and a null value
			// becomes "null".
			keywords.put(param.getKey(), String.valueOf(param.getValue()));
		}
		PelmeVexService.setKeywords(keywords);
		worker.execute(new Runnable() {
			@Override
			public void run() {
				Manifest manifest = runtime.getManifestManager().getManifest();
				VastAdSource source = manifest == null ? null : manifest.getAdSource(zone);
				// A missing manifest or missing zone source ends in the runtime's unavailable
				// report, and the workflow does not run.
				if (source == null) {
					Loggy.workflow("no ad source for zone " + zone);
					runtime.adUnavailable(zone);
					return;
				}
				new VastWorkflow().process(new VastAdState(manifest.getDeveloper().getCode(), zone, source), runtime);
			}
		});
	}

	/**
	 * Shows the zone's ready ad full screen over the activity; the ad is used up.
	 */
	public void show(Activity activity, final String zone) {
		final VastAdState ad = runtime.takeReadyAd(zone);
		if (ad == null) {
			runtime.adUnavailable(zone);
			return;
		}
		// The activity passed in is preferred; a null one falls back to the activity last stored
		// by initialize, onResume or onPause.
		final Dialog dialog = new Dialog(activity != null ? activity : this.activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		final WebView page = new WebView(dialog.getContext());
		page.getSettings().setJavaScriptEnabled(true);
		page.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void complete() {
				// Methods exposed to JavaScript run on a WebView background thread, so both post
				// their work to the main thread through tell.
				tell(new Runnable() {
					@Override
					public void run() {
						listener.onAdRewardConfirmation(zone);
					}
				});
			}

			@JavascriptInterface
			public void close() {
				tell(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
					}
				});
			}
		}, ScriptManager.INTERFACE_NAME);
		page.loadDataWithBaseURL(ad.getLocalUrl(), ad.getReplacedHtml(), "text/html", "UTF-8", null);
		dialog.setContentView(page);
		// The back key cancels the dialog, which dismisses it too.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface closed) {
				// Clears showing before destroying the page, so later onResume or onPause calls
				// skip the destroyed WebView.
				showing = null;
				page.destroy();
				listener.onAdClosed(zone);
			}
		});
		dialog.show();
		showing = page;
		// Posted rather than called, so onAdShown reaches the listener on a later main-loop turn,
		// after show has returned.
		tell(new Runnable() {
			@Override
			public void run() {
				listener.onAdShown(zone);
			}
		});
	}

	public void onResume(Activity activity) {
		this.activity = activity;
		if (showing != null) {
			showing.onResume();
		}
	}

	public void onPause(Activity activity) {
		this.activity = activity;
		if (showing != null) {
			showing.onPause();
		}
	}

	private void tell(Runnable event) {
		mainThread.post(event);
	}
}
