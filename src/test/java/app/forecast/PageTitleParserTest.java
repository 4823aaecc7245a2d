/*
 * Tests PageTitleParser, which turns the space-separated button names handed over by a page's
 * script into three pager titles. Online, it keeps only a list of exactly three day names;
 * anything else gives "Check Day!" three times. Offline, the titles move left by the calendar days
 * since the region's copy was stored, with blanks at the end.
 */
package app.forecast;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageTitleParserTest {

    private ForecastCache cache;

    @Before
    public void newCache() {
        ForecastCache.instance = null;
        ForecastCache.networkFailed = false;
        cache = new ForecastCache(RuntimeEnvironment.getApplication());
        // Region 5 is the page whose cache entry the offline test back-dates.
        cache.pageIndex = 5;
    }

    private List<String> parse(String names) {
        // A new parser for every call keeps one case's titles out of the next.
        ForecastCache.PageTitleParser parser = cache.new PageTitleParser();
        parser.scriptFinished(names);
        return parser.titles;
    }

    @Test
    public void onlyThreeDayNamesAreKept() {
        List<String> checkDay = Arrays.asList("Check Day!", "Check Day!", "Check Day!");
        assertEquals(Arrays.asList("Tomorrow", "Wednesday", "Thursday"), parse("Tomorrow Wednesday Thursday"));
        // Fallback cases: only two names, a third word that is not a day, or a first word that is
        // not a day.
        assertEquals(checkDay, parse("Today Tuesday"));
        assertEquals(checkDay, parse("Today Tuesday Summary"));
        assertEquals(checkDay, parse("Outlook Tuesday Wednesday"));
        assertEquals(checkDay, parse(""));
    }

    @Test
    public void offlineTitlesMoveByTheCalendarDaysSinceTheCopyWasStored() {
        ForecastCache.networkFailed = true;
        String[][] fromTomorrow = {
                {"Tomorrow", "Wednesday", "Thursday"},
                {"Today", "Wednesday", "Thursday"},
                {"Wednesday", "Thursday", ""},
                {"Thursday", "", ""},
                {"", "", ""},
                {"", "", ""}};
        String[][] fromToday = {
                {"Today", "Tuesday", "Wednesday"},
                {"Tuesday", "Wednesday", ""},
                {"Wednesday", "", ""},
                {"", "", ""},
                {"", "", ""},
                {"", "", ""}};
        // Example: stored one day ago, "Tomorrow Wednesday Thursday" reads "Today", "Wednesday",
        // "Thursday"; stored two days ago, "Today Tuesday Wednesday" reads "Wednesday", "", "".
        // From five days on every title is blank.
        for (int days = 0; days < fromTomorrow.length; days++) {
            Calendar stored = Calendar.getInstance();
            // Subtracting DAY_OF_MONTH steps back whole calendar days rather than multiples of 24
            // hours.
            stored.add(Calendar.DAY_OF_MONTH, -days);
            cache.entries.put(ForecastCache.cacheKey(ForecastCache.buildUrl(5)), cache.new CacheEntry(stored.getTimeInMillis()));
            assertEquals("Tomorrow, " + days + " days", Arrays.asList(fromTomorrow[days]), parse(String.join(" ", fromTomorrow[0])));
            assertEquals("Today, " + days + " days", Arrays.asList(fromToday[days]), parse(String.join(" ", fromToday[0])));
        }
    }
}
