package com.talranix.gigi;

final class Audio488299$18 implements Runnable {
	final Audio488299	outer;
	final AudioItem		item;

	Audio488299$18(Audio488299 audio488299, AudioItem audioitem) {
		outer = audio488299;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Fallback that shows the track dialog with only the item title and URL.
		outer.removeDialog(3);
		Audio488299.clearTrackInfo(outer);
		// Refreshes before the fields are set, unlike the callback that has track info.
		Audio488299.refreshTrackInfo(outer);
		outer.itemTitle = item.title;
		outer.infoTitle = "";
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoComment = "";
		outer.itemUrl = item.url;
		Audio488299.fillTrackInfo(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
