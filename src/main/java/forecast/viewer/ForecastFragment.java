package forecast.viewer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import fxcs.bigfoot.mountainforecastviewer.forecastviewer.ForecastViewerActivity;
import settings.AppPreferences;

/**
 * One forecast page: a WebView that loads the URL stored under key "A" using the last saved text
 * zoom.
 */
public class ForecastFragment extends Fragment {

    public static final int UNSET = 0;
    public WebView webView;
    public String url;
    public PagerInstaller updater;
    public AppPreferences zoomStore;

    @Override
    public final void onViewStateRestored(Bundle bundle) { super.onViewStateRestored(bundle); }

    @Override
    public final void onPause() {
        // remember the text zoom so the next page opens with it
        int textZoom = webView.getSettings().getTextZoom();
        // Stored under key "A", the same key read in onCreateView(); apply() writes in the background.
        AppPreferences.preferences.edit().putInt("A", textZoom).apply();
        super.onPause();
    }

    public ForecastFragment() {
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        url = getArguments().getString("A");
        FragmentActivity activity = getActivity();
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
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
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

        // A page that the fragment manager restores was not made by getItem(), so it takes the
        // screen's installer. The client is attached in both cases; the URL is loaded unless saved
        // history is restored.
        if (updater == null) {
            updater = ((ForecastViewerActivity) getActivity()).pagerInstaller;
        }
        webView.setWebViewClient(new ProgressWebClient(updater, progress));
        if (bundle == null || webView.restoreState(bundle) == null) {
            webView.loadUrl(url);
        }
        return view;
    }

    @Override
    public final void onResume() { super.onResume(); }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saves the WebView history so that recreation takes the restoreState branch in onCreateView().
     */
    @Override
    public final void onSaveInstanceState(Bundle bundle) { webView.saveState(bundle); }
}
