/*
 * Checks NovoDocumentReader views made through the view manager. A supported document loads the
 * reader page at a fixed origin, with a fragment naming its kind. The view's WebViewClient answers
 * requests to that origin with the page, the document's bytes, an inline image, PDF page sizes or
 * rendered pages. Other origins, unknown paths and unsupported documents get a 404 or no load at
 * all.
 */
package cn.garritra.agent.dev

import android.util.Base64
import android.webkit.WebView
import com.facebook.react.uimanager.ViewManager
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DocumentReaderTest {
  private val js = JavaScript.launch()
  private val origin = "https://novo-reader.invalid"

  private fun library(name: String, text: String) =
    js.libraryUri(File(js.activity.filesDir, name).apply { writeText(text) }).toString()

  /**
   * Reads the whole body and returns status, mime type and bytes; the !! expects the client to
   * answer every request.
   */
  private fun get(view: WebView, path: String) = js.fetch(view, origin + path)!!.let { response ->
    Triple(response.status, response.mimeType, response.data.use { it.readBytes() })
  }

  @Test
  fun loadsTheReaderForALibraryDocumentAndServesItsBytes() {
    val view = js.documentReader(library("Notes.TXT", "hello reader"))
    // "Notes.TXT" yields "#txt", so the extension is matched regardless of case.
    assertEquals("$origin/index.html#txt", shadowOf(view).lastLoadedUrl)
    assertEquals("text/html", get(view, "/index.html").second)
    assertEquals("hello reader", String(get(view, "/read").third))
  }

  @Test
  fun servesInlineImagesAndPdfPages() {
    val jpeg = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)
    val image = js.documentReader("data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP))
    assertEquals("$origin/index.html#image", shadowOf(image).lastLoadedUrl)
    assertEquals("image/jpeg", get(image, "/image").second)
    assertArrayEquals(jpeg, get(image, "/image").third)

    // Two pages: the first takes its parent's 612x792 MediaBox, the second has its own 300x200, as
    // /pages reports.
    val pdf = js.documentReader(library("paper.pdf", """%PDF-1.4
      1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj
      2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 612 792] >> endobj
      3 0 obj << /Type /Page /Parent 2 0 R >> endobj
      4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] >> endobj
      trailer << /Root 1 0 R >>
      %%EOF"""))
    assertEquals("[[612,792],[300,200]]", String(get(pdf, "/pages").third))
    val page = get(pdf, "/page/0")
    assertEquals("image/jpeg", page.second)
    // The rendered page begins with the same two bytes as the jpeg sample above.
    assertEquals(listOf<Byte>(-1, -40), page.third.take(2))
  }

  @Test
  fun refusesWhatItDoesNotServe() {
    val view = js.documentReader(library("notes.txt", "text"))
    // A different origin gets 404 even for a path this reader serves.
    assertEquals(404, js.fetch(view, "https://elsewhere.invalid/read")!!.statusCode)
    // /image is a 404 for a text document.
    for (path in listOf("/nothing/here", "/missing.js", "/image")) assertEquals(path, 404, get(view, path).first)
    // Returning true keeps the view from navigating to any other url.
    assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, js.request("https://elsewhere.invalid/")))

    // A content uri from another authority and an https url never load the reader.
    val other = js.documentReader("content://elsewhere.files/library/notes.txt")
    assertNull(shadowOf(other).lastLoadedUrl)
    assertNull(js.documentReader("https://example.invalid/x.pdf").let { shadowOf(it).lastLoadedUrl })
  }

  @Test
  fun droppingTheViewDestroysIt() {
    val view = js.documentReader(library("notes.txt", "text"))
    @Suppress("UNCHECKED_CAST")
    (js.context.viewManagers.getValue("NovoDocumentReader") as ViewManager<WebView>).onDropViewInstance(view)
    assertTrue(shadowOf(view).wasDestroyCalled())
  }
}
