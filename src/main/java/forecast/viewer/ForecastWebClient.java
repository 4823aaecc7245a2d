/*
 * Serves every WebView resource request from the forecast cache and falls back to a bundled page
 * when the cache holds nothing for the URL. It never lets the WebView follow a link itself. A
 * tapped link either opens an information dialog or goes to another app through a view intent. The
 * content type of each response is guessed from the text after the last dot in the URL.
 */
package forecast.viewer;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Objects;

public class ForecastWebClient extends WebViewClient {

    public PagerInstaller updater;

    public ForecastWebClient(PagerInstaller pagerInstaller) { this.updater = pagerInstaller; }
    /**
     * Does nothing here; a subclass reacts to page completion.
     */
    @Override
    public void onPageFinished(WebView webView, String url) {}

    public final WebResourceResponse interceptUrl(WebView webView, String url) {
        InputStream body;
        InputStream inputStream = this.updater.cache.openCached(url);
        if (inputStream == null) {
            // fall back to the bundled page when nothing is cached
            try {
                body = webView.getContext().getAssets().open("noforecast.html");
            } catch (IOException e) {
                Log.e("FWVC", "shouldInterceptRequestCore " + e);
                // If the bundled page cannot be opened either, the response is built with a null
                // body.
                body = inputStream;
            }
        } else {
            body = inputStream;
        }
        String extension = "html";
        try {
            // Example: a URL ending in style.css gives css; a URL with no dot gives the whole URL,
            // which is longer than five characters and so falls back to html.
            extension = url.substring(url.lastIndexOf('.') + 1);
            if (extension.length() > 5) { extension = "html"; }
        } catch (Exception e) { Log.e("FWVC", e.toString()); }
        return new WebResourceResponse(
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US)),
                "UTF-8",
                body);
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(
            WebView webView,
            WebResourceRequest request) {
        return interceptUrl(webView, request.getUrl().toString());
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        return interceptUrl(webView, url);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Delegates to the URL variant and always returns true, so the WebView never loads a
        // tapped link itself.
        var url = request.getUrl().toString();
        shouldOverrideUrlLoading(view, url);
        return true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        AlertDialog.Builder builder;
        // Checked first, because such a URL does not contain /text/ and would otherwise be sent to
        // another app.
        if (url.toLowerCase(Locale.ENGLISH).contains("/text.asp?")) {
            builder = new AlertDialog.Builder(webView.getContext());
            builder.setTitle("Information").setMessage("Swipe the screen left or right to change the forecast viewed.").setPositiveButton("OK", new InfoDialogListener());
        } else {
            // Throws if no installer was given.
            Objects.requireNonNull(this.updater);

            Intent viewIntent;
            if (!url.toLowerCase(Locale.ENGLISH).contains("/text/")) {
                viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                try {
                    webView.getContext().startActivity(viewIntent);
                } catch (Exception e) {}
                return true;
            }
            // Links containing /text/ stay in the app and only show a hint to return to the menu.
            builder = new AlertDialog.Builder(webView.getContext());
            builder.setTitle("Information").setMessage("Return to main menu to select another forecast area.").setPositiveButton("OK", new MenuDialogListener());
        }
        builder.create().show();
        return true;
    }

}
