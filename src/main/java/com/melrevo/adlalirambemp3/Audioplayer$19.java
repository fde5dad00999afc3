package com.melrevo.adlalirambemp3;

import android.widget.Toast;

final class Audioplayer$19 implements Runnable {
    final Audioplayer this$0;

    Audioplayer$19(Audioplayer audioplayer) {
        this.this$0 = audioplayer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is closed and no details dialog is opened.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
