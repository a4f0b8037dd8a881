/*
 * Drives the "quarotor/chat_pdf" render call through a real MainActivity under Robolectric, as the
 * Dart side would. Each test writes small PDFs with PDFBox and asks for one page at a pixel width.
 * The returned PNG bytes are decoded with ImageIO to check size and colour. render waits on the
 * main looper for the answer. pdf builds pages whose left half is black, so colour can be checked
 * by position.
 */
package com.example.cvadeal_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import io.flutter.standin.Dart;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** quarotor/chat_pdf as the app joins it: MainActivity's engine, called as the Dart side. */
@RunWith(RobolectricTestRunner.class)
public class ChatPdfPluginTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void launch() {
    // Dart.reset runs before the activity is built so that calls and answers from an earlier test
    // don't leak into this one.
    Dart.reset();
    Robolectric.buildActivity(MainActivity.class).setup();
  }

  @Test
  public void rendersThePageOnWhiteAtTheComputedSize() throws Exception {
    // Page 1 of 2: 200x100 pt, its left half filled black, the rest left unpainted.
    File pdf = pdf(new File(app.getFilesDir(), "chat/a.pdf"), 2, 200, 100);
    // At width 400 the 200 pt page scales by 2, so the expected height is 100 x 2 = 200 and the
    // black half covers x from 0 to 199.
    Dart.Answer answer = render(pdf.getPath(), 1, 400);
    Map<?, ?> value = (Map<?, ?>) answer.value();
    assertEquals(2, value.get("pages"));
    BufferedImage png = ImageIO.read(new ByteArrayInputStream((byte[]) value.get("bytes")));
    assertEquals(400, png.getWidth());
    assertEquals(200, png.getHeight());
    // (100,100) lies in the filled half and (300,100) in the unpainted half; opaque white there
    // shows the page is drawn onto white rather than left transparent.
    assertEquals(0xFF000000, png.getRGB(100, 100));
    assertEquals(0xFFFFFFFF, png.getRGB(300, 100));
  }

  @Test
  public void theBitmapIsCappedAtTwoMillionPixels() throws Exception {
    // A US Letter page at width 1400 would be 1400x1811; the cap scales it to 1243x1608.
    File pdf = pdf(new File(app.getCacheDir(), "letter.pdf"), 1, 612, 792);
    BufferedImage png = ImageIO.read(new ByteArrayInputStream(
        (byte[]) ((Map<?, ?>) render(pdf.getPath(), 0, 1400).value()).get("bytes")));
    // 1400 x 1811 = 2,535,400 pixels is over the cap; both sides shrink by the same factor, and
    // 1243 x 1608 = 1,998,744 stays under 2,000,000.
    assertEquals(1243, png.getWidth());
    assertEquals(1608, png.getHeight());
  }

  @Test
  public void onlyFilesInsideTheFilesOrCacheFolderAreRendered() throws Exception {
    File data = app.getFilesDir().getParentFile();
    File outside = pdf(new File(data, "outside.pdf"), 1, 200, 100);
    // This folder's name starts with the files folder's name, so a bare string-prefix check would
    // accept it; it must still be refused.
    File sibling = pdf(new File(data, app.getFilesDir().getName() + "-other/a.pdf"), 1, 200, 100);
    File link = new File(app.getCacheDir(), "link.pdf");
    // A symlink inside the cache folder that points outside must be refused, and so must the "../"
    // path below.
    Files.createSymbolicLink(link.toPath(), outside.toPath());

    assertEquals(Dart.Answer.Kind.SUCCESS, render(pdf(new File(app.getCacheDir(), "in.pdf"), 1, 200, 100).getPath(), 0, 400).kind());
    for (String path : new String[] {outside.getPath(), sibling.getPath(), link.getPath(),
        app.getFilesDir() + "/../outside.pdf"}) {
      assertEquals(path, "PDF_UNAVAILABLE", render(path, 0, 400).code());
    }
  }

  @Test
  public void anEmptyFileOrAPageOutsideTheDocumentIsUnavailable() throws Exception {
    File empty = new File(app.getFilesDir(), "empty.pdf");
    assertTrue(empty.createNewFile());
    File pdf = pdf(new File(app.getFilesDir(), "two.pdf"), 2, 200, 100);

    assertEquals("PDF_UNAVAILABLE", render(empty.getPath(), 0, 400).code());
    // Pages count from 0, so a two-page document has pages 0 and 1; both 2 and -1 fall outside it.
    assertEquals("PDF_UNAVAILABLE", render(pdf.getPath(), 2, 400).code());
    assertEquals("PDF_UNAVAILABLE", render(pdf.getPath(), -1, 400).code());
  }

  private static Dart.Answer render(String path, int page, int width) throws InterruptedException {
    Map<String, Object> args = new LinkedHashMap<>();
    args.put("path", path);
    args.put("page", page);
    args.put("width", width);
    Dart.Answer answer = Dart.invoke("quarotor/chat_pdf", "render", args);
    // Idles the main looper every 5 ms until the answer is done. It gives up after 30 s, so a lost
    // reply fails with "no answer" instead of hanging.
    for (long end = System.currentTimeMillis() + 30_000;
        !answer.isDone() && System.currentTimeMillis() < end; Thread.sleep(5)) {
      ShadowLooper.idleMainLooper();
    }
    assertTrue("no answer", answer.isDone());
    return answer;
  }

  /** A PDF of pages w x h points, each with its left half filled black. */
  private static File pdf(File file, int pages, float w, float h) throws IOException {
    file.getParentFile().mkdirs();
    try (PDDocument document = new PDDocument()) {
      for (int i = 0; i < pages; i++) {
        PDPage page = new PDPage(new PDRectangle(w, h));
        document.addPage(page);
        try (PDPageContentStream content = new PDPageContentStream(document, page)) {
          content.setNonStrokingColor(Color.BLACK);
          content.addRect(0, 0, w / 2, h);
          content.fill();
        }
      }
      document.save(file);
    }
    return file;
  }
}
