package com.talranix.gigi;

final class Audio488299$17 implements TrackInfoCallback {
	final Audio488299	outer;
	final AudioItem		item;

	Audio488299$17(Audio488299 audio488299, AudioItem audioitem) {
		outer = audio488299;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is dismissed before the track dialog, 2, is shown.
		outer.removeDialog(3);
		Audio488299.clearTrackInfo(outer);
		outer.itemTitle = item.title;
		if (trackinfo != null) {
			outer.infoTitle = trackinfo.title;
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
		} else {
			// A null result becomes empty strings, so fillTrackInfo never receives nulls.
			outer.infoTitle = "";
			outer.infoArtist = "";
			outer.infoAlbum = "";
		}
		outer.infoComment = "";
		outer.itemUrl = item.url;
		Audio488299.fillTrackInfo(outer);
		// Set only after the fields are filled and before refreshing.
		outer.trackInfoReady = true;
		Audio488299.refreshTrackInfo(outer);
		outer.showDialog(2);
	}
}
