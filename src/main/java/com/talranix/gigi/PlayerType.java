package com.talranix.gigi;

/**
 * How the player gets its audio. The screens keep the value they read from PodcastPreferences.
 */
public enum PlayerType {
  STREAM
}
