/*
 * Drives NovoAttachmentFiles through its promise methods as JavaScript would. pick (file, image or
 * camera) gives source maps with a handle, and stage copies a source under the given limits into
 * an attachment with name, size, type and sha256. readChunk reads that attachment back, while
 * release, cancel, close and activity teardown let handles and cache files go. Each test launches
 * a fresh app. A pick must be answered through js.answer before its promise settles, and stages
 * are awaited one at a time because a concurrent stage is refused as busy.
 */
package cn.garritra.agent.dev

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import com.facebook.react.bridge.JavaOnlyMap
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AttachmentFilesTest {
  private val js = JavaScript.launch()
  private val cacheDir = js.activity.cacheDir
  private val module = "NovoAttachmentFiles"

  /**
   * The file lands in filesDir; libraryUri then copies it into the library folder served by the
   * FileProvider.
   */
  private fun file(name: String, bytes: ByteArray) = File(js.activity.filesDir, name).apply { writeBytes(bytes) }

  /**
   * Call, answer, then await: the answer needs the started picker, and the promise settles only
   * after it.
   */
  private fun pick(kind: String, files: List<File>): JsPromise {
    val picking = js.call(module, "pick", kind)
    js.answer(Activity.RESULT_OK) { js.picked(files.map { js.libraryUri(it) }) }
    return picking.await()
  }

  private fun source(name: String, bytes: ByteArray) = (pick("file", listOf(file(name, bytes))).value as List<*>)[0] as Map<*, *>

  /**
   * Default limits: maxFileBytes 1 MiB (1 shl 20 = 1048576), maxImageBytes always 1 MiB, edge
   * 2048, maxDraftBytes 4 MiB (1 shl 22 = 4194304).
   */
  private fun stage(source: Map<*, *>, maxFileBytes: Int = 1 shl 20, maxImageEdge: Int = 2048, maxDraftBytes: Int = 1 shl 22) =
    js.call(module, "stage", source["handle"], JavaOnlyMap().apply {
      putAll(mapOf("maxFileBytes" to maxFileBytes, "maxImageBytes" to (1 shl 20), "maxImageEdge" to maxImageEdge, "maxDraftBytes" to maxDraftBytes))
    })

  private fun read(handle: Any?, offset: Int, length: Int) = js.await(module, "readChunk", handle, offset, length)

  private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  /**
   * Writes three bytes into cacheDir and gives the file uri string that registerCapture and
   * discardCapture take.
   */
  private fun capture(name: String) = Uri.fromFile(File(cacheDir, name).apply { writeBytes(byteArrayOf(1, 2, 3)) }).toString()

  /**
   * The EXIF orientation is written after the JPEG is compressed; the name is always photo.jpg, so
   * each call overwrites the last photo.
   */
  private fun photo(width: Int, height: Int, orientation: Int) = file("photo.jpg", byteArrayOf()).also { photo ->
    photo.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
  }

  @Test
  fun pickResolvesTheChosenFilesAndImages() {
    val picked = pick("file", listOf(file("a.txt", "alpha".toByteArray()), file("b.txt", "beta!!".toByteArray()))).value as List<*>
    // Sizes arrive as Double: "alpha" is 5 bytes and "beta!!" is 6.
    assertEquals(listOf("a.txt" to 5.0, "b.txt" to 6.0), picked.map { (it as Map<*, *>)["name"] to it["size"] })
    assertEquals(listOf("text/plain" to "file"), picked.map { (it as Map<*, *>)["mediaType"] to it["kind"] }.distinct())
    val image = (pick("image", listOf(photo(4, 2, 1))).value as List<*>).single() as Map<*, *>
    assertEquals(listOf("photo.jpg", "image/jpeg", "image"), listOf(image["name"], image["mediaType"], image["kind"]))
  }

  @Test
  fun cameraResolvesThePhotoItWrote() {
    val taking = js.call(module, "pick", "camera")
    js.answer(Activity.RESULT_OK) { request ->
      assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
      val output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
      assertEquals("cn.garritra.agent.dev.library-files", output.authority)
      js.activity.contentResolver.openOutputStream(output)!!.use { it.write(photo(4, 2, 1).readBytes()) }
      // A null result intent: the camera answers only through the file at the output uri.
      null
    }
    val source = taking.await().value as Map<*, *>
    assertEquals(listOf("capture.jpg", "image/jpeg", "image"), listOf(source["name"], source["mediaType"], source["kind"]))
    assertEquals("image/jpeg", (stage(source).await().value as Map<*, *>)["mediaType"])
  }

  @Test
  fun registersAndDiscardsInAppCaptures() {
    val source = js.await(module, "registerCapture", capture("ckcap123.jpg")).value as Map<*, *>
    assertEquals(listOf("capture.jpg", "image/jpeg", "image"), listOf(source["name"], source["mediaType"], source["kind"]))
    // Registering takes the file out of cacheDir under its original name.
    assertFalse(File(cacheDir, "ckcap123.jpg").exists())
    assertNull(js.await(module, "discardCapture", capture("ckcap456.jpg")).code)
    assertFalse(File(cacheDir, "ckcap456.jpg").exists())
    // Each name differs from the accepted ckcap123.jpg in one way: prefix, no digits, extension,
    // or a subdirectory. All must reject.
    for (path in listOf("capture.jpg", "ckcap.jpg", "ckcap1.png", "sub/ckcap1.jpg")) {
      File(cacheDir, "sub").mkdirs()
      assertEquals(path, "attachment_file_io_failed", js.await(module, "registerCapture", capture(path)).code)
    }
  }

  @Test
  fun pickRulesLimitPlaceholderBackOutAndBusy() {
    val nine = (1..9).map { file("$it.txt", byteArrayOf(1)) }
    // Nine files exceed the selection limit, so the whole pick rejects.
    assertEquals("attachment_selection_limit", pick("file", nine).code)

    val picking = js.call(module, "pick", "file")
    // A second pick while one is open rejects at once and leaves the first pending.
    assertEquals("attachment_picker_busy", js.await(module, "pick", "image").code)
    // The uri is made first and its copy then deleted, so the picker hands back a uri whose file
    // is gone.
    val missing = js.libraryUri(file("gone.txt", byteArrayOf(1))).also { File(js.activity.filesDir, "library/gone.txt").delete() }
    js.answer(Activity.RESULT_OK) { js.picked(listOf(js.libraryUri(file("ok.txt", byteArrayOf(1))), missing)) }
    // The vanished file still comes back as a source, typed application/octet-stream, and fails
    // only when staged.
    val placeholder = (picking.await().value as List<*>)[1] as Map<*, *>
    assertEquals("application/octet-stream", placeholder["mediaType"])
    assertEquals("attachment_source_unavailable", stage(placeholder).await().code)

    val taking = js.call(module, "pick", "camera")
    js.answer(Activity.RESULT_CANCELED) { null }
    // A cancelled camera resolves with null rather than rejecting, and leaves nothing in the
    // system-camera folder.
    assertEquals(null to null, taking.await().let { it.code to it.value })
    assertEquals(0, File(cacheDir, "system-camera").list()!!.size)
  }

  @Test
  fun stageCopiesAFileThatReadsBackInChunks() {
    // Byte values wrap past 127, so the content is not uniform.
    val bytes = ByteArray(10000) { it.toByte() }
    val staged = stage(source("data.bin", bytes)).await().value as Map<*, *>
    assertEquals(listOf("data.bin", 10000.0, sha256(bytes)), listOf(staged["name"], staged["size"], staged["sha256"]))
    // Asking for 4096 bytes at 8192 returns only the 1808 that remain, with nextOffset 10000 and
    // complete true.
    val last = read(staged["handle"], 8192, 4096).value as Map<*, *>
    assertEquals(listOf(10000.0, true), listOf(last["nextOffset"], last["complete"]))
    assertEquals(sha256(bytes.copyOfRange(8192, 10000)), last["chunkSha256"])
    assertEquals(sha256(bytes.copyOfRange(8192, 10000)), sha256(Base64.decode(last["contentBase64"] as String, Base64.NO_WRAP)))
    // From 0, 4096 bytes leave 5904 unread, so complete stays false.
    assertEquals(false, (read(staged["handle"], 0, 4096).value as Map<*, *>)["complete"])
    // A length of 0 and a length of 65537 are both outside the accepted range.
    for (length in listOf(0, 65537)) assertEquals("attachment_file_io_failed", read(staged["handle"], 0, length).code)
  }

  @Test
  fun stageShrinksAndTurnsImagesUpright() {
    // 800x400 marked ROTATE_90 turns upright as 400x800, then shrinks so its longest edge is 200,
    // giving 100x200.
    val source = (pick("image", listOf(photo(800, 400, ExifInterface.ORIENTATION_ROTATE_90))).value as List<*>)[0] as Map<*, *>
    val staged = stage(source, maxImageEdge = 200).await().value as Map<*, *>
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(Uri.parse(staged["previewUri"] as String).path, bounds)
    assertEquals(listOf(100, 200, "image/jpeg"), listOf(bounds.outWidth, bounds.outHeight, staged["mediaType"]))
    assertTrue((staged["size"] as Double) <= 1 shl 20)
  }

  @Test
  fun stageRulesLimitsAndOneAtATime() {
    val big = source("big.bin", ByteArray(2000))
    assertEquals("attachment_file_io_failed", stage(big, maxFileBytes = 1999).await().code)
    // The same handle fails again even though 2000 bytes fits the default 1 MiB.
    assertEquals("attachment_file_io_failed", stage(big).await().code)

    assertTrue(stage(source("first.bin", ByteArray(6000)), maxDraftBytes = 10000).await().code == null)
    // 6000 plus 6000 is 12000, over the 10000 draft limit, so only the second stage is refused.
    assertEquals("attachment_file_io_failed", stage(source("second.bin", ByteArray(6000)), maxDraftBytes = 10000).await().code)

    val large = source("large.bin", ByteArray(4 shl 20))
    val small = source("small.bin", ByteArray(1))
    // Limits are raised so the 4 MiB file passes; the test relies on its copy still running when
    // the small stage is called.
    val running = stage(large, maxFileBytes = 8 shl 20, maxDraftBytes = 16 shl 20)
    assertEquals("attachment_import_busy", stage(small).await().code)
    assertNull(running.await().code)
  }

  @Test
  fun releaseCancelAndCloseLetGo() {
    val staged = stage(source("a.bin", ByteArray(10))).await().value as Map<*, *>
    js.await(module, "release", staged["handle"])
    assertEquals("attachment_file_io_failed", read(staged["handle"], 0, 10).code)

    val unstaged = source("b.bin", ByteArray(10))
    js.await(module, "cancel", unstaged["handle"])
    assertEquals("attachment_file_io_failed", stage(unstaged).await().code)

    val kept = stage(source("c.bin", ByteArray(10))).await().value as Map<*, *>
    val picking = js.call(module, "pick", "file")
    assertNull(js.await(module, "close").code)
    // close settles the open pick with null instead of leaving it pending.
    assertTrue(picking.isSettled && picking.value == null)
    assertEquals("attachment_file_io_failed", read(kept["handle"], 0, 10).code)
    // No cache entry starting with "attachment-" may remain after close.
    assertEquals(emptyList<String>(), cacheDir.list()!!.filter { it.startsWith("attachment-") })
  }

  @Test
  fun teardownAnswersAnOpenPickerAndClearsTheStore() {
    stage(source("a.bin", ByteArray(10))).await()
    val picking = js.call(module, "pick", "file")
    // Tears the activity down through pause, stop and destroy, as leaving the screen would.
    js.controller.pause().stop().destroy()
    assertTrue(picking.isSettled && picking.value == null)
    val deadline = System.currentTimeMillis() + 5000
    // Polls for up to 5 seconds, since cleanup after destroy may finish after destroy returns.
    while (cacheDir.list()!!.any { it.startsWith("attachment-") } && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertEquals(emptyList<String>(), cacheDir.list()!!.filter { it.startsWith("attachment-") })
  }
}
