package fxcs.bigfoot.mountainforecastviewer.forecastviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import app.forecast.ForecastCache;
import app.forecast.ForecastRegions;
import forecast.viewer.ForecastFragment;
import forecast.viewer.ProgressWebClient;
import settings.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class ForecastViewerTest {

    @Before
    public void resetStaticState() {
        ForecastCache.instance = null;
        ForecastCache.networkFailed = false;
        AppPreferences.instance = null;
    }

    @Test
    public void menuListsSectionsWithTheirRegionsAndOpensTheTappedOne() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ExpandableListAdapter adapter = menu.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        for (int section = 0; section < 2; section++) {
            assertEquals(ForecastRegions.sectionNames[section], name(adapter.getGroup(section)));
            assertEquals(5, adapter.getChildrenCount(section));
            for (int region = 0; region < 5; region++) {
                assertEquals(ForecastRegions.regionNames.get(section * 5 + region), name(adapter.getChild(section, region)));
            }
        }
        ExpandableListView list = menu.getExpandableListView();
        // Flat position 8 is the second region of the second section: the seventh region.
        list.performItemClick(null, 8, 0);
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(ForecastViewerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(6, started.getIntExtra(ForecastViewerActivity.REGION, -1));
    }

    private static Object name(Object row) {
        return ((Map<?, ?>) row).get("name");
    }

    @Test
    public void offlineRegionInstallsThreePagesOfItsForecast() throws Exception {
        ForecastViewerActivity viewer = openViewer(3).get();
        finishDownload(viewer);
        assertTrue(ForecastCache.networkFailed);
        assertNotNull(viewer.viewPager.getAdapter());
        assertEquals(3, viewer.pagerAdapter.getCount());
        // Moving to the last page destroys the first, whose slot is cleared.
        viewer.viewPager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(viewer.pagerAdapter.fragments[0]);
        for (int page = 1; page < 3; page++) {
            ForecastFragment fragment = viewer.pagerAdapter.fragments[page];
            assertEquals(ForecastCache.buildUrl(3), shadowOf(fragment.webView).getLastLoadedUrl());
            assertTrue(shadowOf(fragment.webView).getWebViewClient() instanceof ProgressWebClient);
        }
    }

    static ActivityController<ForecastViewerActivity> openViewer(int region) {
        Intent intent = new Intent().putExtra(ForecastViewerActivity.REGION, region);
        return Robolectric.buildActivity(ForecastViewerActivity.class, intent).setup();
    }

    static void finishDownload(ForecastViewerActivity viewer) throws Exception {
        viewer.pagerInstaller.cache.downloadTask.get();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
