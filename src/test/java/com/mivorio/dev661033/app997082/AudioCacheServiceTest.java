/*
 * Drives AudioCacheService under Robolectric against a JDK HttpServer on a free loopback port,
 * which serves an audio body at /a.mp3 and an HTML page at /page.mp3. Each test sends start
 * intents through the ServiceController, and runStartedServices then drains the services the cache
 * service started, calling each one's onHandleIntent on this thread and idling the main looper
 * after each. Results are checked through the local broadcasts the recorder collects, the autoplay
 * broadcasts counted by autoplaysSent, the cached files on disk and the saved map reloaded with
 * AudioCacheMap. setUp fixes the cache file to audio_cache.dat, and tearDown destroys the service,
 * unregisters the recorder and stops the server.
 */
package com.mivorio.dev661033.app997082;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The cache service's jobs, driven by intents as the screens send them, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.mivorio.dev661033.app997082.";
    /**
     * The bytes are never decoded; the tests only check that the cached file holds them unchanged.
     */
    private static final byte[] AUDIO = "not really an mp3, but served as audio".getBytes();

    private HttpServer server;
    private String baseUrl;
    private Application app;
    /**
     * Every recorded local broadcast in arrival order; actions() strips the shared prefix so tests
     * can match on short names.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; the port actually bound is read after start
        // to build baseUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        // An mp3 name answered with status 200 but as text/html: the test for it expects the
        // service to refuse the body by its content type and report an error.
        server.createContext("/page.mp3", exchange -> {
            byte[] page = "<html>moved</html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        // Only the five cache broadcasts are recorded; DEFAULT is listed so broadcasts sent with
        // that category still match the filter.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "SAVED"})
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        // Only create() here, so each test chooses which start command the service gets.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Set before anything runs, so every save in these tests goes to audio_cache.dat unless a
        // test switches the cache.
        service.setCurrentCache("audio_cache.dat");
        // Drains whatever the service started while being created, so each test begins with an
        // empty started-service queue.
        runStartedServices();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a process-wide singleton: leave no receiver behind for the next test.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    /** Runs the services the cache service started, one request at a time, as their queues would. */
    private void runStartedServices() {
        Intent started;
        // Idling first delivers main-thread work already posted, which may start further services.
        shadowOf(Looper.getMainLooper()).idle();
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Each started intent is dispatched by its class name: the matching service is built
            // with that intent and its onHandleIntent called here, so the queue drains
            // synchronously; an intent for any other class is taken off the queue and dropped.
            String name = started.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName()))
                Robolectric.buildService(FileDownloader.class, started).create().get().onHandleIntent(started);
            else if (name.equals(AudioCacheSaver.class.getName()))
                Robolectric.buildService(AudioCacheSaver.class, started).create().get().onHandleIntent(started);
            else if (name.equals(AudioCacheLoader.class.getName()))
                Robolectric.buildService(AudioCacheLoader.class, started).create().get().onHandleIntent(started);
            else if (name.equals(AudioCacheUpdater.class.getName()))
                Robolectric.buildService(AudioCacheUpdater.class, started).create().get().onHandleIntent(started);
            // Idling after each run delivers that service's results to the cache service before
            // the next request is taken, as a real one-at-a-time queue would.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Builds an ACTION_DOWNLOAD_FILE start intent; the autoplay flag is true exactly when a
     * PendingIntent is given, and only then is the PendingIntent attached.
     */
    private Intent download(String url, PendingIntent autoplayIntent) {
        Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD_FILE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplayIntent != null);
        if (autoplayIntent != null)
            intent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplayIntent);
        return intent;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent broadcast : broadcasts)
            actions.add(broadcast.getAction().substring((PREFIX + "AudioCache.broadcast.").length()));
        return actions;
    }

    /**
     * Counts the sends of the test.AUTOPLAY PendingIntent that the shadow application saw, so a
     * test can require playback to be asked for exactly once.
     */
    private int autoplaysSent() {
        int sent = 0;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents())
            if ("test.AUTOPLAY".equals(broadcast.getAction()))
                sent++;
        return sent;
    }

    @Test
    public void downloadIntentCachesTheFileSavesTheEntryAndPlaysOnce() throws Exception {
        String url = baseUrl + "/a.mp3";
        // A broadcast PendingIntent whose firing autoplaysSent counts.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), 0);

        controller.withIntent(download(url, play)).startCommand(0, 1);
        runStartedServices();

        // The cached copy must sit directly in the cache folder and hold the served bytes
        // unchanged.
        File file = new File(service.getItemPath(url));
        assertEquals(new File(service.getCachePath()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(1, autoplaysSent());
        // containsAll rather than equality, so order and extra broadcasts such as repeated
        // DOWNLOADING do not fail the check; the full list is shown in the failure message.
        assertTrue(actions().toString(), actions().containsAll(List.of("DOWNLOADING", "DOWNLOADED", "SAVED")));

        // Reloads the map from its file to prove the entry was written, not only held in the
        // running service.
        AudioCacheMap saved = new AudioCacheMap();
        saved.loadFromFile(app, "audio_cache.dat", null);
        assertTrue(saved.hasItemFlag(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getItemStatus(url));
        assertEquals(file.getPath(), saved.getItemPath(url));
    }

    @Test
    public void anHtmlAnswerIsRefusedAndReportedUnderTheKey() {
        String url = baseUrl + "/page.mp3";

        // No autoplay intent here; only the refusal and how it is reported are checked.
        controller.withIntent(download(url, null)).startCommand(0, 1);
        runStartedServices();

        // The item must end in ERROR with no file left behind, and the last ERROR broadcast must
        // name the URL under extra.FILE and carry a message.
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
        assertFalse(new File(service.getItemPath(url)).exists());
        Intent error = broadcasts.get(actions().lastIndexOf("ERROR"));
        assertEquals(url, error.getStringExtra(PREFIX + "extra.FILE"));
        assertNotNull(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception {
        String url = baseUrl + "/a.mp3";
        // A first download puts a real file in the cache for the delete to remove.
        controller.withIntent(download(url, null)).startCommand(0, 1);
        runStartedServices();
        File file = new File(service.getItemPath(url));
        assertTrue(file.exists());

        // The service deletes on an AsyncTask: run it on this thread, then deliver its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.withIntent(new Intent(AudioCacheService.ACTION_DELETE_FILE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        // The DELETED broadcast carries the URL under EXTRA_FROM_URI, and the service no longer
        // marks the item as cached.
        assertEquals(url, broadcasts.get(actions().indexOf("DELETED")).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(service.getCacheItem(url).cached);
    }

    @Test
    public void aDownloadFinishingAfterTheCacheSwitchedIsRecordedInItsOwnFile() throws Exception {
        String url = baseUrl + "/a.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), 0);
        controller.withIntent(download(url, play)).startCommand(0, 1);
        // The downloader request is taken off the queue before it runs, so the cache can be
        // switched while the download is still pending.
        Intent downloaderRequest = shadowOf(app).getNextStartedService();

        service.setCurrentCache("other_cache.dat");
        // Drains the work the switch started; the held downloader request is not among it, since
        // it was already dequeued.
        runStartedServices();
        // Only now does the download run and finish, after the switch to other_cache.dat.
        Robolectric.buildService(FileDownloader.class, downloaderRequest).create().get().onHandleIntent(downloaderRequest);
        runStartedServices();

        // The entry must land in audio_cache.dat, the cache that asked for the download, while the
        // current cache does not hold it; autoplay must still fire once and DOWNLOADED still be
        // sent.
        AudioCacheMap saved = new AudioCacheMap();
        saved.loadFromFile(app, "audio_cache.dat", null);
        assertTrue(saved.hasItemFlag(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getItemStatus(url));
        assertFalse(service.containsItem(url));
        assertEquals(1, autoplaysSent());
        assertTrue(actions().contains("DOWNLOADED"));
    }

    @Test
    public void aRequestForAFileAlreadyCachedTakesTheDownloadNotificationDown() {
        String url = baseUrl + "/a.mp3";
        controller.withIntent(download(url, null)).startCommand(0, 1);
        runStartedServices();

        // A second request for the same URL once the file is cached.
        controller.withIntent(download(url, null)).startCommand(0, 2);
        runStartedServices();

        // The service is expected to have left the foreground state, which takes the download
        // notification down.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDeleteFinishingAfterTheServiceIsDestroyedStillReportsIt() {
        String url = baseUrl + "/a.mp3";
        controller.withIntent(download(url, null)).startCommand(0, 1);
        runStartedServices();

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The delete starts, then the service is destroyed before the main looper delivers the
        // result; the DELETED broadcast must still arrive after that.
        service.deleteCacheFile(url);
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(actions().contains("DELETED"));
    }

    @Test
    public void aChangeMadeWhileTheSaverRunsIsSavedLater() throws Exception {
        String url = baseUrl + "/a.mp3";
        controller.withIntent(download(url, null)).startCommand(0, 1);
        runStartedServices();

        controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)).startCommand(0, 2);
        // The save request is dequeued and run by hand, so a change can be made after the saver
        // has run.
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // Advances the clock 5 ms so the status change is later in time than that save.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        service.setItemStatus(url, CacheItem.CacheState.PAUSED);
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the service and then draining what it started must write PAUSED to the file.
        controller.destroy();
        runStartedServices();

        AudioCacheMap saved = new AudioCacheMap();
        saved.loadFromFile(app, "audio_cache.dat", null);
        assertEquals(CacheItem.CacheState.PAUSED, saved.getItemStatus(url));
    }

    @Test
    public void aCancelWithoutExtrasStopsTheDownloader() {
        // Built without a start intent; the CANCEL action alone, with no extras, must make the
        // downloader stop itself.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();

        downloader.onStartCommand(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class), 0, 1);

        assertTrue(shadowOf(downloader).isStoppedBySelf());
    }
}
