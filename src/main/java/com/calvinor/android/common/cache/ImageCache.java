/*
 * Keeps downloaded image bytes on disk as one file per URL and returns them as decoded bitmaps
 * while they are less than a day old. The constructor picks the directory and sets the available
 * flag and cacheDir, which every later call depends on. When the directory exists, the constructor
 * also starts a background sweep of stale entries. File names come from an MD5 of the URL, so
 * putBytes and getBitmap for the same URL use the same file.
 */
package com.calvinor.android.common.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.calvinor.android.common.utils.IoUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

public final class ImageCache {

  /**
   * False until initCacheDir finds or creates the directory; while it is false, cacheFileFor
   * returns null and putBytes writes nothing.
   */
  private boolean available;

  String cacheDir;

  private String subDirName;

  public ImageCache(final Context context, String subDirName) {
    this.subDirName = subDirName;
    initCacheDir(context);
  }

  private boolean initCacheDir(Context context) {
    final Context ctx = context.getApplicationContext();
    String baseDir = null;
    // External storage is preferred when mounted, giving
    // <external>/Android/data/<package>/cache/<subDirName>; otherwise the app's internal cache
    // directory is the base.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
          + ctx.getPackageName() + "/cache";
    } else {
      final File cacheDir = ctx.getCacheDir();
      if (cacheDir == null) {
        available = false;
        return false;
      }
      baseDir = cacheDir.getAbsolutePath();
    }

    cacheDir = baseDir + File.separator + subDirName;

    final File mediaDir = new File(cacheDir);
    // mkdirs returns true only when it creates the directory, so .nomedia is added once, on first
    // creation.
    if (mediaDir.mkdirs()) {
      final File noMedia = new File(cacheDir, ".nomedia");
      try {
        noMedia.createNewFile();
      } catch (IOException e) {
      }
    }
    available = mediaDir.exists();

    if (available) {
      // Remove expired cache files in the background.
      new Thread(new Runnable() {
        @Override
        public void run() {
          final File mediaDir = new File(cacheDir);
          final File[] files = mediaDir.listFiles();
          if (files != null) {
            for (File file : files) {
              long lastModified = file.lastModified();
              // 24 * 60 * 60 * 1000 is 86,400,000 ms, the same one-day limit that readBitmap
              // applies on each read.
              if (file.getName().startsWith("cache_")
                  && System.currentTimeMillis() - lastModified > 24 * 60 * 60 * 1000) {
                file.delete();
              }
            }
          }
        }
      }).start();
    }

    return available;
  }

  private File cacheFileFor(String url) {
    if (!available) {
      return null;
    }
    final String kPrefix = "cache_";
    String name = null;
    try {
      StringBuilder sb = new StringBuilder(kPrefix);
      MessageDigest digester = MessageDigest.getInstance("MD5");
      digester.reset();
      digester.update(url.getBytes("UTF-8"));
      byte[] digest = digester.digest();
      // BigInteger drops leading zero digits, so an odd-length hex string gets one leading 0; a
      // digest whose first byte is 0x0a yields 31 digits and is padded to 32.
      final String digestStr = new BigInteger(1, digest).toString(16);
      name = sb.append(digestStr.length() % 2 != 0 ? "0" + digestStr : digestStr).toString();

      return new File(cacheDir + "/" + name);
    } catch (Exception e) {
    }
    return null;
  }

  public final synchronized Bitmap getBitmap(String url) {
    return readBitmap(url);
  }

  private synchronized Bitmap readBitmap(String url) {
    final File file = cacheFileFor(url);
    final long DURATION = 24 * 60 * 60 * 1000;
    if (file != null && file.exists()) {
      long last_modified = file.lastModified();
      // An entry older than a day is deleted on read and reported as a miss, the same as a missing
      // file.
      if (System.currentTimeMillis() - last_modified < DURATION) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
      } else {
        file.delete();
      }
    }
    return null;
  }

  public final synchronized void putBytes(String url, byte[] data) {
    if (available && null != data) {
      File file = cacheFileFor(url);
      BufferedOutputStream ostream = null;
      try {
        // Rewriting an existing entry truncates it and refreshes its modification time, which
        // restarts its one-day lifetime.
        file.createNewFile();
        ostream = new BufferedOutputStream(new FileOutputStream(file));
        ostream.write(data);
        ostream.close();
      } catch (Exception e) {
        // A failed write closes the file and drops the partial entry.
        IoUtils.closeQuietly(ostream);
        file.delete();
      }
    }
  }
}
