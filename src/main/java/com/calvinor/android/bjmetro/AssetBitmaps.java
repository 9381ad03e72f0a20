/*
 * Opens a named asset, decodes it into a bitmap and folds any failure into a null result; the
 * stream is closed whether or not decoding succeeds.
 */
package com.calvinor.android.bjmetro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calvinor.android.common.utils.IoUtils;

import java.io.InputStream;

/**
 * Decodes images shipped as assets.
 */
final class AssetBitmaps
{
  private AssetBitmaps()
  {
  }

  /**
   * The decoded asset, or null when it is missing or is no image.
   */
  static Bitmap loadBitmap(Context context, String name)
  {
    // Declared outside the try so the finally block can reach it; it stays null if open throws,
    // which closeQuietly accepts.
    InputStream in = null;
    try
    {
      in = context.getAssets().open(name);
      return BitmapFactory.decodeStream(in);
    }
    catch (Exception e)
    {
      return null;
    }
    finally
    {
      IoUtils.closeQuietly(in);
    }
  }
}
