/*
 * Test helpers that make a Robolectric WebView act as if a page had loaded or an ad had called the
 * SDK. finishLoading fires the page client's onPageFinished and then drains the main looper.
 * callShownAd takes the WebView from the newest dialog, invokes a named method on the object
 * registered under the JavaScript name, and then lets background work settle through Wait.
 */
package helpers;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the renderer's part, which Robolectric has none of.
 */
public final class Renderer {

    /**
     * The page has finished loading.
     */
    public static WebView finishLoading(WebView page) {
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        // Idling runs whatever the client's callback posted to the main thread before the page is
        // handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /**
     * The shown ad page calls the SDK's JavaScript interface (none when call is null); returns the page.
     */
    public static WebView callShownAd(String call) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The ad dialog's content view must hold the WebView as its first child, or this cast
        // fails.
        WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        if (call != null) {
            Object sdk = shadowOf(page).getJavascriptInterface("PelmeVexSDK");
            // getMethod finds only public methods with no parameters, so call must name such a
            // method on the interface object.
            Method method = sdk.getClass().getMethod(call);
            method.setAccessible(true);
            method.invoke(sdk);
        }
        Wait.settle();
        return page;
    }
}
