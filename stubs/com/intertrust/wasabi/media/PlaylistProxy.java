// Stand-in for the DRM runtime's local playlist proxy (com.intertrust.wasabi.media.PlaylistProxy).
// As the runtime's proxy does, start() opens a local HTTP server, stop() closes it, and makeUrl hands
// out its URL for the file; the licence is checked when the player asks the proxy for the media. There
// is never a licence, so the proxy refuses every request (403) and the player reports an error.
package com.intertrust.wasabi.media;

import com.intertrust.wasabi.ErrorCodeException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;

public class PlaylistProxy {
    public enum MediaSourceType { SINGLE_FILE }

    public static class MediaSourceParams {
        public String sourceContentType;

        public MediaSourceParams() {
        }
    }

    private static ServerSocket server;

    public PlaylistProxy() throws ErrorCodeException {
    }

    /** One proxy for the process, on a free loopback port; it answers every request with 403. */
    public void start() throws ErrorCodeException {
        synchronized (PlaylistProxy.class) {
            if (server != null) {
                return;
            }
            try {
                server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                throw new ErrorCodeException(-1, "proxy not started: " + e.getMessage());
            }
            ServerSocket started = server;
            Thread refuser = new Thread(() -> refuseAll(started), "playlist-proxy");
            refuser.setDaemon(true);
            refuser.start();
        }
    }

    /** Closes the proxy; the next start() opens a new one. */
    public void stop() throws ErrorCodeException {
        synchronized (PlaylistProxy.class) {
            if (server == null) {
                return;
            }
            try {
                server.close();
            } catch (IOException e) {
                throw new ErrorCodeException(-1, "proxy not stopped: " + e.getMessage());
            }
            server = null;
        }
    }

    private static void refuseAll(ServerSocket server) {
        while (true) {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    // the request is read before the answer
                }
                s.getOutputStream().write("HTTP/1.1 403 No licence\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
            } catch (IOException e) {
                if (server.isClosed()) {
                    return;
                }
            }
        }
    }

    public String makeUrl(String path, MediaSourceType type, MediaSourceParams params) throws ErrorCodeException {
        if (server == null) {
            throw new ErrorCodeException(-1, "proxy not started");
        }
        try {
            return "http://127.0.0.1:" + server.getLocalPort() + "/" + URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ErrorCodeException(-1, e.getMessage());
        }
    }
}
