/*
 * Opens PdfReaderActivity on a small three-page PDF and checks the "n / m" counter. 上一页 on page 1
 * stays put, and 下一页 or a tap near the right edge moves forward. The page index is saved in the
 * "ktb_pdf" preferences under "page_" + the uri's hashCode, and reopening without a uri resumes
 * there. A file that is not a PDF gets a toast containing 读不了 and no counter.
 */
package com.ixmelix.app;

import static com.ixmelix.app.KtbEnv.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PdfReaderActivityTest {
    /**
     * The activity of the last open, which counter() reads.
     */
    private Activity a;

    @Test public void readsTurnsPagesAndResumes() throws Exception {
        // One Pages node with three Page kids of 400x600 gives the count of 3 in the counter.
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 >> endobj\n");
        for (int i = 3; i <= 5; i++)
            pdf.append(i).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 400 600] >> endobj\n");
        String u = Uri.fromFile(file(pdf.toString())).toString();
        ActivityController<PdfReaderActivity> c = open(u);
        assertEquals("1 / 3", counter());
        // Going back on the first page leaves the counter at 1 / 3.
        click(root(a), "上一页"); assertEquals("1 / 3", counter());
        click(root(a), "下一页"); assertEquals("2 / 3", counter());
        click(root(a), "上一页"); assertEquals("1 / 3", counter());
        View page = all(root(a), ImageView.class).get(0);
        // A touch-up at 90% of the page width counts as a right-side tap and advances one page.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, page.getWidth() * 0.9f, 10, 0));
        assertEquals("2 / 3", counter());
        // The saved value is zero-based (1 means page 2) and is written off the main thread, hence
        // the wait.
        await(() -> a.getSharedPreferences("ktb_pdf", 0).getInt("page_" + u.hashCode(), -1) == 1);
        c.pause().stop().destroy();
        // No uri extra: the reader reopens the last book at its saved page, 2 / 3.
        open(null);
        assertEquals("2 / 3", counter());
    }

    @Test public void notAPdfIsRefused() throws Exception {
        open(Uri.fromFile(file("hello, not a pdf")).toString());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("读不了"));
        assertNull(counter());
    }

    private ActivityController<PdfReaderActivity> open(String u) {
        Intent it = new Intent(ctx(), PdfReaderActivity.class);
        if (u != null) it.putExtra("uri", u);
        ActivityController<PdfReaderActivity> c = Robolectric.buildActivity(PdfReaderActivity.class, it).setup();
        a = c.get();
        // Returns once the first page image is drawn, or once no counter exists, which covers the
        // refused file.
        await(() -> all(root(a), ImageView.class).get(0).getDrawable() != null || counter() == null);
        return c;
    }

    private static File file(String s) throws Exception {
        File f = Files.createTempFile("book", ".pdf").toFile();
        Files.writeString(f.toPath(), s);
        return f;
    }

    private String counter() {
        // The counter is any text shaped like "2 / 3".
        for (TextView t : all(root(a), TextView.class)) if (t.getText().toString().matches("\\d+ / \\d+")) return t.getText().toString();
        return null;
    }
}
