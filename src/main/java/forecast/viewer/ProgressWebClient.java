/*
 * Shows a progress bar while a page loads and hides it when loading finishes, keeping its parent's
 * cache-backed request handling and link handling. Load errors and loss of the render process are
 * logged under one tag and otherwise left to the default handling.
 */
package forecast.viewer;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ProgressBar;

public final class ProgressWebClient extends ForecastWebClient {

    public final ProgressBar bar;

    public ProgressWebClient(PagerInstaller pagerInstaller, ProgressBar progressBar) {
        super(pagerInstaller);
        this.bar = progressBar;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        // Only page completion hides the bar; an error report does not hide it on its own.
        this.bar.setVisibility(ProgressBar.INVISIBLE);
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        this.bar.setVisibility(ProgressBar.VISIBLE);
    }

    @Override
    public final void onReceivedError(
            WebView webView,
            WebResourceRequest webResourceRequest,
            WebResourceError webResourceError) {
        super.onReceivedError(webView, webResourceRequest, webResourceError);
        Log.e("SFF", "  onReceivedError()" + webResourceError.toString());
    }

    @Override
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        Log.e("SFF", "  onRenderProcessGone()" + renderProcessGoneDetail.toString());
        // The returned value tells the WebView whether the app handled the loss; here that choice
        // is left to the parent.
        return super.onRenderProcessGone(webView, renderProcessGoneDetail);
    }

}
