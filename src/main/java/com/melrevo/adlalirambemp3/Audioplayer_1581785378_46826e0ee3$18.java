package com.melrevo.adlalirambemp3;

final class Audioplayer_1581785378_46826e0ee3$18 implements Runnable
{
	final Audioplayer_1581785378_46826e0ee3 outer;
	final AudioItem item;
	
	Audioplayer_1581785378_46826e0ee3$18(Audioplayer_1581785378_46826e0ee3 outerInstance, AudioItem audioItem) {
		outer = outerInstance;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		// Same flow as the metadata callback, but with no metadata. All info fields except the
		// item's own title and description are cleared.
		outer.removeDialog(3);
		outer.updateViewsOnFailure();
		outer.infoItemTitle = item.title;
		outer.infoTitle = "";
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoExtra = "";
		outer.infoItemDescription = item.description;
		outer.updateViewsOnSuccess();
		outer.trackInfoShown = true;
		outer.updateViewsOnThreadDied();
		outer.showDialog(2);
	}
}
