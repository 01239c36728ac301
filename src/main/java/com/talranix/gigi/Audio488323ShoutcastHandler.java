/*
 * Passes a Shoutcast lookup for one captured item to the screen's showShoutcastTrackInfo; on any
 * error it passes ShoutcastInfo.empty() instead, so the screen is still called.
 */
package com.talranix.gigi;

final class Audio488323ShoutcastHandler
    implements ShoutcastInfoTask.DownloadListener
{

    final Audio488323 audio;
    final AudioItem item;

    Audio488323ShoutcastHandler(Audio488323 screen, AudioItem track)
    {
        audio = screen;
        item = track;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        audio.showShoutcastTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int exceptionId)
    {
        switch(exceptionId) {
            default:
                break;

            case -3:
            case -1: 
                // Only IDs -3 and -1 keep the returned HTML; any other ID does not store it.
                audio.lastFailedHtml = html;
                break;

        }
        // Runs for every error ID, after any HTML has been stored.
        audio.showShoutcastTrackInfo(item, ShoutcastInfo.empty());
    }
}
