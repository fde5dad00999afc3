package com.melrevo.adlalirambemp3;

/**
 * Result callback for one item's media lookup; it keeps the activity and that item.
 */
final class Audioplayer$16 implements MediaResolver.Callback {
    final Audioplayer this$0;
    final AudioItem val$item;

    Audioplayer$16(Audioplayer audioplayer, AudioItem audioItem) {
        this.this$0 = audioplayer;
        this.val$item = audioItem;
    }

    @Override // com.melrevo.adlalirambemp3.MediaResolver.Callback
    public final void onResult(MediaResult mediaResult) {
        Audioplayer.showMediaInfo(this.this$0, this.val$item, mediaResult);
    }

    @Override // com.melrevo.adlalirambemp3.MediaResolver.Callback
    public final void onError(String message, int errorSeverity) {
        // Only severities -3 and -1 store the message. All others are dropped and nothing is shown
        // here.
        if (errorSeverity == -3 || errorSeverity == -1) {
            this.this$0.mediaErrorMessage = message;
        }
    }
}
