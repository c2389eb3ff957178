// Stand-in for the ExoPlayer r1 library class: the utility class.
package com.google.android.exoplayer.j;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.util.Locale;

public final class x {
  /** The SDK level. */
  public static final int a = Build.VERSION.SDK_INT;

  private x() {
  }

  /** Whether the URI names a local file. */
  public static boolean a(Uri uri) {
    String scheme = uri.getScheme();
    return scheme == null || scheme.equals("file");
  }

  /** A user agent naming the app and the Android release. */
  public static String a(Context context, String appName) {
    return appName + " (Linux; Android " + Build.VERSION.RELEASE + ")";
  }

  /** Lower case, locale-independent. */
  public static String b(String s) {
    return s == null ? null : s.toLowerCase(Locale.US);
  }

  /** The stream type a file name suggests: 0 DASH (.mpd), 1 SmoothStreaming (.ism), 2 HLS (.m3u8), 3 other. */
  public static int g(String fileName) {
    String name = b(fileName);
    if (name == null) {
      return 3;
    }
    if (name.endsWith(".mpd")) {
      return 0;
    }
    if (name.endsWith(".ism") || name.endsWith(".isml")) {
      return 1;
    }
    return name.endsWith(".m3u8") ? 2 : 3;
  }
}
