/*
 * Connects MediaResolver to Audioplayer for a single item: a resolved Uri starts playback of that
 * item, and an error only stores its message on the activity.
 */
package com.melrevo.adlalirambemp3;

/**
 * Result callback for one item's media lookup; it keeps the activity and that item.
 */
final class PlayCallback implements MediaResolver.Callback {
    final Audioplayer activity;
    final AudioItem item;

    PlayCallback(Audioplayer audioplayer, AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onResult(MediaResult mediaResult) {
        Audioplayer.startAudioPlaying(activity, item, mediaResult);
    }

    @Override
    public final void onError(String message, int errorSeverity) {
        // Only severities -3 and -1 store the message. All others are dropped and nothing is shown
        // here.
        if (errorSeverity == -3 || errorSeverity == -1) {
            // MediaResolver's missing-file error carries code -1, so its localized message is
            // stored here.
            activity.mediaErrorMessage = message;
        }
    }
}
