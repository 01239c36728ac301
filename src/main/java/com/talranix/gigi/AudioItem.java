package com.talranix.gigi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a Playlist. Parcelable, so it travels in intents to AudioService and
 * SetRingtoneService.
 */
public class AudioItem implements Parcelable {

  /**
   * The kind of an entry, one per value of R.array.AudioNNNNNN_track_types: "stream" (a live stream,
   * whose info comes from the station), "asset" (a file under assets/&lt;playlist folder&gt;/),
   * "file" (an audio file at a URL) and "playlist" (an .m3u or .pls URL that expanding replaces
   * with the tracks it lists).
   */
  public enum TrackType {
    STREAM, ASSET, FILE, PLAYLIST;

    public boolean isLiveStream() {
      return this == STREAM;
    }

    static TrackType of(String value) {
      return valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
  }

  private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.FILE);

  public String title;
  public String description;
  /** The asset path (below the playlist folder) or the URL; also the cache key. */
  public String uri;
  public String artist;
  public String album;
  public String year;
  public TrackType type;

  AudioItem(String uri, String title, String description, TrackType type) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  /** The shared item that stands for no item; it matches no real item. */
  public static AudioItem empty() {
    return EMPTY;
  }

  public boolean isAsset() {
    return type == TrackType.ASSET;
  }

  /** Has a URL that can be shared: a remote file or a stream. */
  public boolean isRemote() {
    return !isAsset() && uri != null && uri.length() > 0;
  }

  /** Can be saved for offline use; callers also rule out live streams. */
  public boolean isDownloadable() {
    return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  /** The same track: same location. */
  public boolean isSameAs(AudioItem other) {
    return other != null && uri != null && uri.equals(other.uri);
  }

  /** Whether a (for example the service's current item) is the same track as b, which may be null. */
  public static boolean areSame(AudioItem a, AudioItem b) {
    return a != null && a.isSameAs(b);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(type.name());
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                                     TrackType.valueOf(in.readString()));
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
