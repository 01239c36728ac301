package com.talranix.gigi;

/**
 * The styleable attribute sets that this app's own views read.
 */
final class ViewResources {

  static final class Styleable {
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
  }
}
