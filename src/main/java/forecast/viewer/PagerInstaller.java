/*
 * Holds a forecast index, its host screen and the forecast cache singleton, and rebuilds the
 * host's pager adapter on request.
 */
package forecast.viewer;

import app.forecast.ForecastCache;
import fxcs.bigfoot.mountainforecastviewer.forecastviewer.ForecastViewerActivity;

public final class PagerInstaller {

    public ForecastHost activity;
    public int index;
    public ForecastCache cache;

    public PagerInstaller(ForecastHost host, int index) {
        this.activity = host;
        this.index = index;
        synchronized (ForecastCache.class) {
            this.cache = ForecastCache.instance;
        }
    }

    public final void installPager() {
        // The host must be a ForecastViewerActivity, or this cast throws.
        ForecastViewerActivity forecastViewerActivity = (ForecastViewerActivity)this.activity;
        if (!(forecastViewerActivity.isFinishing() || forecastViewerActivity.isDestroyed())) {
            // Nothing happens once the activity is finishing or destroyed. Otherwise the new
            // adapter takes the activity's own installer, which need not be this one, and
            // pagerTask is posted to run later on the view pager's thread.
            forecastViewerActivity.pagerAdapter = new ForecastPagerAdapter(
                    forecastViewerActivity.getSupportFragmentManager(), forecastViewerActivity.pagerInstaller);
            forecastViewerActivity.viewPager.post(forecastViewerActivity.pagerTask);
        }
    }
}
