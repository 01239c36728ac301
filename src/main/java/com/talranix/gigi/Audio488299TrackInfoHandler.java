package com.talranix.gigi;

final class Audio488299TrackInfoHandler implements TrackInfoCallback {
	final Audio488299	outer;
	final AudioItem		item;

	Audio488299TrackInfoHandler(Audio488299 screen, AudioItem track) {
		outer = screen;
		item = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is dismissed before the track dialog, 2, is shown.
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoYear = info.year;
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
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
