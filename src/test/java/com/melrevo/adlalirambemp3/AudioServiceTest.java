/*
 * Checks how AudioService drives Robolectric's shadow MediaPlayer across two start commands. A
 * create listener collects every player the service makes, so the test can inspect the first and
 * second player separately. The static playlist hooks `onPlaylistLoaded` and `onPlaylistExpanded`
 * are called before each start command, because the service reads the repeat flag when it starts
 * playback.
 */
package com.melrevo.adlalirambemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** AudioService plays what it is started with, looping while the loaded playlist repeats. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Builds a playlist with no tracks, id "p" and name "P"; the tests use only its repeat flag.
     */
    private static Playlist playlist(boolean repeat) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p", "P");
        builder.repeat = repeat;
        return builder.build();
    }

    @Test
    public void playsEachStartAndLoopsWhileTheLoadedPlaylistRepeats() {
        Uri uri = Uri.parse("https://example.com/a.mp3");
        // Registers a 1000 ms track with zero preparation delay for this URI, so the shadow player
        // can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer in creation order, so index 0 is the first start's player and
        // index 1 the second's.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Playlist repeating = playlist(true);
        AudioService.onPlaylistLoaded(repeating);
        PlaylistManager.setCurrentPlaylist(repeating);

        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class,
                new Intent().setData(uri)).create().startCommand(0, 1);
        // Running the main looper delivers the prepared callback that moves the player to STARTED.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(State.STARTED, shadowOf(players.get(0)).getState());
        assertTrue(players.get(0).isLooping());

        // replaced by its expansion, which decides from now on
        AudioService.onPlaylistExpanded(playlist(false));
        // A second start with start id 2 must release the first player (END) and create a new one,
        // which follows the non-repeating expansion.
        service.withIntent(new Intent().setData(uri)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        assertEquals(State.STARTED, shadowOf(players.get(1)).getState());
        assertFalse(players.get(1).isLooping());

        // Destroying the service must release the player it still holds.
        service.destroy();
        assertEquals(State.END, shadowOf(players.get(1)).getState());
    }
}
