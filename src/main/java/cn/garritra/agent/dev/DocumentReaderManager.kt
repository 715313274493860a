/*
 * Provides the NovoDocumentReader view, a WebView that shows one document. The document prop
 * accepts only an inline PNG or JPEG data URI or a content URI under the app's library-files
 * authority. It installs a client that answers each intercepted request itself, serving reader
 * assets, the raw document, the inline image, PDF page sizes and rendered pages. It then loads
 * index.html from a fixed origin with the file kind in the fragment.
 */
package cn.garritra.agent.dev

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.util.Base64
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.max
import org.json.JSONArray

class DocumentReaderManager : SimpleViewManager<WebView>() {
  override fun getName(): String = "NovoDocumentReader"

  /**
   * JavaScript is on for the bundled reader, while file, content and network access are all off.
   */
  override fun createViewInstance(context: ThemedReactContext): WebView = WebView(context).apply {
    settings.javaScriptEnabled = true
    settings.allowFileAccess = false
    settings.allowContentAccess = false
    settings.blockNetworkLoads = true
    settings.setSupportZoom(true)
    settings.builtInZoomControls = true
    settings.displayZoomControls = false
    settings.useWideViewPort = true
  }

  @ReactProp(name = "document")
  fun document(view: WebView, value: String?) {
    val documentUri = value?.let(Uri::parse) ?: return
    val inlineImage = value.startsWith("data:image/png;base64,") ||
      value.startsWith("data:image/jpeg;base64,")
    if (!inlineImage && (
        documentUri.scheme != "content" ||
          documentUri.authority != "${view.context.packageName}.library-files"
      )
    ) return
    val resolver = view.context.contentResolver
    // Kind is the lowercased text after the last dot of the last path segment. For example,
    // report.PDF gives pdf, and a segment with no dot is used whole.
    val kind = if (inlineImage) "image" else documentUri.lastPathSegment.orEmpty()
      .substringAfterLast('.')
      .lowercase()
    // Serves the bundled reader, the document and rendered PDF pages from the virtual origin.
    view.webViewClient = object : WebViewClient() {
      override fun shouldInterceptRequest(webView: WebView, request: WebResourceRequest): WebResourceResponse = try {
        val path = request.url.path.orEmpty()
        // Any other scheme or host gets the empty 404, so only the virtual origin is served.
        if (request.url.scheme != "https" || request.url.host != "novo-reader.invalid") {
          emptyResponse()
        } else if (path == "/read") {
          WebResourceResponse("application/octet-stream", null, resolver.openInputStream(documentUri))
        } else if (path == "/image" && inlineImage) {
          // For example, data:image/jpeg;base64,... yields image/jpeg, and everything after the
          // first comma is decoded.
          val mime = "image/" + value.substringAfter("image/").substringBefore(';')
          val bytes = Base64.decode(value.substringAfter(','), Base64.DEFAULT)
          bytesResponse(mime, bytes)
        } else if (
          path == "/pages" ||
          path.startsWith("/page/")
        ) {
          // Each /pages or /page/ request reopens the document and builds a new renderer, and
          // nothing is cached between requests.
          val descriptor = requireNotNull(resolver.openFileDescriptor(documentUri, "r"))
          // The renderer owns the descriptor once made; one that can't be made leaves it to us.
          runCatching { PdfRenderer(descriptor) }.onFailure { descriptor.close() }.getOrThrow().use { renderer ->
            if (path == "/pages") {
              val dimensions = JSONArray()
              for (index in 0 until renderer.pageCount) renderer.openPage(index).use { page ->
                dimensions.put(JSONArray(listOf(page.width, page.height)))
              }
              bytesResponse("application/json", dimensions.toString().toByteArray())
            } else renderer.openPage(path.substringAfterLast('/').toInt()).use { page ->
              val scale = 2000.0 / max(page.width, page.height)
              val bitmap = Bitmap.createBitmap(
                max(1, (page.width * scale).toInt()),
                max(1, (page.height * scale).toInt()),
                Bitmap.Config.ARGB_8888,
              )
              try {
                // A new ARGB bitmap starts transparent, and JPEG keeps no alpha, so the page is
                // drawn over white.
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                val output = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 92, output)
                bytesResponse("image/jpeg", output.toByteArray())
              } finally {
                bitmap.recycle()
              }
            }
          }
        } else if (path.matches(Regex("/[a-zA-Z0-9_.-]+"))) {
          val extension = path.substringAfterLast('.')
          val mime = when (extension) {
            "wasm" -> "application/wasm"
            "html" -> "text/html"
            else -> "application/javascript"
          }
          WebResourceResponse(mime, null, view.context.assets.open("novo-reader$path"))
        } else emptyResponse()
      } catch (_: Exception) {
        // A page number such as /page/x or one out of range, an unreadable document or a missing
        // asset all end here as the 404.
        emptyResponse()
      }

      private fun bytesResponse(mime: String, bytes: ByteArray): WebResourceResponse {
        return WebResourceResponse(mime, null, ByteArrayInputStream(bytes))
      }

      private fun emptyResponse(): WebResourceResponse {
        return WebResourceResponse(
          "text/plain",
          "UTF-8",
          404,
          "Unavailable",
          emptyMap(),
          ByteArrayInputStream(ByteArray(0)),
        )
      }

      // Returning true blocks every navigation away from the loaded page.
      override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest): Boolean = true
    }
    view.loadUrl("$origin/index.html#${Uri.encode(kind)}")
  }

  override fun onDropViewInstance(view: WebView) {
    view.stopLoading()
    view.destroy()
    super.onDropViewInstance(view)
  }

  private companion object {
    const val origin = "https://novo-reader.invalid"
  }
}
