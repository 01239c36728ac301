package com.talranix.gigi;

/**
 * The status a Shoutcast station reports on its /7.html page. The shared {@link #empty()} instance
 * stands for "no status" and is compared by reference.
 */
public final class ShoutcastInfo {
  private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

  /** 0 when the station is offline, else online. */
  public int status;
  public int currentListeners;
  public int uniqueListeners;
  public int peakListeners;
  public int maxListeners;
  public int bitrate;
  String songTitle = "";

  public static ShoutcastInfo empty() {
    return EMPTY;
  }

  /** The song the station plays now, "" if none. */
  public String getSongTitle() {
    return songTitle;
  }
}
