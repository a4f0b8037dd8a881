// Stands in for Android's device PDF renderer (android.graphics.pdf.PdfRenderer, native code that
// Robolectric does not provide), handing on to Apache PDFBox, which reads and draws the PDF for
// real. This is the Robolectric shadow of PdfRenderer; ShadowPdfPage is that of its Page. Both are
// registered in src/test/resources/robolectric.properties (shadows=...), the tests' and the start's
// config.
//
// As on Android 15: the renderer reads the document from a seekable descriptor, which it owns and
// closes on close(); a file that is not a PDF throws IOException, a password it lacks
// SecurityException; openPage throws IllegalArgumentException for an index outside the document
// and IllegalStateException once the renderer is closed. Pages may be open together.
package standin.pdf;

import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  @RealObject private PdfRenderer realObject;
  private ParcelFileDescriptor input;
  private PDDocument document;
  private PDFRenderer renderer;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    open(input, null);
  }

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input, LoadParams params)
      throws IOException {
    if (params == null) throw new NullPointerException("Load params cannot be null");
    open(input, params.getPassword());
  }

  private void open(ParcelFileDescriptor input, String password) throws IOException {
    if (input == null) throw new NullPointerException("File descriptor cannot be null!");
    this.input = input;
    try {
      byte[] bytes = read(input);
      document = password == null ? Loader.loadPDF(bytes) : Loader.loadPDF(bytes, password);
      renderer = new PDFRenderer(document);
    } catch (InvalidPasswordException e) {
      close(input);
      throw new SecurityException("password required or incorrect password");
    } catch (IOException | RuntimeException e) {
      close(input);
      throw e instanceof IOException ? (IOException) e : new IOException("file not in PDF format or corrupted", e);
    }
  }

  /** The whole file, read at its own offsets (the descriptor's position is left alone). */
  private static byte[] read(ParcelFileDescriptor input) throws IOException {
    // Not closed: closing the channel would close the descriptor, which stays the caller's.
    FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
    long size = channel.size();
    if (size > Integer.MAX_VALUE - 8) throw new IOException("file too large");
    ByteBuffer buffer = ByteBuffer.allocate((int) size);
    while (buffer.hasRemaining()) {
      if (channel.read(buffer, buffer.position()) < 0) break;
    }
    return buffer.array();
  }

  @Implementation
  protected int getPageCount() {
    throwIfClosed();
    return document.getNumberOfPages();
  }

  @Implementation
  protected boolean shouldScaleForPrinting() {
    throwIfClosed();
    return document.getDocumentCatalog().getViewerPreferences() == null
        || !"None".equals(document.getDocumentCatalog().getViewerPreferences().getPrintScaling());
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    throwIfClosed();
    if (index < 0 || index >= document.getNumberOfPages()) {
      throw new IllegalArgumentException("Invalid page index");
    }
    return ShadowPdfPage.create(realObject, index);
  }

  @Implementation
  protected void close() {
    throwIfClosed();
    try {
      document.close();
    } catch (IOException ignored) {
      // Nothing was written; the document's memory is released all the same.
    }
    document = null;
    renderer = null;
    close(input);
    input = null;
  }

  @Implementation
  protected void finalize() {}

  // ---- for ShadowPdfPage ----

  PDDocument document() {
    throwIfClosed();
    return document;
  }

  PDFRenderer renderer() {
    throwIfClosed();
    return renderer;
  }

  boolean isClosed() {
    return document == null;
  }

  private void throwIfClosed() {
    if (document == null) throw new IllegalStateException("Document already closed");
  }

  private static void close(ParcelFileDescriptor input) {
    try {
      input.close();
    } catch (IOException ignored) {
      // As Android: a failed close of the input is only logged there.
    }
  }
}
