/*
 * Keeps a single MediaPlayer per service: each start with a Uri releases the old player, prepares
 * a new one asynchronously and starts it once prepared. The loop flag comes from the static
 * playlist set by the two callbacks, or from PlaylistManager's current one when neither has run.
 */
package com.melrevo.adlalirambemp3;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/*
    Plays the Uri it is started with; a new start replaces what plays. The playlist managers tell
    it which playlist is loaded, and its track loops when that playlist's repeat is set.
 */
public class AudioService extends Service {
    // the playlist that was loaded or expanded last
    private static Playlist playlist;
    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /*
        A playlist was replaced by its expansion
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    private static Playlist getPlaylist() {
        return playlist != null ? playlist : PlaylistManager.getCurrentPlaylist();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without data leaves the current playback running.
        if (intent != null && intent.getData() != null) {
            releasePlayer();
            Playlist current = getPlaylist();
            player = new MediaPlayer();
            // Read once per track; changing repeat later doesn't affect the track already playing.
            player.setLooping(current != null && current.repeat);
            player.setOnPreparedListener(MediaPlayer::start);
            try {
                player.setDataSource(this, intent.getData());
                player.prepareAsync();
            } catch (IOException ex) {
                ex.printStackTrace();
                // A failed data source leaves no player, so nothing plays.
                releasePlayer();
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
