// Stand-in for the ExoPlayer r1 library class: the manifest fetcher.
package com.google.android.exoplayer.j;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * a(looper, callback) fetches the URL once on a background thread with HttpURLConnection, parses
 * it there, and calls back on the looper with the manifest or the IOException.
 */
public class j<T> {
  /** Manifest parser (free type). */
  public interface a<T> {
    T a(String url, InputStream in) throws IOException;
  }

  public interface b<T> {
    void a(IOException e);

    void a(T manifest);
  }

  private final String url;
  private final a<T> parser;

  public j(String url, com.google.android.exoplayer.i.p dataSource, a<T> parser) {
    this.url = url;
    this.parser = parser;
  }

  public void a(Looper callbackLooper, final b<T> callback) {
    final Handler handler = new Handler(callbackLooper);
    new Thread(() -> {
      try {
        final T manifest = load();
        handler.post(() -> callback.a(manifest));
      } catch (final IOException e) {
        handler.post(() -> callback.a(e));
      }
    }, "ManifestFetcher").start();
  }

  private T load() throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try (InputStream in = connection.getInputStream()) {
      return parser.a(url, in);
    } finally {
      connection.disconnect();
    }
  }
}
