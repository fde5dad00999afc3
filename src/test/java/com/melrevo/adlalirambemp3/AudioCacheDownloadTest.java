/*
 * Runs AudioCacheService end to end against a local HTTP server. Each test sends start intents or
 * calls the service directly, drives the started work with Host helpers, then checks the
 * broadcasts, cache-item state, written files and the download notification. setUp starts the
 * server and a fresh service and records every cache broadcast action in order. tearDown unblocks
 * the server, stops it, destroys the service and clears the static cache maps, so no state carries
 * over between tests.
 */
package com.melrevo.adlalirambemp3;

import static com.melrevo.adlalirambemp3.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.melrevo.adlalirambemp3.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Downloads and cache files through AudioCacheService, with a local HTTP server and the test as host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {
    /**
     * setUp fills this with 7s and every path serves it, so a downloaded file must equal SONG byte
     * for byte.
     */
    private static final byte[] SONG = new byte[3000];
    private static final int ID = R.id.audio_download_notification;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds /slow.mp3 after its first 1000 bytes until counted down; tearDown counts it down so a
     * blocked handler does not wait out its 10 s.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Broadcast actions in the order they arrive, compared as whole lists.
     */
    private final List<String> actions = new ArrayList<>();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(SONG, (byte) 7);
        // Port 0 binds any free port, and url() reads the real port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only /page.mp3 is labelled text/html, which the service treats as an error; every
            // other path is audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
            // The Content-Length is always 3000, which the cancel test sees as the progress
            // maximum.
            exchange.sendResponseHeaders(200, SONG.length);
            OutputStream out = exchange.getResponseBody();
            // The first 1000 bytes are flushed before any wait, so a download shows progress while
            // /slow.mp3 is held.
            out.write(SONG, 0, 1000);
            out.flush();
            try {
                if (path.equals("/slow.mp3"))
                    release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            out.write(SONG, 1000, SONG.length - 1000);
            exchange.close();
        });
        server.start();
        // Clearing LocalBroadcastManager's singleton makes getInstance build a new one for this
        // application, dropping receivers that earlier tests registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {ACTION_DOWNLOADING, ACTION_DOWNLOADED, ACTION_CANCELLED, ACTION_ERROR, ACTION_SAVED, ACTION_LOADED})
            filter.addAction(action);
        // The filter needs CATEGORY_DEFAULT to match broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        controller.destroy();
        // cacheMaps is static, so without this reset a map registered or loaded in one test would
        // be visible in the next.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    @Test
    public void downloadWritesTheFileInTheForegroundAndAutoplays() throws Exception {
        String url = url("/song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // Sent as a start intent rather than through download(), so the autoplay flag and its
        // PendingIntent travel as extras.
        service.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url)
                .putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay), 0, 1);
        // The service enters the foreground under the download notification ID before any data
        // moves.
        assertEquals(ID, shadowOf(service).getLastForegroundNotificationId());
        Host.runStartedServices();
        // The expected location is the public Music directory plus the URL's last path segment.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "song.mp3");
        assertEquals(file.getPath(), service.getPath(url));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList(ACTION_DOWNLOADING, ACTION_DOWNLOADED), actions);
        assertEquals(CacheStatus.DOWNLOADED, service.getCacheItem(url).status);
        // A finished download is left locked, and AudioCacheMapTest shows that a locked entry is
        // skipped by eviction.
        assertTrue(service.getCacheItem(url).locked);
        // Success fires the autoplay PendingIntent, which shows up as the first broadcast the
        // application recorded.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Once the service leaves the foreground, its notification is gone as well.
        assertNull(notification());
    }

    @Test
    public void htmlPageIsAnError() throws Exception {
        String url = url("/page.mp3");
        service.download(url);
        Host.runStartedServices();
        // The server answers 200, but the text/html type still turns DOWNLOADING into ERROR.
        assertEquals(Arrays.asList(ACTION_DOWNLOADING, ACTION_ERROR), actions);
        assertEquals(CacheStatus.ERROR, service.getCacheItem(url).status);
        // No file remains at the path the item would use.
        assertFalse(new File(service.getPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownloadAndDropsItsFile() throws Exception {
        String url = url("/slow.mp3");
        service.download(url);
        // The downloader is built from the intent that download() started and given start ID 1, so
        // the test controls when its later commands arrive.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, nextStarted()).create().startCommand(0, 1).get();
        // Waits until the first 1000 bytes show in the notification, while the server is still
        // blocked on release.
        Host.idleUntil(() -> notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(CacheStatus.DOWNLOADING, service.getCacheItem(url).status);
        // The progress maximum is the 3000 taken from Content-Length.
        assertEquals(SONG.length, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        service.cancelDownload(url);
        // cancelDownload starts another intent, and handing it to the same downloader as start ID
        // 2 lets the cancel reach the running transfer.
        downloader.onStartCommand(nextStarted(), 0, 2);
        // The server is released only now, so the cancel is seen before the transfer can finish.
        release.countDown();
        Host.idle(downloader);
        assertEquals(CacheStatus.CANCELLED, service.getCacheItem(url).status);
        assertFalse(new File(service.getPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savedCacheLoadsInANewInstanceAndIsNotSavedAgainUnchanged() throws Exception {
        String url = "http://host/a.mp3";
        service.switchCache("c");
        Host.runStartedServices();
        // Actions from switching caches are dropped, so only SAVED and LOADED are compared.
        actions.clear();
        AudioCacheService.getMap("c").setPath(url, "/music/a.mp3");
        service.setStatus(url, 40, CacheStatus.DOWNLOADED);
        service.setLocked(url, true);
        service.onStartCommand(new Intent(ACTION_SAVE_CACHE), 0, 1);
        Host.runStartedServices();
        // With nothing changed since the last save, EXTRA_ONLY_IF_CHANGED starts no service.
        service.onStartCommand(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true), 0, 2);
        assertNull(nextStarted());
        controller.destroy();
        // Unregistering c makes the new instance read the map back from its file instead of
        // reusing the one in memory.
        AudioCacheService.registerMap("c", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.onStartCommand(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "c"), 0, 1);
        service.switchCache("c");
        Host.runStartedServices();
        assertEquals(Arrays.asList(ACTION_SAVED, ACTION_LOADED), actions);
        CacheItem item = service.getCacheItem(url);
        // Path, status, progress 40 and the lock must all survive the save and load.
        assertEquals("/music/a.mp3 DOWNLOADED 40 true", item.path + " " + item.status + " " + item.progress + " " + item.locked);
    }

    @Test
    public void mergeAndDeleteTakesInAnotherFileOnce() throws Exception {
        // The first argument caps the number of entries, as AudioCacheMapTest shows with 3.
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setStatus("http://host/other.mp3", CacheStatus.DOWNLOADED);
        try (OutputStream out = app.openFileOutput("other", Context.MODE_PRIVATE)) {
            other.write(out);
        }
        // An entry of the service's own, set before the merge, must survive it.
        service.setStatus("http://host/own.mp3", CacheStatus.READY);
        service.queueMergeAndDelete("other");
        Host.runStartedServices();
        File file = app.getFileStreamPath("other");
        // The file can still exist after the started services have run, so the test waits for it
        // to go.
        Host.idleUntil(() -> !file.exists());
        assertFalse(file.exists());
        // A merge broadcasts only LOADED.
        assertEquals(Arrays.asList(ACTION_LOADED), actions);
        assertEquals(CacheStatus.DOWNLOADED, service.getCacheItem("http://host/other.mp3").status);
        assertTrue(service.isCached("http://host/own.mp3"));
        // With that file merged and deleted, a second request starts nothing.
        service.queueMergeAndDelete("other");
        assertNull(nextStarted());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String url = url("/song.mp3");
        service.switchCache("a");
        service.download(url);
        // Switching to b before the download runs checks that the result is still written to a,
        // the cache that was current when the download was requested.
        service.switchCache("b");
        Host.runStartedServices();
        AudioCacheMap a = new AudioCacheMap(8, null);
        try (InputStream in = app.openFileInput("a")) {
            a.read(in);
        }
        assertEquals(CacheStatus.DOWNLOADED, a.getStatus(url));
        assertTrue(a.getItem(url).locked);
        // A fresh map's generatePath gives the same value, so the stored path depends only on the
        // URL.
        assertEquals(new AudioCacheMap(8, null).generatePath(url), a.getPath(url));
        assertTrue(actions.contains(ACTION_DOWNLOADED));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent nextStarted() {
        // getNextStartedService removes the intent it returns, so each call yields the next one,
        // and null once none remain.
        return shadowOf(app).getNextStartedService();
    }

    private Notification notification() {
        // Null once the notification under ID has been cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(ID);
    }
}
