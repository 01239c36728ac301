package com.talranix.gigi;

final class Audio488299EmptyInfoTask implements Runnable {
	final Audio488299	outer;
	final AudioItem		item;

	Audio488299EmptyInfoTask(Audio488299 screen, AudioItem track) {
		outer = screen;
		item = track;
	}

	@Override
	public final void run() {
		// Fallback that shows the track dialog with only the item title and description.
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		// Drops the pending item before the fields are set, unlike the callback that has track info.
		outer.clearPendingTrackItem();
		outer.trackInfoTitle = item.title;
		outer.trackInfoYear = "";
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
