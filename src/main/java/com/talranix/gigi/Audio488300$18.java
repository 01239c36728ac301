package com.talranix.gigi;

/**
 * Fallback that shows dialog 2 with only the item's title and description. The other fields are
 * cleared so earlier values do not remain.
 */
final class Audio488300$18 implements Runnable {
    final Audio488300 audio;
    final AudioItem item;

    Audio488300$18(Audio488300 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio488300.access$5300(audio);
        Audio488300.access$5500(audio);

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        Audio488300.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
