package com.talranix.gigi;

/**
 * The tags of an audio file. A tag the file lacks is null.
 */
public final class TrackInfo {
  public String title;
  public String artist;
  public String album;
  public String year;
}
