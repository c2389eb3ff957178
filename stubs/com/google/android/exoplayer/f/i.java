// Stand-in for the ExoPlayer r1 library class: the HLS playlist parser.
package com.google.android.exoplayer.f;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A playlist with #EXT-X-STREAM-INF is a master playlist (e), any other a MediaPlaylist. */
public class i implements com.google.android.exoplayer.j.j.a<h> {
  /**
   * This stub keeps only the summed #EXTINF time and the raw #EXT-X-MEDIA lines, whereas the
   * library's parser builds full variant and segment lists.
   */
  public i() {
  }

  @Override
  public h a(String url, InputStream in) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    List<String> audios = new ArrayList<>();
    List<String> subtitles = new ArrayList<>();
    boolean master = false;
    boolean header = false;
    double seconds = 0;
    String line;
    while ((line = reader.readLine()) != null) {
      line = line.trim();
      if (line.isEmpty()) {
        continue;
      }
      if (!header) {
        if (!line.equals("#EXTM3U")) {
          throw new IOException("Not an HLS playlist: " + url);
        }
        header = true;
      } else if (line.startsWith("#EXT-X-STREAM-INF")) {
        master = true;
      } else if (line.startsWith("#EXT-X-MEDIA:") && line.contains("TYPE=AUDIO")) {
        audios.add(line);
      } else if (line.startsWith("#EXT-X-MEDIA:") && line.contains("TYPE=SUBTITLES")) {
        subtitles.add(line);
      } else if (line.startsWith("#EXTINF:")) {
        String value = line.substring(8);
        int comma = value.indexOf(',');
        try {
          seconds += Double.parseDouble(comma < 0 ? value : value.substring(0, comma));
        } catch (NumberFormatException ex) {
          throw new IOException("Bad #EXTINF in " + url + ": " + line);
        }
      }
    }
    if (!header) {
      throw new IOException("Empty playlist: " + url);
    }
    // The summed durations are rounded to whole milliseconds: two 9.009 s segments give 18018.
    return master ? new e(audios, subtitles) : new MediaPlaylist(Math.round(seconds * 1000));
  }
}
