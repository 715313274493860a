// Stand-in for Android's PdfRenderer, a renderer that cannot construct under Robolectric at SDK 35
// and has no Robolectric shadow: this shadow, used by the tests and the example, reads the page
// count and each page's size from the PDF's own page objects (their /MediaBox, else the one the
// page tree gives; compressed object streams are inflated to find them) and draws nothing on render.
// Like the real renderer, it refuses a file that is not a PDF and owns the descriptor once made.
package cn.garritra.agent.dev

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.util.zip.InflaterInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
  @RealObject private lateinit var renderer: PdfRenderer
  private lateinit var pages: List<Pair<Int, Int>>
  private lateinit var input: ParcelFileDescriptor

  @Implementation
  fun __constructor__(input: ParcelFileDescriptor) {
    val pdf = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
    if (!pdf.startsWith("%PDF-")) throw IOException("file not in PDF format or corrupted")
    this.input = input
    val box = Regex("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)")
    val objects = pdf.split("endobj").flatMap { if ("/ObjStm" in it) unpack(it) else listOf(it) }
    val inherited = objects.firstNotNullOfOrNull { box.find(it) }
    pages = objects.filter { Regex("/Type\\s*/Page(?![A-Za-z])").containsMatchIn(it) }.map { page ->
      val (left, bottom, right, top) = requireNotNull(box.find(page) ?: inherited).destructured.toList().map(String::toDouble)
      Pair((right - left).toInt(), (top - bottom).toInt())
    }
  }

  /** The objects of a compressed object stream: its header gives each one's number and offset. */
  private fun unpack(stream: String): List<String> {
    val start = Regex("stream\r?\n").find(stream)!!.range.last + 1
    val packed = stream.substring(start, stream.lastIndexOf("endstream")).toByteArray(Charsets.ISO_8859_1)
    val data = InflaterInputStream(packed.inputStream()).use { it.readBytes() }.toString(Charsets.ISO_8859_1)
    val first = Regex("/First\\s+(\\d+)").find(stream)!!.groupValues[1].toInt()
    val offsets = data.substring(0, first).trim().split(Regex("\\s+")).chunked(2).map { first + it[1].toInt() }
    return (offsets + data.length).zipWithNext { from, to -> data.substring(from, to) }
  }

  @Implementation
  fun getPageCount() = pages.size

  @Implementation
  fun openPage(index: Int): PdfRenderer.Page {
    require(index in pages.indices)
    return ReflectionHelpers.callConstructor(
      PdfRenderer.Page::class.java,
      ClassParameter.from(PdfRenderer::class.java, renderer),
      ClassParameter.from(Int::class.javaPrimitiveType, index),
    )
  }

  @Implementation
  fun close() = input.close()

  @Implements(PdfRenderer.Page::class)
  class ShadowPage {
    private var size = Pair(0, 0)

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
      size = Shadow.extract<ShadowPdfRenderer>(renderer).pages[index]
    }

    @Implementation
    fun getWidth() = size.first

    @Implementation
    fun getHeight() = size.second

    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {}

    @Implementation
    fun close() {}
  }
}
