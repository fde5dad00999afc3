/*
 * Tests AudioCacheService through the AudioCacheApi its binder returns. Each test seeds a uniquely
 * named map with URL downloaded and locked at a real file or at an undeletable path, and makes
 * that map current. It then checks the broadcasts, the entry's state and the notices sent to the
 * status listener.
 */
package com.melrevo.adlalirambemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.melrevo.adlalirambemp3.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioCacheService's own work, through the API its binder hands out and its start intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String URL = "http://example.com/song.mp3";
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> sent = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheApi api;
    private File file;

    @Before
    public void bind() throws Exception {
        // Only these three actions are recorded, and only the first recorded broadcast is
        // inspected.
        IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.ACTION_DELETED);
        filter.addAction(AudioCacheService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The IBinder is a ServiceBinder whose object is the AudioCacheApi; the generic cast is
        // unchecked.
        api = ((ServiceBinder<AudioCacheApi>) controller.get().onBind(new Intent())).getService();
        api.setStatusListener((key, status) -> statuses.add(key + " " + status));
        // A real file in the app's files directory, so its deletion can be observed.
        file = File.createTempFile("song", ".mp3", app.getFilesDir());
    }

    @After
    public void unbind() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Makes current a map named name with URL downloaded to path and locked. */
    private void seed(String name, String path) {
        // Capacity 10 is enough that nothing gets evicted.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(URL, path);
        map.setLocked(URL, true);
        map.setStatus(URL, CacheStatus.DOWNLOADED);
        // A different name in each test keeps the tests from sharing a map.
        AudioCacheService.registerMap(name, map);
        api.switchCache(name);
    }

    private void assertSent(String action) {
        // Every checked broadcast must carry the URL and the file's path as extras.
        assertEquals(action, sent.get(0).getAction());
        assertEquals(URL, sent.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(file.getPath(), sent.get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void startDownloadOfCachedUrlReportsItAlreadyInCache() {
        seed("cached", file.getPath());
        // For a URL that is already downloaded, startDownload returns true without starting a
        // service or entering the foreground.
        assertTrue(api.startDownload(URL, false, false, null));
        // LocalBroadcastManager delivers through the main looper, so the looper must be idled
        // before sent is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sent.size());
        assertSent(AudioCacheService.ACTION_ALREADY_IN_CACHE);
        // The entry moves to READY, and the listener hears exactly that one change.
        assertEquals(CacheStatus.READY, api.getCacheItem(URL).status);
        assertEquals(Arrays.asList(URL + " READY"), statuses);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());
    }

    @Test
    public void deleteIntentDeletesFileAndUnlocksEntry() throws Exception {
        seed("deleting", file.getPath());
        controller.get().onStartCommand(new Intent(AudioCacheService.ACTION_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, URL), 0, 1);
        // The delete intent is handled asynchronously, so the test waits for the first broadcast.
        Host.idleUntil(() -> !sent.isEmpty());
        assertFalse(file.exists());
        assertSent(AudioCacheService.ACTION_DELETED);
        // A deleted entry is unlocked and READY, but it stays in the map.
        assertFalse(api.getCacheItem(URL).locked);
        assertEquals(CacheStatus.READY, api.getCacheItem(URL).status);
        assertEquals(Arrays.asList(URL + " READY"), statuses);

        // a file already gone counts as deleted
        api.setLocked(URL, true);
        assertTrue(api.deleteCache(URL));
        assertFalse(api.getCacheItem(URL).locked);
        // A URL the map doesn't hold returns false.
        assertFalse(api.deleteCache("http://example.com/unknown.mp3"));
    }

    @Test
    public void deleteThatFailsReportsErrorAndKeepsEntryLocked() throws Exception {
        File folder = new File(app.getFilesDir(), "full");
        // File.delete can't remove a directory that still holds a file, so deleting the seeded
        // path fails.
        assertTrue(new File(folder, "inside").mkdirs());
        seed("failing", folder.getPath());
        // deleteCache still returns true; the failure arrives later as an ACTION_ERROR broadcast
        // whose message names the path.
        assertTrue(api.deleteCache(URL));
        Host.idleUntil(() -> !sent.isEmpty());
        assertEquals(AudioCacheService.ACTION_ERROR, sent.get(0).getAction());
        assertTrue(sent.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains(folder.getPath()));
        // A failed delete leaves the entry locked.
        assertTrue(api.getCacheItem(URL).locked);
    }
}
