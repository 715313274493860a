/*
 * Bridges React Native to the system document picker and camera: chosen content is registered as
 * handles in an AttachmentFileStore, staged under caller limits (images are decoded, scaled,
 * rotated and re-encoded as JPEG), then read back as base64 chunks. A call runs pick, then
 * onActivityResult returns handles, then stage, readChunk and release. The monitor of this guards
 * the single pending picker and the swap of the current store. A single-threaded executor runs all
 * file work in submission order, and importPending lets only one stage run at a time.
 */
package cn.garritra.agent.dev

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import androidx.core.content.FileProvider
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.io.FileOutputStream
import java.io.FilterOutputStream
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class AttachmentFilesModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context), ActivityEventListener {
  private data class Picker(val promise: Promise, val owner: AttachmentFileStore, val kind: String, val request: Int, val capture: File? = null)
  /**
   * All blocking work runs here one task at a time, so tasks queued by close and invalidate run
   * after earlier reads and stages.
   */
  private val io = Executors.newSingleThreadExecutor()
  /**
   * Replaced by close; methods copy it into a local first so their work stays bound to the store
   * they started with.
   */
  @Volatile private var store = AttachmentFileStore(context.cacheDir)
  private var picker: Picker? = null
  /**
   * Incremented on each pick, so a late result carrying an older request code matches no picker
   * and is ignored.
   */
  private var nextRequest = 42617
  private var invalidated = false
  private val importPending = AtomicBoolean(false)
  init { context.addActivityEventListener(this) }
  override fun getName() = NAME

  /**
   * Resolves with the block's return value on the io thread. The two specific exceptions map to
   * their own codes; any other exception becomes attachment_file_io_failed.
   */
  private fun work(promise: Promise, block: () -> Any?) { io.execute { try { promise.resolve(block()) } catch (e: AttachmentSelectionLimitException) { promise.reject("attachment_selection_limit", "一次最多选择8个附件") } catch (e: AttachmentSourceUnavailableException) { promise.reject("attachment_source_unavailable", "这个文件暂时无法读取，请重新选择") } catch (e: Exception) { promise.reject("attachment_file_io_failed", "无法读取附件或附件超过当前限制") } } }
  /**
   * Accepts only whole, finite, non-negative numbers up to 2^53-1, the largest integer a JS number
   * holds exactly; 3.0 gives 3, while 2.5 or -1 fail the require.
   */
  private fun count(value: Double): Long { require(!value.isNaN() && !value.isInfinite() && value >= 0 && value <= 9_007_199_254_740_991.0 && value % 1.0 == 0.0); return value.toLong() }
  /**
   * A null size is sent as JS null rather than 0, so an unknown size stays distinct from an empty
   * file.
   */
  private fun sourceMap(owner: AttachmentFileStore, handle: String, size: Long? = null) = Arguments.createMap().apply { val source = owner.source(handle); putString("handle", handle); putString("name", source.name); putString("mediaType", source.mediaType); putString("kind", source.kind); if (size == null) putNull("size") else putDouble("size", size.toDouble()) }

  @ReactMethod fun pick(kind: String, promise: Promise) { context.runOnUiQueueThread { synchronized(this) {
    // An invalidated module, a picker already open, or an unknown kind all give the same busy
    // rejection.
    if (invalidated || picker != null || (kind != "image" && kind != "file" && kind != "camera")) return@runOnUiQueueThread promise.reject("attachment_picker_busy", "附件选择器暂不可用")
    val activity = context.currentActivity ?: return@runOnUiQueueThread promise.reject("attachment_picker_unavailable", "无法打开附件选择器")
    val request = nextRequest++
    picker = Picker(promise, store, kind, request)
    // The picker is recorded before launch; if building or starting the intent throws, the capture
    // file is deleted and the picker slot freed.
    try {
      // The output uri is also set as clip data so the read and write grant flags cover it for the
      // camera app.
      val intent = if (kind == "camera") { val directory = File(context.cacheDir, "system-camera").also { check(it.isDirectory || it.mkdirs()) }; val file = File.createTempFile("capture-", ".jpg", directory); picker = Picker(promise, store, kind, request, file); val uri = FileProvider.getUriForFile(context, context.packageName + ".library-files", file); Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION).also { it.clipData = ClipData.newRawUri("camera", uri) } }
      else Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(if (kind == "image") "image/*" else "*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
      activity.startActivityForResult(intent, request)
    } catch (e: Exception) { picker?.capture?.delete(); picker = null; promise.reject("attachment_picker_unavailable", "无法打开附件选择器") }
  } } }

  /**
   * Only the pending request code is handled, and the picker is cleared under the lock before any
   * work. A result other than RESULT_OK means the user backed out, so it resolves null and
   * drops the capture file.
   */
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) { val current = synchronized(this) { picker?.takeIf { it.request == requestCode }?.also { picker = null } } ?: return; if (resultCode != Activity.RESULT_OK) { current.capture?.delete(); return current.promise.resolve(null) }; if (current.capture != null) return work(current.promise) { sourceMap(current.owner, current.owner.registerCapture(current.capture)) }
    // Everything below runs off the UI thread; content queries and stream opens happen here.
    work(current.promise) {
      val clip = data?.clipData
      // A multi-selection arrives as clip data; a single pick only sets the data uri.
      val itemCount = clip?.itemCount ?: if (data?.data != null) 1 else 0
      // More than 8 items is a distinct limit error; zero items, such as OK with no data, fails
      // the require.
      if (itemCount > 8) throw AttachmentSelectionLimitException(); require(itemCount > 0)
      val selections = (0 until itemCount).map { index -> AttachmentFileStore.selectionOrUnavailable(index, current.kind) {
        // Only content uris are accepted; when the provider gives no name or size, the defaults
        // "attachment" and null remain.
        val uri = if (clip != null) clip.getItemAt(index).uri else data?.data; require(uri != null && uri.scheme == "content"); var name = "attachment"; var size: Long? = null
        // A size outside 0 to 2^53-1 is dropped to null so it can travel as an exact JS number.
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor -> if (cursor.moveToFirst()) { val nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (nameColumn >= 0) cursor.getString(nameColumn)?.let { name = it }; val sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE); if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) size = cursor.getLong(sizeColumn).takeIf { it in 0L..<(1L shl 53) } } }
        val mediaType = context.contentResolver.getType(uri) ?: "application/octet-stream"
        // The stream is opened once and closed right away so an unreadable uri fails now, before
        // any handle is registered.
        context.contentResolver.openInputStream(uri)?.use {} ?: error("attachment_uri_unreadable")
        AttachmentFileStore.Selection(name, mediaType, current.kind, size) {
          // The real stream is opened lazily through this factory; any failure becomes
          // AttachmentSourceUnavailableException, which work reports as
          // attachment_source_unavailable.
          try { context.contentResolver.openInputStream(uri) ?: throw AttachmentSourceUnavailableException() } catch (e: Exception) { throw AttachmentSourceUnavailableException() }
        } } }
      val handles = current.owner.registerSelection(selections)
      // If building the reply throws, every handle just registered is forgotten before the error
      // propagates.
      try { Arguments.createArray().also { array -> handles.forEachIndexed { index, handle -> array.pushMap(sourceMap(current.owner, handle, selections[index].declaredSize)) } } }
      catch (error: Exception) { handles.forEach(current.owner::forget); throw error } } }

  /**
   * Accepts only a plain file uri whose path is already canonical and names a readable
   * ckcap<digits>.jpg directly inside the cache directory; a path with .. or a symlink fails the
   * path equality check.
   */
  private fun captureFile(cacheUri: String): File { val uri = Uri.parse(cacheUri); require(uri.scheme == "file" && uri.authority.isNullOrEmpty() && uri.query == null && uri.fragment == null); val file = File(requireNotNull(uri.path)).absoluteFile; val root = context.cacheDir.canonicalFile; val canonical = file.canonicalFile; require(file.path == canonical.path && canonical.parentFile == root && canonical.name.matches(Regex("ckcap[0-9]+\\.jpg")) && canonical.isFile && canonical.canRead()); return canonical }
  @ReactMethod fun registerCapture(cacheUri: String, promise: Promise) { val owner = store; work(promise) { sourceMap(owner, owner.registerCapture(captureFile(cacheUri))) } }
  @ReactMethod fun discardCapture(cacheUri: String, promise: Promise) { work(promise) { check(captureFile(cacheUri).delete()); null } }

  /**
   * The flag is claimed on the calling thread; a second stage while one is pending is rejected at
   * once rather than queued.
   */
  @ReactMethod fun stage(sourceHandle: String, limits: ReadableMap, promise: Promise) { val owner = store; synchronized(this) { if (!importPending.compareAndSet(false, true)) return@stage promise.reject("attachment_import_busy", "请先完成附件选择") }; work(promise) { try {
    // maxImageEdge must fit in an Int and be at least 1, because normalize divides by it and
    // compares pixel edges against it.
    val maxImageEdge = count(limits.getDouble("maxImageEdge")); require(maxImageEdge in 1..Int.MAX_VALUE)
    // Every limit goes through count, so fractional, negative or non-finite values reject the
    // promise.
    val staged = owner.stage(sourceHandle, AttachmentFileStore.Limits(count(limits.getDouble("maxFileBytes")), count(limits.getDouble("maxImageBytes")), maxImageEdge.toInt(), count(limits.getDouble("maxDraftBytes"))), ::normalize)
    // previewUri is a file uri of the staged copy.
    Arguments.createMap().apply { putString("handle", staged.handle); putString("name", staged.name); putString("mediaType", staged.mediaType); putString("kind", staged.kind); putDouble("size", staged.size.toDouble()); putString("sha256", staged.sha256); putString("previewUri", Uri.fromFile(staged.file).toString()) }
  } finally { owner.forget(sourceHandle); importPending.set(false) } } }

  /**
   * Writes at most cap bytes of JPEG to output; the cancelled flag is checked between steps and on
   * every write.
   */
  private fun normalize(input: File, output: File, limits: AttachmentFileStore.Limits, cancelled: AtomicBoolean, cap: Long) {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }; BitmapFactory.decodeFile(input.path, bounds); require(bounds.outWidth > 0 && bounds.outHeight > 0)
    // Subsample the decode while the image is more than twice the target edge.
    var sample = 1; while (maxOf(bounds.outWidth, bounds.outHeight) / sample > limits.maxImageEdge * 2L && sample <= Int.MAX_VALUE / 2) sample *= 2
    // Example: 8000x6000 with maxImageEdge 1024 stops at sample 4 (2000 is not above 2048),
    // decoding about 2000x1500.
    val source = BitmapFactory.decodeFile(input.path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: error("image_decode_failed")
    var result = source
    // Continuing the example, scale is 1024/2000 = 0.512, giving 1024x768; images already within
    // the edge keep scale 1 and are not copied.
    try { check(!cancelled.get()); val scale = min(1.0, limits.maxImageEdge.toDouble() / maxOf(source.width, source.height)); if (scale < 1) result = Bitmap.createScaledBitmap(source, max(1, (source.width * scale).roundToInt()), max(1, (source.height * scale).roundToInt()), true)
      val orientation = ExifInterface(input.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
      // Transpose and transverse combine a quarter-turn with a horizontal mirror; other
      // orientation values leave the matrix as identity.
      val matrix = Matrix().apply { when (orientation) { ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f); ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f); ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f); ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> preScale(-1f, 1f); ExifInterface.ORIENTATION_FLIP_VERTICAL -> preScale(1f, -1f); ExifInterface.ORIENTATION_TRANSPOSE -> { postRotate(90f); postScale(-1f, 1f) }; ExifInterface.ORIENTATION_TRANSVERSE -> { postRotate(270f); postScale(-1f, 1f) } } }
      // The scaled intermediate is recycled only when it is neither the source, which finally
      // recycles, nor the returned bitmap.
      if (!matrix.isIdentity) { val oriented = Bitmap.createBitmap(result, 0, 0, result.width, result.height, matrix, true); if (result != source && result != oriented) result.recycle(); result = oriented }
      // Lower the JPEG quality step by step until the output fits within the cap.
      var quality = 90
      // Each pass rewrites output from the start at the current quality.
      while (true) { check(!cancelled.get()); try {
        var written = 0L
        FileOutputStream(output).use { file ->
          val stream = object : FilterOutputStream(file) { override fun write(bytes: ByteArray, offset: Int, length: Int) { check(!cancelled.get()); require(written <= cap - length); out.write(bytes, offset, length); written += length }; override fun write(value: Int) { check(!cancelled.get()); require(written < cap); out.write(value); written += 1 } }
          // A false return from compress fails the check; the sync flushes the bytes to disk
          // before the length is checked.
          check(result.compress(Bitmap.CompressFormat.JPEG, quality, stream)); file.fd.sync() }
        // Errors are swallowed and retried while quality is above 30 and not cancelled; after
        // cancellation or at quality 30 they propagate.
        if (output.length() in 1..cap) break } catch (error: Exception) { if (cancelled.get() || quality <= 30) throw error }
        // Qualities tried are 90, 75, 60, 45 and 30; if 30 still does not fit, the
        // image_size_limit error ends the loop.
        if (quality <= 30) error("image_size_limit"); quality -= 15 }
    } finally { if (result !== source) result.recycle(); source.recycle() }
  }

  @ReactMethod fun readChunk(handle: String, offset: Double, length: Double, promise: Promise) { val owner = store; work(promise) {
    // A chunk is 1 to 65536 bytes; the offset goes through the same whole-number check.
    val byteCount = count(length); require(byteCount in 1..65_536)
    val start = count(offset)
    val bytes = owner.read(handle, start, byteCount.toInt())
    Arguments.createMap().apply {
      putString("contentBase64", Base64.encodeToString(bytes, Base64.NO_WRAP))
      // Lowercase hex SHA-256 of just this chunk.
      putString("chunkSha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) })
      putDouble("nextOffset", (start + bytes.size).toDouble())
      // complete is true only when this chunk ends exactly at the handle's size.
      putBoolean("complete", start + bytes.size == owner.size(handle))
    } } }
  /**
   * The store's cancel runs on the calling thread rather than being queued, so it is not stuck
   * behind a stage running on the io thread.
   */
  @ReactMethod fun cancel(sourceHandle: String, promise: Promise) { val owner = store; owner.cancel(sourceHandle); work(promise) { owner.forget(sourceHandle); null } }
  @ReactMethod fun release(handle: String, promise: Promise) { val owner = store; work(promise) { owner.release(handle); null } }
  /**
   * The old store is cancelled and swapped under the lock, and a pending picker resolves null; the
   * old store is cleared later on the io thread, after work already queued.
   */
  @ReactMethod fun close(promise: Promise) { val previous = synchronized(this) { store.also { it.cancelAll(); store = AttachmentFileStore(context.cacheDir) }.also { picker?.capture?.delete(); picker?.promise?.resolve(null); picker = null } }; work(promise) { previous.clear(); null } }
  /**
   * After this, pick always rejects; the final clear is queued before shutdown, so it still runs
   * before the executor stops.
   */
  override fun invalidate() { synchronized(this) { invalidated = true; store.cancelAll(); picker?.capture?.delete(); picker?.promise?.resolve(null); picker = null }; val owner = store; io.execute { owner.clear() }; io.shutdown(); context.removeActivityEventListener(this); super.invalidate() }
  override fun onNewIntent(intent: Intent) = Unit
  /**
   * The name JavaScript uses to look up this module.
   */
  companion object { const val NAME = "NovoAttachmentFiles" }
}
