package com.talranix.gigi;

final class Audio488299TrackInfoHandler implements TrackInfoCallback {
	final Audio488299	outer;
	final AudioItem		item;

	Audio488299TrackInfoHandler(Audio488299 audio488299, AudioItem audioitem) {
		outer = audio488299;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is dismissed before the track dialog, 2, is shown.
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.trackInfoTitle = item.title;
		if (trackinfo != null) {
			outer.trackInfoYear = trackinfo.year;
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
		} else {
			// A null result becomes empty strings, so the dialog never receives nulls.
			outer.trackInfoYear = "";
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		// Set only after the fields are filled and before the pending item is dropped.
		outer.showingTrackInfo = true;
		outer.clearPendingTrackItem();
		outer.showDialog(2);
	}
}
