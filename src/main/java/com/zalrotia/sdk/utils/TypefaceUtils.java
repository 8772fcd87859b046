/*
 * Applies font files from the app's assets to TextViews, given either an asset path or a string
 * resource that holds the path.
 */
package com.zalrotia.sdk.utils;

import android.graphics.Typeface;
import android.widget.TextView;

public class TypefaceUtils {
  public static void setTypeface(String typefacePath, TextView v) {
    // Each single-view call loads the font from assets again.
    Typeface font = Typeface.createFromAsset(v.getContext().getAssets(), typefacePath);
    v.setTypeface(font);
  }

  public static void setTypeface(int typefaceId, TextView v) {
    // The int is a string resource id whose value is used as the asset path.
    setTypeface(v.getContext().getString(typefaceId), v);
  }

  public static void setTypeface(String typefacePath, TextView... v) {
    // The first view supplies the context for loading, so an empty array is refused.
    if (v.length == 0) throw new IllegalArgumentException("The list of views can't be empty");

    // The font is loaded once with the first view's context and shared by all the views.
    Typeface font = Typeface.createFromAsset(v[0].getContext().getAssets(), typefacePath);
    for (TextView view : v) {
      view.setTypeface(font);
    }
  }

  public static void setTypeface(int typefaceId, TextView... v) {
    if (v.length == 0) throw new IllegalArgumentException("The list of views can't be empty");

    setTypeface(v[0].getContext().getString(typefaceId), v);
  }

  public static void setTypefaceBold(int typefaceId, TextView v) {
    // Loads the font the same way and passes BOLD as the style.
    Typeface font = Typeface.createFromAsset(v.getContext().getAssets(), v.getContext().getString(typefaceId));
    v.setTypeface(font, Typeface.BOLD);
  }
}
