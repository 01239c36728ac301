package com.talranix.gigi;

final class Audio488371$16 implements ShoutcastInfoDownloader.DownloadListener {
    final Audio488371 owner;

    Audio488371$16(Audio488371 owner, AudioItem audioitem) {
        this.owner = owner;
        item = audioitem;
    }

    @Override
    public final void onInfo(ShoutcastInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int status)
    {
        // Only -3 and -1 keep the returned html on the owner. Every other status is ignored.
        switch (status)
        {
        case -3: 
        case -1: 
            owner.lastBadHtml = html;
            break;

        case -2: 
        case 0: 
        default:
            break;
        }
    }

    final AudioItem item;
 
}
