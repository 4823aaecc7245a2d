/*
 * Tests ForecastCache against a local HTTP server. A stored page is reused for five minutes and
 * then fetched again, and offline it still serves until it is four days old. A broken download
 * keeps the old copy and its age, a failed network stops all further requests, and a new cache
 * adopts or deletes the files it finds. Each test starts with no shared cache and the network flag
 * cleared, since both are static.
 */
package app.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ForecastCacheTest {

    private static final long MINUTE = 60 * 1000L;
    private static final long DAY = 24 * 60 * MINUTE;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Counts the requests the server answers, which shows whether openCached went to the network
     * or used the stored copy.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String page = "first";
    private boolean cutShort;
    private String url;

    @Before
    public void startServer() throws Exception {
        ForecastCache.instance = null;
        ForecastCache.networkFailed = false;
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            if (cutShort) {
                // Half the page, then the connection drops.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body, 0, body.length / 2);
                exchange.getResponseBody().flush();
                throw new IOException("connection lost");
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Any path reaches the handler registered at "/".
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/forecast/text";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void storedPageIsUsedForFiveMinutesThenFetchedAgain() throws Exception {
        ForecastCache cache = new ForecastCache(context);
        String key = ForecastCache.cacheKey(url);
        assertEquals("first", read(cache.openCached(url)));
        assertEquals("first", read(context.openFileInput(key)));
        page = "second";
        assertEquals("first", read(cache.openCached(url)));
        assertEquals(1, requests.get());

        // Moving checkedAt six minutes back puts the entry outside the five-minute window. The
        // next call therefore fetches again: requests goes from 1 to 2 and the stored file is
        // overwritten.
        cache.entries.get(key).checkedAt -= 6 * MINUTE;
        assertEquals("second", read(cache.openCached(url)));
        assertEquals(2, requests.get());
        assertEquals("second", read(context.openFileInput(key)));
    }

    @Test
    public void offlineTheStoredCopyServesUntilItIsFourDaysOld() throws Exception {
        ForecastCache cache = new ForecastCache(context);
        String key = ForecastCache.cacheKey(url);
        read(cache.openCached(url));
        // With the server stopped, the fetch below fails. The stale copy still answers, and
        // networkFailed becomes true.
        server.stop(0);

        cache.entries.get(key).checkedAt -= 6 * MINUTE;
        assertEquals("first", read(cache.openCached(url)));
        assertTrue(ForecastCache.networkFailed);

        // At four days and one minute old the copy is over the limit: openCached returns null and
        // drops both the entry and its file.
        cache.entries.put(key, cache.new CacheEntry(System.currentTimeMillis() - 4 * DAY - MINUTE));
        assertNull(cache.openCached(url));
        assertFalse(cache.entries.containsKey(key));
        assertFalse(context.getFileStreamPath(key).exists());
    }

    @Test
    public void aDownloadCutShortKeepsTheStoredCopyAndItsAge() throws Exception {
        ForecastCache cache = new ForecastCache(context);
        String key = ForecastCache.cacheKey(url);
        read(cache.openCached(url));
        // Back-dating storedAt by one day shows that the failed download left the entry's age
        // alone, not just its content.
        long storedAt = System.currentTimeMillis() - DAY;
        cache.entries.put(key, cache.new CacheEntry(storedAt));
        page = "second page";
        cutShort = true;
        assertEquals("first", read(cache.openCached(url)));
        assertTrue(ForecastCache.networkFailed);
        assertEquals(storedAt, cache.entries.get(key).storedAt);
    }

    @Test
    public void nothingIsFetchedOnceTheNetworkHasFailed() {
        ForecastCache cache = new ForecastCache(context);
        // With the flag already set, openCached makes no request and adds no entry for a page it
        // has never stored.
        ForecastCache.networkFailed = true;
        assertNull(cache.openCached(url));
        assertEquals(0, requests.get());
        assertTrue(cache.entries.isEmpty());
    }

    @Test
    public void newCacheDropsPagesOverFourDaysOldAndSkipsOtherFiles() throws Exception {
        // Two names the cache treats as its own and one it ignores, as the assertions below show.
        String[] names = {"0000000A", "0000000B", "notes.txt"};
        for (String name : names) {
            context.openFileOutput(name, Context.MODE_PRIVATE).close();
        }
        long now = System.currentTimeMillis();
        // Expected results: 0000000A, just over four days old, is deleted; 0000000B, three days
        // old, is kept with storedAt equal to its file time; notes.txt stays although it is nine
        // days old.
        assertTrue(context.getFileStreamPath("0000000A").setLastModified(now - 4 * DAY - MINUTE));
        context.getFileStreamPath("0000000B").setLastModified(now - 3 * DAY);
        context.getFileStreamPath("notes.txt").setLastModified(now - 9 * DAY);

        ForecastCache cache = new ForecastCache(context);
        assertFalse(context.getFileStreamPath("0000000A").exists());
        assertEquals(1, cache.entries.size());
        assertEquals(new File(context.getFilesDir(), "0000000B").lastModified(), cache.entries.get("0000000B").storedAt);
        assertTrue(context.getFileStreamPath("notes.txt").exists());
    }
}
