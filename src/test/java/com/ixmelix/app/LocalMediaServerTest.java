/*
 * Starts a LocalMediaServer and checks that a second start returns the same port. It publishes one
 * 6000-byte temp file at index 0 and fetches it over HTTP from /lm/<index>: 200, an audio content
 * type and identical bytes. An index with nothing published (5) answers 404.
 */
package com.ixmelix.app;

import static org.junit.Assert.*;

import android.net.Uri;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalMediaServerTest {
    @Test public void servesPublishedFiles() throws Exception {
        LocalMediaServer s = new LocalMediaServer(KtbEnv.ctx());
        int port = s.start();
        assertTrue(port > 0);
        assertEquals(port, s.start());
        File f = KtbEnv.write(Files.createTempFile("lm", ".mp3").toFile(), 6000);
        // The two lists pair by index: the file's Uri and the name shown for it.
        s.setItems(List.of(Uri.fromFile(f)), List.of("小星星.mp3"));

        HttpURLConnection c = get(port, 0);
        assertEquals(200, c.getResponseCode());
        assertTrue(c.getContentType().startsWith("audio/"));
        assertArrayEquals(Files.readAllBytes(f.toPath()), c.getInputStream().readAllBytes());
        assertEquals(404, get(port, 5).getResponseCode());
    }

    private static HttpURLConnection get(int port, int i) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/lm/" + i).openConnection();
        // A 5-second read timeout makes a stalled response fail the test instead of hanging it.
        c.setReadTimeout(5000);
        return c;
    }
}
