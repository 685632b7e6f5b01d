/*
 * 替身：代替 android.graphics.pdf.PdfRenderer 及其 Page（pdfium 是原生库，Robolectric 下没有）。
 * 经传入的 ParcelFileDescriptor 读真文件：页数 = 页面对象（/Type /Page）个数，页尺寸取各自的
 * /MediaBox（没有就 612x792），render 什么也不画，close 关掉描述符。没有页面对象就抛 IOException。
 */
package ktbstub;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern OBJ = Pattern.compile("\\bobj\\b(.*?)\\bendobj\\b", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b");
    private static final Pattern BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    @RealObject private PdfRenderer real;
    private ParcelFileDescriptor pfd;
    /** 每页 {宽, 高} */
    private final List<int[]> sizes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor in) throws IOException {
        String s = new String(new FileInputStream(in.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        Matcher o = OBJ.matcher(s);
        while (o.find()) {
            if (!PAGE.matcher(o.group(1)).find()) continue;
            Matcher b = BOX.matcher(o.group(1));
            sizes.add(b.find() ? new int[]{
                    Math.round(Float.parseFloat(b.group(3)) - Float.parseFloat(b.group(1))),
                    Math.round(Float.parseFloat(b.group(4)) - Float.parseFloat(b.group(2)))}
                    : new int[]{612, 792});
        }
        if (sizes.isEmpty()) throw new IOException("file not in PDF format or corrupted");
        pfd = in;
    }

    @Implementation
    protected int getPageCount() { return sizes.size(); }

    /**
     * Unlike Android, which throws IllegalStateException, this stub does not check for a closed
     * renderer or an already open page; an index outside the page count fails in ShadowPage's list
     * lookup with IndexOutOfBoundsException, not IllegalArgumentException.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    /**
     * Android throws IllegalStateException when a page is still open here; this stub does not
     * check.
     */
    @Implementation
    protected void close() {
        try { pfd.close(); } catch (IOException ignored) {}
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer r, int index) {
            size = ((ShadowPdfRenderer) Shadow.extract(r)).sizes.get(index);
        }

        @Implementation
        protected int getWidth() { return size[0]; }

        @Implementation
        protected int getHeight() { return size[1]; }

        @Implementation
        protected void render(Bitmap b, Rect clip, Matrix m, int mode) {}

        @Implementation
        protected void close() {}
    }
}
