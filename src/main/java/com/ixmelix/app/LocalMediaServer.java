/*
 * Serves local media files to an in-app web page over plain HTTP on the loopback address. start()
 * binds a server socket once on a free port and runs a daemon accept loop that hands each
 * connection to its own thread. setItems() swaps in parallel lists of content URIs and display
 * names. A request for /lm/<i> streams entry i of those lists, with a Content-Type guessed from
 * the name's extension; anything that cannot be resolved gets an empty 404.
 */
package com.ixmelix.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 本机离线文件服务：只听 127.0.0.1，GET /lm/<i> 把第 i 个本地文件吐给网页壳播放。 */
public class LocalMediaServer {
    /**
     * Only the request line is matched. Allowing at most nine digits keeps the index inside int
     * range, so parseInt cannot overflow.
     */
    private static final Pattern REQ = Pattern.compile("GET /lm/(\\d{1,9}) .*");
    private final Context ctx;
    private ServerSocket ss;
    /**
     * Both lists are replaced together by setItems and read by the same index in serve, so they
     * must match in length and order.
     */
    private volatile List<Uri> uris = new ArrayList<>();
    private volatile List<String> names = new ArrayList<>();

    public LocalMediaServer(Context c) { ctx = c.getApplicationContext(); }

    /** 只起一次，之后返回同一个端口；起不来返回 -1 */
    public synchronized int start() {
        if (ss != null) return ss.getLocalPort();
        try { ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")); }
        catch (Throwable t) { return -1; }
        Thread t = new Thread(() -> {
            while (true) {
                // Any accept failure, such as the socket being closed, ends this loop for good.
                try { Socket s = ss.accept(); new Thread(() -> serve(s), "ktb-lm-req").start(); }
                catch (Throwable e) { return; }
            }
        }, "ktb-lm");
        t.setDaemon(true); t.start();
        return ss.getLocalPort();
    }

    public void setItems(List<Uri> uris, List<String> names) { this.uris = uris; this.names = names; }

    private void serve(Socket s) {
        try (Socket so = s) {
            BufferedReader r = new BufferedReader(new InputStreamReader(so.getInputStream(), "UTF-8"));
            // On a closed connection readLine returns null. String.valueOf turns that into text
            // that fails the match, so the request ends in a 404.
            Matcher m = REQ.matcher(String.valueOf(r.readLine()));
            // 读完请求头再答
            for (String h = r.readLine(); h != null && !h.isEmpty(); h = r.readLine()) {}
            OutputStream out = so.getOutputStream();
            InputStream in; String name;
            // 路径不对、序号越界、文件打不开都算 404
            try {
                int i = Integer.parseInt(m.matches() ? m.group(1) : "-1");
                name = names.get(i); in = ctx.getContentResolver().openInputStream(uris.get(i));
            } catch (Throwable t) { in = null; name = ""; }
            if (in == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
                return;
            }
            // The extension is the text after the last dot, lower-cased, so "Song.MP3" gives
            // "mp3". A name with no dot is looked up whole, because lastIndexOf returns -1 and the
            // substring starts at 0.
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            // No Content-Length is sent, so the client reads the body until the socket closes at
            // the end of the outer try.
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + (type == null ? "application/octet-stream" : type)
                    + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            try (InputStream is = in) {
                byte[] buf = new byte[16384]; int n;
                while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            }
        } catch (Throwable ignored) {}
    }
}
