package com.talranix.gigi;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme look-ups for the music controls: a theme attribute as a resource id or a colour, a
 * context themed with a style, and the active and inactive tints that style gives.
 */
public final class ThemeUtils {

  private ThemeUtils() {
  }

  /** The resource id the theme attribute points at, or 0 if it does not resolve. */
  public static int resolveResourceId(Context context, int attr) {
    TypedValue value = new TypedValue();
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  /** The colour the theme attribute gives, or 0 if it does not resolve. */
  public static int resolveColor(Context context, int attr) {
    TypedValue value = new TypedValue();
    if (!context.getTheme().resolveAttribute(attr, value, true)) {
      return 0;
    }
    return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
  }

  /** The context themed with the style resource. */
  public static Context getThemedContext(Context context, int styleRes) {
    return new ContextThemeWrapper(context, styleRes);
  }

  /** The theme's text colour. */
  public static int getTextColor(Context themed) {
    TypedValue value = new TypedValue();
    themed.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true);
    return value.resourceId != 0
        ? ContextCompat.getColorStateList(themed, value.resourceId).getDefaultColor() : value.data;
  }

  /** The active colour, faded by the theme's disabled alpha. */
  public static int getInactiveColor(Context themed, int activeColor) {
    TypedValue value = new TypedValue();
    if (!themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)) {
      return activeColor;
    }
    return ColorUtils.setAlphaComponent(activeColor, Math.round(value.getFloat() * Color.alpha(activeColor)));
  }
}
