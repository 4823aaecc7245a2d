/*
 * Tests the menu and the forecast screen under Robolectric: the menu's groups and the region index
 * it sends, an offline screen installing three pages, and day names from a stored page becoming
 * page titles. It also checks that a cancelled download installs nothing and that a script error
 * still installs the pager, with blank titles. openViewer and finishDownload are also used by
 * ForecastPageTest to reach a ready page.
 */
package fxcs.bigfoot.mountainforecastviewer.forecastviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.widget.TextView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import androidx.viewpager.widget.PagerTitleStrip;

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
        // Two sections of five regions each, in ForecastRegions order.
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
        // Flat positions count group rows too: section 0 is at 0 with its regions at 1 to 5, and
        // section 1 is at 6, so position 8 is row 1 of section 1, sent as 1*5+1 = 6.
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(ForecastViewerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(6, started.getIntExtra(ForecastViewerActivity.REGION, -1));
    }

    private static Object name(Object row) {
        return ((Map<?, ?>) row).get("name");
    }

    @Test
    public void offlineRegionInstallsThreePagesOfItsForecast() throws Exception {
        // No copy is stored and no server runs, so the download fails and networkFailed is set.
        // The pager is still installed with three pages.
        ForecastViewerActivity viewer = openViewer(3).get();
        finishDownload(viewer);
        assertTrue(ForecastCache.networkFailed);
        assertNotNull(viewer.viewPager.getAdapter());
        assertEquals(3, viewer.pagerAdapter.getCount());
        // Moving to the last page destroys the first, whose slot is cleared.
        viewer.viewPager.setCurrentItem(2, false);
        // Idling lets the pager finish the page change. Page 0 is then outside the one
        // neighbouring page a ViewPager keeps by default, so its slot is cleared.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(viewer.pagerAdapter.fragments[0]);
        for (int page = 1; page < 3; page++) {
            ForecastFragment fragment = viewer.pagerAdapter.fragments[page];
            // Each remaining page has loaded the region's URL and has a ProgressWebClient
            // attached.
            assertEquals(ForecastCache.buildUrl(3), shadowOf(fragment.webView).getLastLoadedUrl());
            assertTrue(shadowOf(fragment.webView).getWebViewClient() instanceof ProgressWebClient);
        }
    }

    @Test
    public void dayNamesFromThePageAreShownOverThePages() throws Exception {
        storePage(2, "<div class='ButtonGroupBar'><button>Today</button></div>");
        ForecastViewerActivity viewer = openViewer(2).get();
        finishDownload(viewer);
        // With a copy stored just now, the download finishes without installing a pager; the
        // adapter stays null until the script reports the names.
        assertNull(viewer.viewPager.getAdapter());
        // The hidden WebView's script hands the button names over.
        viewer.pagerInstaller.cache.titleParser.scriptFinished("Today Tuesday Wednesday");
        // Idling runs the installation that follows the names. The strip then shows the current
        // title at child 1 and the next one at child 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tuesday", viewer.pagerAdapter.getPageTitle(1));
        PagerTitleStrip strip = (PagerTitleStrip) viewer.viewPager.getChildAt(0);
        assertEquals("Today", ((TextView) strip.getChildAt(1)).getText().toString());
        assertEquals("Tuesday", ((TextView) strip.getChildAt(2)).getText().toString());
    }

    @Test
    public void cancelledDownloadInstallsNoPager() throws Exception {
        storePage(1, "<p>forecast</p>");
        ActivityController<ForecastViewerActivity> left = openViewer(1);
        ForecastCache.PageNameDownloadTask leftTask = left.get().pagerInstaller.cache.downloadTask;
        // Destroying the screen runs onDestroy, which cancels its task.
        left.destroy();
        assertTrue(leftTask.isCancelled());

        ForecastViewerActivity viewer = openViewer(1).get();
        finishDownload(viewer);
        // Cancelling even after the download has finished stops the later names from installing a
        // pager.
        viewer.pagerInstaller.cache.downloadTask.cancel(false);
        viewer.pagerInstaller.cache.titleParser.scriptFinished("Today Tuesday Wednesday");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(viewer.viewPager.getAdapter());
    }

    @Test
    public void scriptErrorStillInstallsThePager() throws Exception {
        storePage(4, "<p>forecast</p>");
        ForecastViewerActivity viewer = openViewer(4).get();
        finishDownload(viewer);
        ForecastCache.PageNameDownloadTask task = viewer.pagerInstaller.cache.downloadTask;
        ForecastCache.PageTitleParser parser = viewer.pagerInstaller.cache.titleParser;
        // The console error is reported as handled, and the pager is still installed. The parser
        // is the same object with an empty title list, so titles read "". networkFailed stays
        // false because the stored copy served without a fetch.
        assertTrue(shadowOf(task.webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("ReferenceError", "page", 1, ConsoleMessage.MessageLevel.ERROR)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(viewer.viewPager.getAdapter());
        assertTrue(parser == viewer.pagerInstaller.cache.titleParser && parser.titles.isEmpty());
        assertEquals("", viewer.pagerAdapter.getPageTitle(0));
        assertFalse(ForecastCache.networkFailed);
    }

    /** Stores a copy of the region's page as the cache would, checked just now. */
    static void storePage(int region, String html) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The file goes under the URL's cache key with the current time as its modified time,
        // which a new cache takes as storedAt.
        try (OutputStream out = context.openFileOutput(ForecastCache.cacheKey(ForecastCache.buildUrl(region)), Context.MODE_PRIVATE)) {
            out.write(html.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static ActivityController<ForecastViewerActivity> openViewer(int region) {
        Intent intent = new Intent().putExtra(ForecastViewerActivity.REGION, region);
        // setup runs create, start and resume, so onCreate has already started the download task.
        return Robolectric.buildActivity(ForecastViewerActivity.class, intent).setup();
    }

    public static void finishDownload(ForecastViewerActivity viewer) throws Exception {
        // get blocks until the task's background work ends. Idling the main looper then runs the
        // task's result handling and whatever it posted.
        viewer.pagerInstaller.cache.downloadTask.get();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
