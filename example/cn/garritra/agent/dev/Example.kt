/*
 * Plays one scripted session against the app in Robolectric, driving each feature only when its
 * system property is set: "appearance", "files", "image", "limits", "recording", "seconds" and
 * "documents". Every call goes through the shared js helper, and each promise is awaited and
 * printed. Values that come back feed later calls: picked sources go to stage, staged handles go
 * to readChunk and release, and a registered capture goes to cancel. Attachments are picked or
 * photographed before staging, and close comes last. Recording feeds a synthetic tone to a fake
 * microphone and compares the NovoPcmAudio events with it.
 */
package cn.garritra.agent.dev

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import com.facebook.react.bridge.JavaOnlyMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlin.math.sin
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The start: Android (Robolectric) creates MainApplication and opens MainActivity through the
 * launcher entry, and this plays the app's JavaScript side on the input given as system
 * properties: appearance; files and image (picked, photographed, captured, then staged with
 * limits, read back and let go); recording and seconds; documents.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  /**
   * Gives null for a missing or blank property, so that feature is skipped.
   */
  private fun input(name: String) = System.getProperty(name)?.takeIf { it.isNotBlank() }
  /**
   * Splits on commas without trimming, so "a.txt,b.txt" gives two names and a missing property
   * gives an empty list.
   */
  private fun inputs(name: String) = input(name)?.split(',').orEmpty()
  /**
   * Launching happens while the instance is built, so app is already the started MainActivity when
   * run begins.
   */
  private val js = JavaScript.launch()
  private val app = js.activity

  @Test
  fun run() {
    println("launched ${app.javaClass.simpleName} of ${app.application.javaClass.simpleName} through ${app.intent.component?.className}")
    // A module that is not registered prints as null rather than failing.
    for (name in listOf("NovoAppIcon", "NovoAttachmentFiles", "NovoPcmRecorder")) {
      println("module $name: ${js.context.getNativeModule(name)?.javaClass?.simpleName}")
    }
    js.context.viewManagers.forEach { (name, manager) -> println("view manager $name: ${manager.javaClass.simpleName}") }
    input("appearance")?.let(::appIcon)
    attachments(inputs("files").map(::File), input("image")?.let(::File))
    // Seconds defaults to 1.0, and a value that is not a number throws NumberFormatException.
    input("recording")?.let { record(it, input("seconds")?.toDouble() ?: 1.0) }
    inputs("documents").takeIf { it.isNotEmpty() }?.let { documents(it.map(::File)) }
  }

  private fun appIcon(appearance: String) {
    println("NovoAppIcon.setAppearance($appearance): ${js.await("NovoAppIcon", "setAppearance", appearance)}")
    // After the switch, this lists whichever launcher entries are now enabled, so the output shows
    // the effect of setAppearance.
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    for (entry in app.packageManager.queryIntentActivities(launcher, 0)) {
      println("  launcher lists ${entry.activityInfo.name}, icon ${app.resources.getResourceEntryName(entry.activityInfo.iconResource)}")
    }
  }

  private fun attachments(files: List<File>, image: File?) {
    val sources = mutableListOf<Map<*, *>>()
    if (files.isNotEmpty()) {
      // Call returns before anything answers; answer needs the picker activity this call started,
      // so the order cannot be swapped.
      val picking = js.call("NovoAttachmentFiles", "pick", "file")
      // Several files come back as clip data and a single file as plain data.
      js.answer(Activity.RESULT_OK) { js.picked(files.map { js.libraryUri(it) }) }
      println("NovoAttachmentFiles.pick(file): ${picking.await()}")
      (picking.value as? List<*>)?.forEach { sources += it as Map<*, *> }
    }
    if (image != null) {
      val photographing = js.call("NovoAttachmentFiles", "pick", "camera")
      // The camera answers by writing the image into the EXTRA_OUTPUT uri and returning no result
      // intent.
      js.answer(Activity.RESULT_OK) { request ->
        val output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        app.contentResolver.openOutputStream(output)!!.use { image.inputStream().copyTo(it) }
        null
      }
      println("NovoAttachmentFiles.pick(camera): ${photographing.await()}")
      (photographing.value as? Map<*, *>)?.let { sources += it }
    }
    // With nothing picked or photographed there is nothing to stage, release or close.
    if (sources.isEmpty()) return
    // Exactly four numbers are needed; otherwise the defaults apply: 20971520 file bytes (20 MiB),
    // 5242880 image bytes (5 MiB), 2048 edge and 52428800 draft bytes (50 MiB).
    val limits = inputs("limits").map(String::toDouble).takeIf { it.size == 4 } ?: listOf(20971520.0, 5242880.0, 2048.0, 52428800.0)
    // The limits pair with the names by position, so the order in "limits" must match this list.
    val limitsMap = JavaOnlyMap().apply { putAll(listOf("maxFileBytes", "maxImageBytes", "maxImageEdge", "maxDraftBytes").zip(limits)) }
    // A rejected stage prints its rejection and is dropped from staged.
    val staged = sources.mapNotNull { source ->
      val result = js.await("NovoAttachmentFiles", "stage", source["handle"], limitsMap)
      val attachment = result.value as? Map<*, *>
      if (attachment == null) println("NovoAttachmentFiles.stage(${source["name"]}): $result")
      attachment?.also {
        // With inJustDecodeBounds only the dimensions are read; files that are not images are
        // never decoded, so no shape is printed for them.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        if (it["kind"] == "image") BitmapFactory.decodeFile(Uri.parse(it["previewUri"] as String).path, bounds)
        val shape = if (bounds.outWidth > 0) " ${bounds.outWidth}x${bounds.outHeight}" else ""
        // Compares the digest of the chunked read-back with the sha256 that stage reported.
        println("staged ${it["name"]} ${it["mediaType"]}$shape ${(it["size"] as Double).toLong()} bytes sha256 ${it["sha256"]}, read back whole: ${readBack(it["handle"]) == it["sha256"]}")
      }
    }
    // A capture from the app's own camera registers once the camera's photo is staged.
    if (image != null) {
      // Named like the captures the tests accept (ckcap followed by digits, .jpg, directly in
      // cacheDir); registering removes this copy.
      val captured = File(app.cacheDir, "ckcap1.jpg").also { image.copyTo(it, true) }
      val capture = js.await("NovoAttachmentFiles", "registerCapture", Uri.fromFile(captured).toString())
      println("NovoAttachmentFiles.registerCapture: $capture")
      val second = File(app.cacheDir, "ckcap2.jpg").also { image.copyTo(it, true) }
      // discardCapture deletes the file, which is why the copy is checked for existence
      // afterwards.
      println("NovoAttachmentFiles.discardCapture: ${js.await("NovoAttachmentFiles", "discardCapture", Uri.fromFile(second).toString())}, copy gone: ${!second.exists()}")
      (capture.value as? Map<*, *>)?.let { println("NovoAttachmentFiles.cancel(${it["name"]}): ${js.await("NovoAttachmentFiles", "cancel", it["handle"])}") }
    }
    // Only the first staged attachment is released; the rest are left for close.
    staged.firstOrNull()?.let { println("NovoAttachmentFiles.release(${it["name"]}): ${js.await("NovoAttachmentFiles", "release", it["handle"])}") }
    println("NovoAttachmentFiles.close: ${js.await("NovoAttachmentFiles", "close")}")
  }

  /** Reads a staged attachment back in chunks until complete; gives the sha256 of what came back. */
  private fun readBack(handle: Any?): String {
    // The digest grows chunk by chunk, so the whole file never has to be held at once.
    val digest = MessageDigest.getInstance("SHA-256")
    var offset = 0.0
    do {
      // Asks for 65536 bytes per chunk, the largest length readChunk accepts (65537 is rejected).
      // A 10000-byte file comes back in one chunk with nextOffset 10000.
      val chunk = js.await("NovoAttachmentFiles", "readChunk", handle, offset, 65536).value as Map<*, *>
      digest.update(Base64.decode(chunk["contentBase64"] as String, Base64.NO_WRAP))
      // Offsets come back as Double because that is how JavaScript numbers arrive.
      offset = chunk["nextOffset"] as Double
    } while (chunk["complete"] != true)
    // Lower-case hex with two digits per byte, the same form as the staged sha256.
    return digest.digest().joinToString("") { "%02x".format(it) }
  }

  private fun record(recordingId: String, seconds: Double) {
    shadowOf(app.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // 16000 samples per second at two bytes each: 1.0 second gives 32000 bytes.
    val tone = ByteArray((16000 * seconds).toInt() * 2).also { bytes ->
      for (index in 0 until bytes.size / 2) {
        // A 440 Hz sine at amplitude 8000, well within the 16-bit signed range.
        val sample = (8000 * sin(2 * Math.PI * 440 * index / 16000)).toInt()
        // Little-endian: the low byte comes first, then the high byte.
        bytes[2 * index] = sample.toByte()
        bytes[2 * index + 1] = (sample shr 8).toByte()
      }
    }
    val microphone = Microphone(tone)
    // From here on, AudioRecord reads are served by the fake microphone.
    ShadowAudioRecord.setSourceProvider { microphone }
    try {
      println("NovoPcmRecorder.start($recordingId): ${js.await("NovoPcmRecorder", "start", recordingId)}")
      // Waits without a timeout until every sample has been read.
      while (!microphone.drained) Thread.sleep(10)
      println("NovoPcmRecorder.stop: ${js.await("NovoPcmRecorder", "stop")}")
    } finally {
      // Clearing in finally keeps the fake source from staying installed after a failure.
      ShadowAudioRecord.clearSource()
    }
    js.events.filter { it.first == "NovoPcmError" }.forEach { println("NovoPcmError ${it.second}") }
    // Only audio tagged with this recording id counts.
    val audio = js.events.filter { it.first == "NovoPcmAudio" && it.second["recordingId"] == recordingId }
    val received = audio.map { Base64.decode(it.second["data"] as String, Base64.NO_WRAP) }
    val bytes = ByteArrayOutputStream().apply { received.forEach { write(it) } }.toByteArray()
    // Prints the distinct frame sizes and whether the received bytes equal the tone byte for byte.
    println("NovoPcmAudio: ${audio.size} events, ${bytes.size} of ${tone.size} bytes fed (frames of ${received.map { it.size }.distinct()}), equal to the samples fed: ${bytes.contentEquals(tone)}")
  }

  private fun documents(files: List<File>) {
    // A 4x3 PNG, sent inline as a data URI to take the reader's inline path.
    val inline = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    val documents = files.map { js.libraryUri(it).toString() } + ("data:image/png;base64," + Base64.encodeToString(inline.toByteArray(), Base64.NO_WRAP))
    for (document in documents) {
      val view = js.documentReader(document)
      // Stays null when the reader refuses the document.
      val url = shadowOf(view).lastLoadedUrl
      println("NovoDocumentReader ${document.take(60)}: loaded $url")
      if (url == null) continue
      val origin = url.substringBefore("/index.html")
      // The fragment names the kind: image fetches /image, pdf fetches /pages, and any other kind
      // fetches /read.
      val paths = when (url.substringAfter('#')) {
        "image" -> listOf("/image")
        "pdf" -> listOf("/pages")
        else -> listOf("/read")
      }
      for (path in listOf("/index.html") + paths) {
        // Goes straight to the view's WebViewClient; the !! expects every url here to be
        // intercepted.
        val response = js.fetch(view, origin + path)!!
        val bytes = response.data.use { it.readBytes() }
        println("  $path: ${response.status} ${response.mimeType} ${bytes.size} bytes" + if (path == "/pages") " ${String(bytes)}" else "")
        if (path == "/pages" && response.status == 200) {
          // /pages is a JSON array with one entry per page, and each page is then fetched as
          // /page/index.
          for (index in 0 until JSONArray(String(bytes)).length()) {
            val page = js.fetch(view, "$origin/page/$index")!!
            println("  /page/$index: ${page.status} ${page.mimeType} ${page.data.use { it.readBytes() }.size} bytes")
          }
        }
      }
    }
  }
}
