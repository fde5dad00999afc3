/*
 * Activity that shows the current playlist as a one-column list and drives playback and the
 * details dialog. On create it listens for PlaylistManager's local broadcasts, then either shows
 * the loaded playlist or asks the manager to load the saved file; a NOT_LOADED reply makes it
 * build and expand a fresh playlist. Playing goes through MediaResolver and then AudioService.
 * Details show dialog 3 (progress) while metadata is read on a pool thread, then dialog 2, filled
 * by the callbacks that infoCallback, noInfo and infoFailed create, so a subclass can swap them.
 */
package com.melrevo.adlalirambemp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;
import java.util.List;

/*
    The player screen: lists the current playlist's tracks; a click plays one, a long click shows
    its details. Without a playlist it loads the saved one, or expands the app's track list.
 */
public class Audioplayer extends Activity {
    static final String PLAYLIST_FILE = "playlist.json";
    private static final String PLAYLIST_ID = "audioplayer";
    /**
     * The six views of the details layout, in the order setDetails fills them.
     */
    private static final int[] DETAIL_IDS = {R.id.detail_title, R.id.detail_artist,
            R.id.detail_album, R.id.detail_genre, R.id.detail_comment, R.id.detail_path};

    // set by the media resolver's callback when a track can't be played
    String mediaErrorMessage;
    String detailTitle = "";
    String detailArtist = "";
    String detailAlbum = "";
    String detailGenre = "";
    String detailComment = "";
    String detailPath = "";
    boolean showingDetails;

    private TextView statusView;
    private final TrackAdapter adapter = new TrackAdapter();
    private View detailsView;
    /**
     * Installed on the details dialog each time it is shown, so it must be set before
     * showDialog(2).
     */
    private DialogInterface.OnDismissListener detailsListener;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlaylistManager.PLAYLIST_NOT_LOADED.equals(intent.getAction()))
                expandPlaylist();
            else
                showPlaylist();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        statusView = findViewById(R.id.status);
        RecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        tracks.setAdapter(adapter);
        IntentFilter filter = new IntentFilter(PlaylistManager.PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.PLAYLIST_EXPANDED);
        filter.addAction(PlaylistManager.PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so the reply can't arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        if (PlaylistManager.getCurrentPlaylist() == null)
            startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        else
            showPlaylist();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showPlaylist() {
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        // Without a current playlist the list is emptied rather than left stale.
        adapter.setTracks(playlist != null ? playlist.tracks : Collections.<AudioItem>emptyList());
    }

    /*
        No saved playlist: expand an empty one from the app's track list and save it
     */
    private void expandPlaylist() {
        // The current playlist is set before the expansion starts, so from now on it is no longer
        // null.
        PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.app_name)).build());
        Intent intent = new Intent(PlaylistManager.ACTION_EXPAND, null, this, PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
        intent.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
        intent.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        intent.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // PLAYLIST_FILE is also the file onCreate asks to load, so both steps use one file.
        intent.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    void showStatus(String text) {
        statusView.setText(text);
    }

    void play(AudioItem item) {
        // Cleared first so only an error reported while resolve runs is shown; one reported later
        // is not.
        mediaErrorMessage = null;
        MediaResolver.resolve(this, item, new PlayCallback(this, item));
        if (mediaErrorMessage != null)
            showStatus(mediaErrorMessage);
    }

    /*
        Shows what plays and starts playing it
     */
    static void startAudioPlaying(Audioplayer activity, AudioItem item, MediaResult result) {
        activity.showStatus(item.title);
        // AudioService replaces whatever it is playing with this Uri.
        activity.startService(new Intent(activity, AudioService.class).setData(result.uri));
    }

    /*
        Shows the progress dialog, then the details: read off the main thread from a local file
     */
    void showDetails(final AudioItem item) {
        // The progress dialog stays up until a callback removes it.
        showDialog(3);
        if (!new File(item.path).isFile()) {
            // Called from a click on the UI thread, so this runs at once.
            runOnUiThread(noInfo(item));
            return;
        }
        // The callbacks are made here on the UI thread, before the pool task starts.
        final InfoCallback callback = infoCallback(item);
        final Runnable failed = infoFailed();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                final TrackMetadata metadata = TrackMetadata.read(item.path);
                runOnUiThread(() -> callback.onTrackInfo(metadata));
            } catch (RuntimeException ex) {
                runOnUiThread(failed);
            }
        });
    }

    InfoCallback infoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    Runnable noInfo(AudioItem item) {
        return new NoTrackInfo(this, item);
    }

    Runnable infoFailed() {
        return new TrackInfoFailed(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            final Dialog details = new AlertDialog.Builder(this).setView(getDetailsView()).create();
            // The dismiss listener is attached at show time, so it picks up whatever
            // detailsListener holds at that moment.
            details.setOnShowListener(dialog -> details.setOnDismissListener(detailsListener));
            return details;
        }
        if (id == 3) {
            // Each callback removes dialog 3 rather than dismissing it, so a new one is built the
            // next time.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    private View getDetailsView() {
        // Inflated once and reused; showDialog caches the details dialog, so setDetails updates
        // the view it already shows.
        if (detailsView == null)
            detailsView = getLayoutInflater().inflate(R.layout.track_details, null);
        return detailsView;
    }

    void setDetails(String... values) {
        View view = getDetailsView();
        // values must hold at least six entries, one per DETAIL_IDS view.
        for (int i = 0; i < DETAIL_IDS.length; i++)
            ((TextView) view.findViewById(DETAIL_IDS[i])).setText(values[i]);
    }

    void bindDetails() {
        setDetails(detailTitle, detailArtist, detailAlbum, detailGenre, detailComment, detailPath);
    }

    void onDetailsClosed() {
        showingDetails = false;
    }

    static void clearDetails(Audioplayer activity) {
        activity.setDetails("", "", "", "", "", "");
    }

    static void addDetailsListener(final Audioplayer activity) {
        // Replaced on each call; only the latest listener is used.
        activity.detailsListener = dialog -> activity.onDetailsClosed();
    }

    /*
        A track's title; a click plays it, a long click shows its details
     */
    private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        private List<AudioItem> tracks = Collections.emptyList();

        void setTracks(List<AudioItem> tracks) {
            this.tracks = tracks;
            // The given list is kept as is and every row is rebound.
            notifyDataSetChanged();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            // Listeners are set on each bind because holders are reused for other rows.
            holder.itemView.setOnClickListener(view -> play(item));
            holder.itemView.setOnLongClickListener(view -> {
                showDetails(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(android.R.id.text1);
        }
    }
}
