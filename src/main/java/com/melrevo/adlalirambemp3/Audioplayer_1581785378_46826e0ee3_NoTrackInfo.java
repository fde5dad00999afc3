/*
 * Runnable that showDetails runs when the track has no local file: it drops the progress dialog
 * and opens the details dialog with only the item's title and description.
 */
package com.melrevo.adlalirambemp3;

final class Audioplayer_1581785378_46826e0ee3_NoTrackInfo implements Runnable
{
	final Audioplayer_1581785378_46826e0ee3 outer;
	final AudioItem item;
	
	Audioplayer_1581785378_46826e0ee3_NoTrackInfo(Audioplayer_1581785378_46826e0ee3 outerInstance, AudioItem audioItem) {
		outer = outerInstance;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		// Same flow as the metadata callback, but with no metadata. All info fields except the
		// item's own title and description are cleared.
		outer.removeDialog(3);
		Audioplayer.clearDetails(outer);
		outer.infoItemTitle = item.title;
		outer.infoTitle = "";
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoExtra = "";
		outer.infoItemDescription = item.description;
		// The listener must be in place before showDialog(2), whose show listener installs it.
		Audioplayer.addDetailsListener(outer);
		outer.trackInfoShown = true;
		outer.bindDetails();
		outer.showDialog(2);
	}
}
