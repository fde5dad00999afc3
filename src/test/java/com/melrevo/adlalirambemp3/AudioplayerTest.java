/*
 * Drives the Audioplayer activity and one of its subclasses through Robolectric. `launchWith` puts
 * a two-track playlist into PlaylistManager's static current playlist before the activity is
 * built, so the activity shows that playlist instead of expanding its resource arrays. The tests
 * then click or long-click rows and check three results: the service intent started, the status
 * text, and the detail dialog. Track details are read off the main thread, so these tests wait
 * through `Host.idleUntil` or idle the main looper before asserting. The last test checks that
 * ColumnGridLayoutManager keeps its span counts when its views are detached and attached again.
 */
package com.melrevo.adlalirambemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** The player screen: its track list, play, and the details of a track. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    /**
     * An empty file that really exists in the app's files directory, standing for a local track.
     */
    private File local;
    /**
     * A path in the same directory that is never created, for the "file not found" paths.
     */
    private String missing;

    @Before
    public void setUp() throws Exception {
        // Clears the static playlist, so one test's playlist cannot reach the next; the
        // first-start test needs it to be null.
        PlaylistManager.setCurrentPlaylist(null);
        local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "local.mp3");
        local.createNewFile();
        missing = new File(local.getParent(), "missing.mp3").getPath();
    }

    /**
     * `paths` should have two entries, to match the fixed titles "One"/"Two", descriptions
     * "d1"/"d2" and types.
     */
    private <T extends Audioplayer> T launchWith(Class<T> type, String... paths) {
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("test", "Test")
                .setTracks(paths, new String[] {"One", "Two"}, new String[] {"d1", "d2"},
                        new String[] {"audio/mpeg", "audio/mpeg"}).build());
        return Robolectric.buildActivity(type).setup().get();
    }

    private static RecyclerView tracks(Audioplayer activity) {
        return activity.findViewById(R.id.tracks);
    }

    private static String status(Audioplayer activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    /**
     * Reads a field of the dialog shown most recently, which is the details dialog in these tests.
     */
    private static String detail(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartExpandsTheTrackListAndSavesIt() throws Exception {
        // With no current playlist, the activity starts the expanding service, and
        // `runStartedServices` runs it.
        Audioplayer activity = Robolectric.buildActivity(Audioplayer.class).setup().get();
        Host.runStartedServices();
        String[] titles = activity.getResources().getStringArray(R.array.track_titles);
        // Expects one row per title in the resource array, in the same order.
        assertEquals(titles.length, tracks(activity).getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) tracks(activity).getChildAt(i)).getText().toString());
        // The expansion must also have been saved under PLAYLIST_FILE.
        assertTrue(activity.getFileStreamPath(Audioplayer.PLAYLIST_FILE).exists());
    }

    @Test
    public void clickPlaysTheTrackOrShowsWhyNot() {
        Audioplayer activity = launchWith(Audioplayer.class, "https://example.com/a.mp3", missing);
        // A playable row starts AudioService with the track's URI as data and shows the title in
        // the status line.
        tracks(activity).getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.parse("https://example.com/a.mp3"), started.getData());
        assertEquals("One", status(activity));

        // For a missing file no service is started; the status shows file_not_found formatted with
        // the path.
        tracks(activity).getChildAt(1).performClick();
        assertNull(shadowOf(activity).getNextStartedService());
        assertEquals(activity.getString(R.string.file_not_found, missing), status(activity));
    }

    @Test
    public void longClickShowsTheMetadataOfALocalFile() throws Exception {
        // Metadata is registered only for the local file's path, so the missing file has none.
        ShadowMediaMetadataRetriever.addMetadata(local.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(local.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(local.getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        Audioplayer activity = launchWith(Audioplayer.class, local.getPath(), missing);
        tracks(activity).getChildAt(0).performLongClick();
        // The metadata read finishes on another thread, so the test polls until the dialog flag is
        // set.
        Host.idleUntil(() -> activity.showingDetails);
        assertEquals("One", detail(R.id.detail_title));
        assertEquals("Artist", detail(R.id.detail_artist));
        assertEquals("Album", detail(R.id.detail_album));
        assertEquals("Genre", detail(R.id.detail_genre));
        assertEquals(local.getPath(), detail(R.id.detail_path));

        // Dismissing must clear showingDetails before the second long click is checked.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.showingDetails);
        tracks(activity).getChildAt(1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.showingDetails);
        assertEquals("Two", detail(R.id.detail_title));
        // With no metadata for the missing file the artist field is empty, while the title still
        // comes from the playlist.
        assertEquals("", detail(R.id.detail_artist));
        assertEquals(missing, detail(R.id.detail_path));
    }

    @Test
    public void failedReadShowsTheToast() throws Exception {
        // Makes the retriever throw for the local file, which must produce the toast and no
        // dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(local.getPath()), new IllegalArgumentException());
        Audioplayer activity = launchWith(Audioplayer.class, local.getPath(), missing);
        tracks(activity).getChildAt(0).performLongClick();
        // Waits for the toast, about 5 s at most, because the failure is reported from the
        // background read.
        Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.showingDetails);
    }

    @Test
    public void buildNameScreenPlaysAndShowsItsErrors() {
        // This subclass takes the same playlist; a local path is played as a file URI.
        Audioplayer_1581785378_46826e0ee3 activity =
                launchWith(Audioplayer_1581785378_46826e0ee3.class, local.getPath(), missing);
        tracks(activity).getChildAt(0).performClick();
        assertEquals(Uri.fromFile(local), shadowOf(activity).getNextStartedService().getData());
        assertEquals("One", status(activity));
        tracks(activity).getChildAt(1).performClick();
        // This screen shows its own lastErrorMessage for the missing file, not the file_not_found
        // string.
        assertEquals(activity.lastErrorMessage, status(activity));
        tracks(activity).getChildAt(1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Two", detail(R.id.detail_title));
        // On this screen the path field shows the track's description "d2", not its path.
        assertEquals("d2", detail(R.id.detail_path));
    }

    @Test
    public void trackGridFitsItsColumnsToTheWidthButNeverBelowTheGivenCount() {
        // A plain Activity is enough, since the test only needs a window in which to lay out
        // RecyclerViews.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int screen = activity.getResources().getDisplayMetrics().widthPixels;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // {given count, view width, expected columns}
        int[][] cases = {{2, screen * 3 / 2, 3}, {1, screen * 3, 3}, {3, screen / 2, 3}};
        ColumnGridLayoutManager[] grids = new ColumnGridLayoutManager[cases.length];
        for (int i = 0; i < cases.length; i++) {
            RecyclerView view = new RecyclerView(activity);
            // The manager is also kept in `grids`, so its span count can be read after layout.
            view.setLayoutManager(grids[i] = new ColumnGridLayoutManager(activity, cases[i][0]));
            // Each view gets its case's width as a fixed layout width and a height of 10 px.
            root.addView(view, cases[i][1], 10);
        }
        // The second pass reattaches the same views after they were replaced, so the span counts
        // must still hold after detach and attach.
        for (int attach = 0; attach < 2; attach++) { // then detached and attached again
            activity.setContentView(root);
            // Idling runs the layout pass in which the managers set their span counts.
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < cases.length; i++)
                assertEquals(cases[i][2], grids[i].getSpanCount());
            activity.setContentView(new View(activity));
        }
    }
}
