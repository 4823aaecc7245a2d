/*
 * Tests one forecast page of region 0, opened with no server reachable. Its ForecastWebClient
 * answers requests from the cache or with a bundled fallback page, turns link taps into hints or
 * outside views, shows progress while loading, and logs errors. A recreated screen restores the
 * page it was on, and text zoom carries through AppPreferences to the next screen. Static state is
 * cleared before each test because the cache, the network flag and the preferences are shared.
 */
package forecast.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import app.forecast.ForecastCache;
import fxcs.bigfoot.mountainforecastviewer.forecastviewer.ForecastViewerActivity;
import fxcs.bigfoot.mountainforecastviewer.forecastviewer.ForecastViewerTest;
import fxcs.bigfoot.mountainweatherviewer.R;
import settings.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class ForecastPageTest {

    private ActivityController<ForecastViewerActivity> controller;
    private ForecastFragment page;
    private ForecastWebClient client;

    @Before
    public void openOfflineRegion() throws Exception {
        ForecastCache.instance = null;
        ForecastCache.networkFailed = false;
        AppPreferences.instance = null;
        // finishDownload waits for the title download and runs the main looper, so the pager and
        // its first fragment exist before they are read.
        controller = ForecastViewerTest.openViewer(0);
        ForecastViewerTest.finishDownload(controller.get());
        page = controller.get().pagerAdapter.fragments[0];
        // The client is read back from the WebView's shadow, so it is the object the page
        // installed.
        client = (ForecastWebClient) shadowOf(page.webView).getWebViewClient();
    }

    private static WebResourceRequest request(String url) {
        // Methods returning boolean answer false and every other call answers the parsed Uri,
        // which serves getUrl.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? (Object) false : Uri.parse(url));
    }

    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void requestsAreAnsweredFromTheCacheElseWithTheBundledPage() throws Exception {
        ForecastCache cache = ForecastCache.instance;
        String cached = "https://www.mwis.org.uk/images/area.png";
        // Writing the file under the URL's cache key and adding an entry makes the image count as
        // stored without any download.
        try (OutputStream out = page.getContext().openFileOutput(ForecastCache.cacheKey(cached), Context.MODE_PRIVATE)) {
            out.write("picture".getBytes(StandardCharsets.UTF_8));
        }
        cache.entries.put(ForecastCache.cacheKey(cached), cache.new CacheEntry(cached));

        WebResourceResponse response = client.shouldInterceptRequest(page.webView, request(cached));
        assertEquals("picture", body(response));
        // The MIME type follows the URL's extension: png gives image/png.
        assertEquals("image/png", response.getMimeType());

        // The region's own page was never stored, so the bundled page answers. An extension that
        // maps to no known type also falls back to text/html.
        response = client.shouldInterceptRequest(page.webView, ForecastCache.buildUrl(0));
        assertTrue(body(response).contains("No forecast available"));
        assertEquals("text/html", response.getMimeType());
        assertEquals("text/html", client.interceptUrl(page.webView, "https://www.mwis.org.uk/x.longext").getMimeType());
    }

    @Test
    public void linkTapsShowHintsOrOpenOutside() {
        // A day link on the site shows the swipe hint and a forecasts link shows the menu hint.
        // Both return true, so the WebView does not load them.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request("https://www.mwis.org.uk/text.asp?day=2")));
        assertEquals("Swipe the screen left or right to change the forecast viewed.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        assertTrue(client.shouldOverrideUrlLoading(page.webView, "https://www.mwis.org.uk/forecasts/x/text/"));
        AlertDialog menuHint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Return to main menu to select another forecast area.", shadowOf(menuHint).getMessage().toString());

        assertTrue(client.shouldOverrideUrlLoading(page.webView, "https://example.org/about"));
        // An address off the site goes to another app as ACTION_VIEW and opens no dialog: the
        // latest dialog is still the menu hint.
        Intent outside = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/about", outside.getDataString());
        assertTrue(menuHint == ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void progressBarShowsWhileAPageLoads() {
        View progress = page.getView().findViewById(R.id.progressFrag);
        // The bar is VISIBLE after onPageStarted and INVISIBLE, not GONE, after onPageFinished.
        client.onPageStarted(page.webView, page.url, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(page.webView, page.url);
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    @Test
    public void aRecreatedPageShowsItsSavedPageThroughTheCache() throws Exception {
        String followed = page.url + "?day=2";
        // Pushing a URL into the shadow's history stands in for a link the user followed. recreate
        // then saves and restores the WebView state.
        shadowOf(page.webView).pushEntryToHistory(followed);
        controller.recreate();
        ForecastFragment restored = (ForecastFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
        assertEquals(followed, restored.webView.getUrl());
        ForecastWebClient restoredClient = (ForecastWebClient) shadowOf(restored.webView).getWebViewClient();
        // The restored client still answers through the cache, so the region page, never stored,
        // gets the fallback.
        assertTrue(body(restoredClient.shouldInterceptRequest(restored.webView, request(page.url))).contains("No forecast available"));
    }

    @Test
    public void textZoomIsSavedOnPauseAndOpensTheNextPage() throws Exception {
        assertEquals(100, page.webView.getSettings().getTextZoom());
        // Every page that is open saves its own zoom when it pauses.
        for (ForecastFragment open : controller.get().pagerAdapter.fragments) {
            // Slots of pages the pager has destroyed are null and are skipped.
            if (open != null) {
                open.webView.getSettings().setTextZoom(140);
            }
        }
        controller.pause();
        // The zoom is read back from the key the pages save under, showing that 140 reached the
        // shared preferences.
        assertEquals(140, AppPreferences.preferences.getInt("A", 0));

        // Only the cache is cleared. AppPreferences keeps its static preferences, so the next
        // screen, for region 1, opens at 140.
        ForecastCache.instance = null;
        ForecastViewerActivity next = ForecastViewerTest.openViewer(1).get();
        ForecastViewerTest.finishDownload(next);
        assertEquals(140, next.pagerAdapter.fragments[0].webView.getSettings().getTextZoom());
    }

    @Test
    public void pageErrorsAreLogged() {
        ShadowLog.clear();
        // An anonymous WebResourceError supplies the code and description. The client writes
        // exactly one line under the tag SFF, beginning with the method's name.
        client.onReceivedError(page.webView, request(page.url), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return android.webkit.WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        assertEquals(1, ShadowLog.getLogsForTag("SFF").size());
        assertTrue(ShadowLog.getLogsForTag("SFF").get(0).msg.startsWith("  onReceivedError()"));
    }
}
