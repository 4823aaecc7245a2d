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

/**
 * Answers every page request from the forecast cache instead of the network, and turns link taps
 * into dialogs or external viewers.
 */
public class ForecastWebClient extends WebViewClient {

    public PagerInstaller updater;

    public ForecastWebClient(PagerInstaller pagerInstaller) { this.updater = pagerInstaller; }
    @Override
    public void onPageFinished(WebView webView, String string) {}

    /**
     * Body is the cached stream, else the bundled noforecast.html; the MIME type comes from the
     * text after the last dot in the URL.
     */
    public final WebResourceResponse interceptUrl(WebView webView, String string) {
        InputStream inputStream2;
        InputStream inputStream = this.updater.cache.openCached(string);
        if (inputStream == null) {
            // fall back to the bundled page when nothing is cached
            try {
                inputStream2 = webView.getContext().getAssets().open("noforecast.html");
            } catch (IOException iOException) {
                Log.e("FWVC", "shouldInterceptRequestCore " + iOException);
                // If the asset cannot be opened, the stream stays null and the response has no
                // body.
                inputStream2 = inputStream;
            }
        } else {
            inputStream2 = inputStream;
        }
        String string2 = "html";
        try {
            // Example: ".../area.png" gives "png". A URL with no dot yields the whole URL, and any
            // result over five characters falls back to "html".
            string2 = string.substring(string.lastIndexOf('.') + 1);
            if (string2.length() > 5) { string2 = "html"; }
        } catch (Exception exception) { Log.e("FWVC", exception.toString()); }
        // An extension MimeTypeMap does not know gives a null MIME type.
        return new WebResourceResponse(
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(string2.toLowerCase(Locale.US)),
                "UTF-8",
                inputStream2);
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(
            WebView webView,
            WebResourceRequest request) {
        // Both request overloads go through interceptUrl, so every request is served the same way.
        return interceptUrl(webView, request.getUrl().toString());
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, String string) {
        return interceptUrl(webView, string);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        var url = request.getUrl().toString();
        // The string overload's result is ignored; returning true means the WebView never loads
        // the link itself.
        shouldOverrideUrlLoading(view, url);
        return true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String string) {
        AlertDialog.Builder builder;
        // Links to /text.asp? only show the swipe hint.
        if (string.toLowerCase(Locale.ENGLISH).contains("/text.asp?")) {
            builder = new AlertDialog.Builder(webView.getContext());
            builder.setTitle("Information").setMessage("Swipe the screen left or right to change the forecast viewed.").setPositiveButton("OK", new InfoDialogListener());
        } else {
            // Throws if this client was built without an installer.
            this.updater.getClass();

            Intent viewIntent;
            // Links outside /text/ go to an external viewer; if none can start, the tap is
            // silently dropped.
            if (!string.toLowerCase(Locale.ENGLISH).contains("/text/")) {
                viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(string));
                try {
                    webView.getContext().startActivity(viewIntent);
                } catch (Exception e) {}
                return true;
            }
            // /text/ links show a dialog pointing back to the main menu.
            builder = new AlertDialog.Builder(webView.getContext());
            builder.setTitle("Information").setMessage("Return to main menu to select another forecast area.").setPositiveButton("OK", new MenuDialogListener());
        }
        builder.create().show();
        return true;
    }

}
