// Stands in for Android's device PDF renderer (android.graphics.pdf.PdfRenderer.Page, native code
// that Robolectric does not provide), handing on to Apache PDFBox: the Robolectric shadow of one
// open page of a ShadowPdfRenderer.
//
// As on Android 15: the size is in points (1/72 inch) of the page's crop box as shown, /Rotate
// applied, truncated to whole points. render() draws the page onto the bitmap as it is (what the
// page leaves unpainted keeps the bitmap's pixels) through transform, or when transform is null
// scaled to fill clip (the whole bitmap when clip is null); only pixels inside clip change. The
// bitmap must be ARGB_8888, clip inside it, the transform affine, the mode display or print.
package standin.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.RenderDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfPage {
  private ShadowPdfRenderer document;
  private int index;
  private int width;
  private int height;
  private boolean closed;

  /** A new Page of renderer, as PdfRenderer.openPage makes it (its constructor is private). */
  static PdfRenderer.Page create(PdfRenderer renderer, int index) {
    try {
      Constructor<PdfRenderer.Page> constructor =
          PdfRenderer.Page.class.getDeclaredConstructor(PdfRenderer.class, int.class);
      constructor.setAccessible(true);
      return constructor.newInstance(renderer, index);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
      throw new IllegalStateException(e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  @Implementation
  protected void __constructor__(PdfRenderer renderer, int index) {
    this.document = Shadow.extract(renderer);
    this.index = index;
    PDPage page = document.document().getPage(index);
    PDRectangle box = page.getCropBox();
    boolean turned = page.getRotation() % 180 != 0;
    width = (int) (turned ? box.getHeight() : box.getWidth());
    height = (int) (turned ? box.getWidth() : box.getHeight());
  }

  @Implementation
  protected int getIndex() {
    return index;
  }

  @Implementation
  protected int getWidth() {
    return width;
  }

  @Implementation
  protected int getHeight() {
    return height;
  }

  @Implementation
  protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
    throwIfClosed();
    if (destination == null) throw new NullPointerException("Destination bitmap cannot be null");
    if (destination.getConfig() != Bitmap.Config.ARGB_8888) {
      throw new IllegalArgumentException("Unsupported pixel format");
    }
    if (transform != null && !transform.isAffine()) {
      throw new IllegalArgumentException("Transform not affine");
    }
    if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
        && renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT) {
      throw new IllegalArgumentException("Unsupported render mode");
    }
    int bitmapWidth = destination.getWidth();
    int bitmapHeight = destination.getHeight();
    Rect clip = destClip != null ? destClip : new Rect(0, 0, bitmapWidth, bitmapHeight);
    if (clip.left < 0 || clip.top < 0 || clip.right > bitmapWidth || clip.bottom > bitmapHeight) {
      throw new IllegalArgumentException("destClip not in bounds");
    }

    AffineTransform toBitmap;
    if (transform == null) {
      toBitmap = AffineTransform.getTranslateInstance(clip.left, clip.top);
      toBitmap.scale((double) clip.width() / width, (double) clip.height() / height);
    } else {
      float[] m = new float[9];
      transform.getValues(m);
      toBitmap = new AffineTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y], m[Matrix.MSKEW_X],
          m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]);
    }

    // PDFBox clears the page's area before drawing, so it draws on a transparent layer that is
    // then laid over the bitmap's own pixels.
    BufferedImage layer = new BufferedImage(bitmapWidth, bitmapHeight, BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphics = layer.createGraphics();
    try {
      graphics.setBackground(new Color(0, 0, 0, 0));
      graphics.clipRect(clip.left, clip.top, clip.width(), clip.height());
      graphics.transform(toBitmap);
      document.renderer().renderPageToGraphics(index, graphics, 1f, 1f,
          renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT
              ? RenderDestination.PRINT : RenderDestination.VIEW);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } finally {
      graphics.dispose();
    }

    int[] pixels = new int[bitmapWidth * bitmapHeight];
    destination.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
    BufferedImage canvas = new BufferedImage(bitmapWidth, bitmapHeight, BufferedImage.TYPE_INT_ARGB);
    canvas.setRGB(0, 0, bitmapWidth, bitmapHeight, pixels, 0, bitmapWidth);
    Graphics2D over = canvas.createGraphics();
    try {
      over.setComposite(AlphaComposite.SrcOver);
      over.drawImage(layer, 0, 0, null);
    } finally {
      over.dispose();
    }
    canvas.getRGB(0, 0, bitmapWidth, bitmapHeight, pixels, 0, bitmapWidth);
    destination.setPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
  }

  @Implementation
  protected void close() {
    throwIfClosed();
    closed = true;
  }

  @Implementation
  protected void finalize() {}

  private void throwIfClosed() {
    if (document.isClosed()) throw new IllegalStateException("Document already closed");
    if (closed) throw new IllegalStateException("Already closed");
  }
}
