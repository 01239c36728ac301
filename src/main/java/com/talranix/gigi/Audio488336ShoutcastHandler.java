/*
 * Listener that passes one item's Shoutcast lookup result to the owner's showTrackInfo; on any
 * error it passes ShoutcastInfo.empty() instead, so showTrackInfo is called in every case.
 */
package com.talranix.gigi;

final class Audio488336ShoutcastHandler implements com.talranix.gigi.ShoutcastInfoTask.DownloadListener {
    final com.talranix.gigi.Audio488336 outer;
    final com.talranix.gigi.AudioItem item;
    
    Audio488336ShoutcastHandler(com.talranix.gigi.Audio488336 activity, com.talranix.gigi.AudioItem item )
    {
            super();
            this.outer = activity;
            this.item = item;
    }

    @Override
    public final void onError(String html, int code)
    {
            // Only codes -3 and -1 store the html in lastBadHtml. Any other code leaves the
            // previous value in place.
            if ((code != -3) && (code != -1)) {
                    // Other codes go straight to the empty result.
                    this.outer.showTrackInfo(this.item, com.talranix.gigi.ShoutcastInfo.empty());
                    return;
            }
            // Stored before the call, so lastBadHtml already holds this html when showTrackInfo
            // runs.
            this.outer.lastBadHtml = html;
            this.outer.showTrackInfo(this.item, com.talranix.gigi.ShoutcastInfo.empty());
    }

    @Override
    public final void onShoutcastInfo(com.talranix.gigi.ShoutcastInfo info)
    {
    		this.outer.showTrackInfo(this.item, info);    	
    }
}
