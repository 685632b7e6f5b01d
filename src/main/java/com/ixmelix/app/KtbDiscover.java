/*
 * Waits for a single UDP datagram on PORT for at most timeoutMs and turns a payload of the form
 * KTB1|host|port into an http base address. A timeout, a port already in use, a foreign payload or
 * too few fields all end in null.
 */
package com.ixmelix.app;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * 局域网自动发现：返回电脑服务地址 http://ip:port，找不到返回 null。
 * 本端在 UDP PORT 上等待一个广播包，格式为 "KTB1|ip|httpPort"。
 */
public class KtbDiscover {
    public static final int PORT = 48765;

    public static String find(int timeoutMs) {
        DatagramSocket s = null;
        try {
            s = new DatagramSocket(PORT);
            s.setBroadcast(true);
            s.setSoTimeout(timeoutMs);
            byte[] buf = new byte[128];
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            s.receive(in);
            String r = new String(in.getData(), 0, in.getLength(), "UTF-8").trim();
            if (r.startsWith("KTB1|")) {
                String[] p = r.split("\\|");
                if (p.length >= 3) return "http://" + p[1] + ":" + p[2];
            }
        } catch (Throwable ignored) {
        } finally {
            if (s != null) s.close();
        }
        return null;
    }
}
