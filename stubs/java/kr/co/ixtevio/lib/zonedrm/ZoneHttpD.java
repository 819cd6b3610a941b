/*
 * Stand-in for the DRM library's local HTTP server (kr.co.ixtevio.lib.zonedrm). It serves a
 * downloaded protected file to the players at http://localhost:<port><file path>, with Range
 * requests, while the certificate stored for that file covers the present time.
 */
package kr.co.ixtevio.lib.zonedrm;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.ixtevio.lib.zoneplayer.IMGApplication;

public class ZoneHttpD {

    private static final String TAG = "ZoneHttpD";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private static ServerSocket serverSocket;

    /**
     * Starts the server once, on 127.0.0.1. When the port is taken by another process it listens
     * on a free one. Returns the port it listens on (the given port when it can't listen).
     */
    public static synchronized int start(int port) {
        if (serverSocket == null) {
            try {
                serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            } catch (IOException e) {
                Log.w(TAG, "cannot listen on port " + port, e);
                try {
                    serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
                } catch (IOException e2) {
                    Log.e(TAG, "cannot listen", e2);
                    return port;
                }
            }
            final ServerSocket server = serverSocket;
            daemon(() -> {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        daemon(() -> serve(socket));
                    }
                } catch (IOException e) {
                    Log.e(TAG, "server stopped", e);
                }
            });
        }
        return serverSocket.getLocalPort();
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    private static void serve(Socket socket) {
        try (Socket s = socket; OutputStream out = s.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            String range = null;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase().startsWith("range:"))
                    range = line.substring(6).trim();
            }
            if (request.length < 2 || !(request[0].equals("GET") || request[0].equals("HEAD"))) {
                reply(out, "405 Method Not Allowed", "");
                return;
            }
            String path = Uri.decode(request[1].split("\\?")[0]);
            CertificateInfo info = new LibZoneDRM(IMGApplication.getContext()).getLocalCertificate(path);
            long now = System.currentTimeMillis() / 1000;
            if (info == null || now < info.startDate || now > info.endDate) {
                reply(out, "403 Forbidden", "");
                return;
            }
            File file = new File(path);
            if (!file.isFile()) {
                reply(out, "404 Not Found", "");
                return;
            }
            long length = file.length();
            long start = 0;
            long end = length - 1;
            Matcher matcher = RANGE.matcher(range == null ? "" : range);
            boolean partial = matcher.matches();
            if (partial) {
                if (matcher.group(1).isEmpty()) {
                    start = Math.max(0, length - Long.parseLong(matcher.group(2)));
                } else {
                    start = Long.parseLong(matcher.group(1));
                    if (!matcher.group(2).isEmpty())
                        end = Math.min(end, Long.parseLong(matcher.group(2)));
                }
                if (start > end) {
                    reply(out, "416 Range Not Satisfiable", "Content-Range: bytes */" + length + "\r\n");
                    return;
                }
            }
            reply(out, partial ? "206 Partial Content" : "200 OK", "Content-Type: video/mp4\r\nAccept-Ranges: bytes\r\n"
                    + "Content-Length: " + (end - start + 1) + "\r\n"
                    + (partial ? "Content-Range: bytes " + start + "-" + end + "/" + length + "\r\n" : ""));
            if (request[0].equals("HEAD"))
                return;
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(start);
                byte[] buffer = new byte[64 * 1024];
                for (long left = end - start + 1; left > 0; ) {
                    int read = raf.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (read < 0)
                        break;
                    out.write(buffer, 0, read);
                    left -= read;
                }
            }
        } catch (IOException e) {
            // the player closed the connection
        }
    }

    private static void reply(OutputStream out, String status, String headers) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\n" + headers + (headers.contains("Content-Length") ? "" : "Content-Length: 0\r\n")
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
