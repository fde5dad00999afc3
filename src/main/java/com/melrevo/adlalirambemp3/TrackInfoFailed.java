/*
 * Runnable for a failed metadata lookup: it closes dialog 3 and shows a long toast with
 * unable_to_get_track_info, leaving the detail fields untouched.
 */
package com.melrevo.adlalirambemp3;

import android.widget.Toast;

final class TrackInfoFailed implements Runnable {
    final Audioplayer activity;

    TrackInfoFailed(Audioplayer audioplayer) {
        this.activity = audioplayer;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is closed and no details dialog is opened.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
