package forecast.viewer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.n_2;
import androidx.fragment.app.q_2;

import settings.AppPreferences;

/**
 * One forecast page: a WebView that loads the URL stored under key "A" using the last saved text
 * zoom.
 */
public class ForecastFragment extends n_2 {

    public static final int UNSET = 0;
    public WebView webView;
    public String url;
    public PagerInstaller updater;
    public AppPreferences zoomStore;

    @Override
    public final void D(Bundle bundle) { F = true; }

    @Override
    public final void C() {
        // remember the text zoom so the next page opens with it
        int textZoom = webView.getSettings().getTextZoom();
        // Stored under key "A", the same key read in w(); apply() writes in the background.
        AppPreferences.preferences.edit().putInt("A", textZoom).apply();
        F = true;
    }

    public ForecastFragment() {
    }

    @Override
    public final void u(Context context) {
        super.u(context);
    }

    @Override
    public final void v(Bundle bundle) {
        super.v(bundle);
        url = i.getString("A");
        q_2 activity = g();
        // shared preferences singleton, created on first use
        AppPreferences preferences;
        // The check and the creation run under one lock, so only one instance is ever built.
        synchronized (AppPreferences.class) {
            if (AppPreferences.instance == null) {
                AppPreferences.instance = new AppPreferences(activity);
            }
            preferences = AppPreferences.instance;
        }
        zoomStore = preferences;
    }

    @Override
    public final View w(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(fxcs.bigfoot.mountainweatherviewer.R.layout.frag_single_forecast, viewGroup, false);
        ProgressBar progress = view.findViewById(fxcs.bigfoot.mountainweatherviewer.R.id.progressFrag);
        webView = view.findViewById(fxcs.bigfoot.mountainweatherviewer.R.id.webViewComponent);
        // File access and universal file URL access stay off; content arrives through the web
        // client rather than from local files.
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(true);
        // An https page may never load http resources.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(false);

        // set the current zoom level, the last one used
        webView.getSettings().setTextZoom(AppPreferences.preferences.getInt("A", 100));

        // The client is attached only on a fresh start; the URL is loaded in both cases.
        if (bundle != null) {
            webView.restoreState(bundle);
        } else {
            webView.setWebViewClient(new ProgressWebClient(updater, progress));
        }
        webView.loadUrl(url);
        return view;
    }

    @Override
    public final void B() { F = true; }

    @Override
    public final void s() {
        F = true;
    }

    @Override
    public final void x() {
        F = true;
    }

    /**
     * Saves the WebView history so that recreation takes the restoreState branch in w().
     */
    @Override
    public final void A(Bundle bundle) { webView.saveState(bundle); }
}
