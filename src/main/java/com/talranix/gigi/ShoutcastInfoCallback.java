package com.talranix.gigi;

final class ShoutcastInfoCallback implements ShoutcastInfoTask.DownloadListener {
    final Audio488371 owner;

    ShoutcastInfoCallback(Audio488371 owner, AudioItem track) {
        this.owner = owner;
        item = track;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        owner.showTrackInfoDialog(item, info);
    }

    @Override
    public final void onError(String html, int status)
    {
        // Only -3 and -1 keep the returned html on the owner. Every other status does not store it.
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
        owner.showTrackInfoDialog(item, ShoutcastInfo.empty());
    }

    final AudioItem item;
 
}
