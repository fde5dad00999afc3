/*
 * Runs on the UI thread with the metadata read for a local track: it replaces the progress dialog
 * with the details dialog, filled from the item and from the metadata's title, artist and album.
 */
package com.melrevo.adlalirambemp3;

final class Audioplayer_1581785378_46826e0ee3_TrackInfoCallback implements InfoCallback
{
	final Audioplayer_1581785378_46826e0ee3 outer;
	final AudioItem item;
	
	Audioplayer_1581785378_46826e0ee3_TrackInfoCallback(Audioplayer_1581785378_46826e0ee3 outerInstance, AudioItem audioItem) {
		outer = outerInstance;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata info) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Audioplayer.clearDetails(outer);
		outer.infoItemTitle = item.title;
		// Null metadata leaves those three fields blank, as in the no-file case.
		if (info != null) {
			outer.infoTitle = info.title;
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
		} else {
			outer.infoTitle = "";
			outer.infoArtist = "";
			outer.infoAlbum = "";
		}
		outer.infoExtra = "";
		outer.infoItemDescription = item.description;
		Audioplayer.addDetailsListener(outer);
		// Set before showDialog so the shown state is already recorded when the dialog appears.
		outer.trackInfoShown = true;
		outer.bindDetails();
		outer.showDialog(2);
	}
}
