/*
 * Renders one page of a PDF to PNG bytes for Flutter over the "quarotor/chat_pdf" method channel,
 * and its handler runs on a background task queue. Only the "render" method is handled. It first
 * checks that the path is inside the app's files or cache directory, that the file is 1 byte to
 * 100 MiB, and that the page index is valid. It then draws the page on a white bitmap, compresses
 * it, and returns the bytes with the page count. The channel is kept in a field so that detaching
 * can clear its handler.
 */
package com.example.cvadeal_mobile

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.min
import kotlin.math.sqrt

class ChatPdfPlugin : FlutterPlugin {
  private var channel: MethodChannel? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    val context = binding.applicationContext
    val methodChannel = MethodChannel(
      binding.binaryMessenger,
      "quarotor/chat_pdf",
      StandardMethodCodec.INSTANCE,
      binding.binaryMessenger.makeBackgroundTaskQueue(),
    )
    methodChannel.setMethodCallHandler { call, result ->
      if (call.method != "render") {
        result.notImplemented()
        return@setMethodCallHandler
      }
      try {
        // canonicalFile resolves ".." and symlinks before the prefix check below; a missing "path"
        // argument throws and is reported as PDF_UNAVAILABLE.
        val file = File(requireNotNull(call.argument<String>("path"))).canonicalFile
        // Only files inside the app's own files or cache directory are rendered.
        val roots = listOf(context.filesDir, context.cacheDir).map { "${it.canonicalPath}${File.separator}" }
        // The trailing separator on each root stops a sibling directory whose name merely starts
        // with "files" or "cache" from matching.
        require(roots.any { file.path.startsWith(it) }) { "Archivo fuera de la app" }
        require(file.isFile && file.length() in 1L..100L * 1024 * 1024) { "PDF no disponible" }
        val page = call.argument<Int>("page") ?: 0
        // Any requested width is clamped to 320–1600 pixels, and the default is 1400.
        val requestedWidth = (call.argument<Int>("width") ?: 1400).coerceIn(320, 1600)

        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
          PdfRenderer(descriptor).use { renderer ->
            require(page in 0 until renderer.pageCount) { "Página inválida" }
            renderer.openPage(page).use { source ->
              require(source.width > 0 && source.height > 0)
              val widthScale = requestedWidth.toDouble() / source.width
              // The bitmap is also capped at about two million pixels.
              val scale = min(widthScale, sqrt(2_000_000.0 / source.width / source.height))
              // Example: a 612×792 page at width 1400 gives widthScale 2.29, but the pixel cap
              // gives sqrt(2,000,000/484,704) ≈ 2.03, so the bitmap is 1243×1608.
              val width = (source.width * scale).toInt().coerceAtLeast(1)
              val height = (source.height * scale).toInt().coerceAtLeast(1)
              val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
              try {
                // The white fill makes areas the page leaves unpainted white instead of
                // transparent.
                bitmap.eraseColor(Color.WHITE)
                source.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                val buffer = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer)
                result.success(mapOf("pages" to renderer.pageCount, "bytes" to buffer.toByteArray()))
              } finally {
                // Recycling in finally frees the pixel memory even when render, compress or
                // success throws.
                bitmap.recycle()
              }
            }
          }
        }
      } catch (_: Exception) {
        // Every failure, including a failed require check, reaches Flutter as this single error
        // code.
        result.error("PDF_UNAVAILABLE", "No se pudo mostrar el PDF.", null)
      }
    }
    channel = methodChannel
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Clearing the handler stops calls arriving after detach.
    channel?.setMethodCallHandler(null)
    channel = null
  }
}
