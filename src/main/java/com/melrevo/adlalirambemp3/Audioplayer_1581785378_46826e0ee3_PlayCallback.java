/*
 * Passes MediaResolver's outcome for one track back to its screen: a result shows the title and
 * starts AudioService playback, while an error may leave a message in lastErrorMessage.
 */
package com.melrevo.adlalirambemp3;

final class Audioplayer_1581785378_46826e0ee3_PlayCallback implements MediaResolver.Callback
{
	final Audioplayer_1581785378_46826e0ee3 outer;
	final AudioItem item;
	
	Audioplayer_1581785378_46826e0ee3_PlayCallback(Audioplayer_1581785378_46826e0ee3 outerInstance, AudioItem audioItem) {
		outer = outerInstance;
		item = audioItem;
	}
	
	@Override
	public final void onResult(MediaResult result) {
		// Resolution succeeded, so playback continues with the resolved result.
		Audioplayer.startAudioPlaying(outer, item, result);
	}
	@Override
	public final void onError(String errorDescription, int errorCode) {
		// Only error codes -3 and -1 record the message. Other codes leave lastErrorMessage as it
		// was.
		if (errorCode == -3 || errorCode == -1) {
			// play shows this only if it is set before resolve returns.
			outer.lastErrorMessage = errorDescription;
		}
	}
}
