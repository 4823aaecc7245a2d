package forecast.viewer;

import androidx.fragment.app.FragmentManager;

import app.forecast.ForecastCache;
import fxcs.bigfoot.mountainforecastviewer.forecastviewer.ForecastViewerActivity;

/**
 * Carries the host, a page index and the shared forecast cache to the pager and the web clients.
 */
public final class PagerInstaller {

    public ForecastHost activity;
    public int index;
    public ForecastCache cache;

    public PagerInstaller(ForecastHost host, int n) {
        this.activity = host;
        this.index = n;
        ForecastCache sharedCache;
        // The shared cache is read once under the class lock, so a later replacement is not seen
        // by this installer.
        synchronized (ForecastCache.class) {
            sharedCache = ForecastCache.instance;
        }
        this.cache = sharedCache;
    }

    public final void installPager() {
        // The host must be a ForecastViewerActivity; any other host throws ClassCastException.
        ForecastViewerActivity forecastViewerActivity = (ForecastViewerActivity)this.activity;
        // Skips setup on a finishing or destroyed activity, so no adapter is built and nothing is
        // posted to a dead view.
        if (!(forecastViewerActivity.isFinishing() | forecastViewerActivity.isDestroyed())) {
            forecastViewerActivity.getApplicationContext();
            FragmentManager manager = forecastViewerActivity.getSupportFragmentManager();
            PagerInstaller pagerInstaller = forecastViewerActivity.pagerInstaller;
            forecastViewerActivity.pagerAdapter = new ForecastPagerAdapter(manager, pagerInstaller);
            forecastViewerActivity.viewPager.post(forecastViewerActivity.pagerTask);
        }
    }
}
