/*
 * Shows one region's forecast. onCreate makes sure the shared ForecastCache exists, points it at
 * this region and at a new PagerInstaller, and then starts the cache's download task for the
 * region. The pager has no adapter until pagerTask runs. onDestroy cancels the task, so it relies
 * on onCreate having created one.
 */
package fxcs.bigfoot.mountainforecastviewer.forecastviewer;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.forecast.ForecastCache;
import forecast.viewer.ForecastHost;
import forecast.viewer.ForecastPagerAdapter;
import forecast.viewer.PagerInstaller;
import fxcs.bigfoot.mountainweatherviewer.R;

/**
 * The forecast screen of one region: its three day pages in a swipeable pager, installed once the
 * day titles have been read from the region's page.
 */
public class ForecastViewerActivity extends FragmentActivity implements ForecastHost {

    /** Intent extra: the region's index in ForecastRegions. */
    public static final String REGION = "region";

    public PagerInstaller pagerInstaller;
    public ForecastPagerAdapter pagerAdapter;
    public ViewPager viewPager;
    /**
     * The lambda reads viewPager and pagerAdapter when it runs, not when it is built, so both may
     * be assigned later; before it runs the pager shows nothing.
     */
    public final Runnable pagerTask = () -> viewPager.setAdapter(pagerAdapter);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forecast_viewer);
        viewPager = findViewById(R.id.pager);
        int region = getIntent().getIntExtra(REGION, 0);
        // Locking on the class stops two screens from both creating a cache. The new object is not
        // kept here; it is read back through pagerInstaller.cache below.
        synchronized (ForecastCache.class) {
            if (ForecastCache.instance == null) {
                new ForecastCache(this);
            }
        }
        pagerInstaller = new PagerInstaller(this, region);
        ForecastCache cache = pagerInstaller.cache;
        // pageIndex and callback are set before execute so both are in place when the task starts.
        // Because the cache is shared, they overwrite whatever an earlier screen left on it.
        cache.pageIndex = region;
        cache.callback = pagerInstaller;
        cache.downloadTask = cache.new PageNameDownloadTask();
        cache.downloadTask.execute(region);
    }

    @Override
    protected void onDestroy() {
        // Passing true allows a running download to be interrupted. This relies on onCreate having
        // set downloadTask.
        pagerInstaller.cache.downloadTask.cancel(true);
        super.onDestroy();
    }
}
