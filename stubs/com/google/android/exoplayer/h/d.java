// Stand-in for the ExoPlayer r1 library class: the SmoothStreaming manifest parser.
package com.google.android.exoplayer.h;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads only the root element and the protection header's SystemID. */
public class d implements com.google.android.exoplayer.j.j.a<c> {
  private static final Pattern SYSTEM_ID =
      Pattern.compile("<ProtectionHeader[^>]*SystemID=\"\\{?([0-9A-Fa-f-]{36})\\}?\"");

  public d() {
  }

  @Override
  public c a(String url, InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) != -1; ) {
      bytes.write(buffer, 0, n);
    }
    String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    if (!text.contains("<SmoothStreamingMedia")) {
      throw new IOException("Not a SmoothStreaming manifest: " + url);
    }
    c manifest = new c();
    // Unlike the library's XML parser, which builds stream elements, this stub only regex-matches
    // the first ProtectionHeader SystemID.
    Matcher m = SYSTEM_ID.matcher(text);
    if (m.find()) {
      manifest.e = new c.Protection();
      manifest.e.a = UUID.fromString(m.group(1));
    }
    return manifest;
  }
}
