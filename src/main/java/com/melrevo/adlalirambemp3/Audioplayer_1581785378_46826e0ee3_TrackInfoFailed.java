/*
 * Runs on the UI thread when reading a track's metadata threw: it closes the progress dialog and
 * shows a long toast, leaving the details dialog unopened.
 */
package com.melrevo.adlalirambemp3;

import android.widget.Toast;

final class Audioplayer_1581785378_46826e0ee3_TrackInfoFailed implements Runnable
{
	final Audioplayer_1581785378_46826e0ee3 outer;
	
	Audioplayer_1581785378_46826e0ee3_TrackInfoFailed(Audioplayer_1581785378_46826e0ee3 outerInstance) {
		outer = outerInstance;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is dismissed and only a toast is shown; no info fields are changed.
		outer.removeDialog(3);
		Toast.makeText(
			outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
}
