/*
 * Stages user-picked attachments in a private cache directory in two phases. Callers first
 * register a source (name, media type, kind and a stream opener) and get back a handle. Staging
 * that handle copies the bytes under size budgets, passes images to a caller-supplied normalizer,
 * hashes the result and files it under a new handle. Staged entries are read back in chunks by
 * offset and then released. One import runs at a time, and the closed flag plus per-source cancel
 * flags let cancelAll stop work mid-copy.
 */
package cn.garritra.agent.dev

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class AttachmentFileStore(cacheDir: File) {
    data class Selection(
        val name: String,
        val mediaType: String,
        val kind: String,
        val declaredSize: Long? = null,
        val open: () -> InputStream,
    )

    data class Staged(
        val handle: String,
        val name: String,
        val mediaType: String,
        val kind: String,
        val file: File,
        val size: Long,
        val sha256: String,
    )

    data class Limits(
        val maxFileBytes: Long,
        val maxImageBytes: Long,
        val maxImageEdge: Int,
        val maxDraftBytes: Long,
    )

    /**
     * owned is a file the store holds inside its root directory, and it is deleted when the source
     * is forgotten or dropped.
     */
    class Source(
        val name: String,
        val mediaType: String,
        val kind: String,
        val owned: File?,
        val open: () -> InputStream,
    ) {
        /**
         * stage checks this flag between buffer reads while copying and hashing, and passes it to
         * normalize.
         */
        val cancelled = AtomicBoolean(false)
    }

    companion object {
        /**
         * A load failure becomes a placeholder named with the 1-based index, so one bad item does
         * not drop the rest; the failure surfaces only when stage calls open.
         */
        fun selectionOrUnavailable(index: Int, kind: String, load: () -> Selection): Selection =
            try {
                load()
            } catch (error: Exception) {
                // Placeholder whose stream always fails, so the broken entry still shows up in the selection.
                Selection(
                    "\u65e0\u6cd5\u8bfb\u53d6\u7684\u9644\u4ef6 ${index + 1}",
                    "application/octet-stream",
                    kind,
                ) { throw AttachmentSourceUnavailableException() }
            }
    }

    /**
     * Each store gets its own random subdirectory, so clear can delete it as a whole.
     */
    private val root = File(cacheDir, "attachment-${UUID.randomUUID()}")
    private val sources = ConcurrentHashMap<String, Source>()
    private val staged = ConcurrentHashMap<String, Staged>()
    private val importing = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)

    val isImporting: Boolean get() = importing.get()

    @Synchronized
    fun register(
        name: String,
        type: String,
        kind: String,
        owned: File? = null,
        open: () -> InputStream,
    ): String {
        check(!closed.get())
        require(kind == "file" || kind == "image")
        // Path separators and control characters become underscores, then the name is cut to 180
        // characters; "a/b\n.txt" becomes "a_b_.txt".
        var sanitized = name.map { if (it == '/' || it == '\\' || it < ' ') '_' else it }
            .joinToString("").take(180)
        if (sanitized.isBlank()) sanitized = "attachment"
        val handle = UUID.randomUUID().toString()
        sources[handle] = Source(sanitized, type.take(256), kind, owned, open)
        return handle
    }

    @Synchronized
    fun registerSelection(selection: List<Selection>): List<String> {
        // The count limit is checked before the empty and closed checks, so nine items raise the
        // dedicated exception.
        if (selection.size > 8) throw AttachmentSelectionLimitException()
        require(selection.isNotEmpty()); check(!closed.get())
        val handles = mutableListOf<String>()
        try {
            selection.forEach { handles += register(it.name, it.mediaType, it.kind, open = it.open) }
            return handles
        } catch (error: Exception) {
            // Rolls back the handles already made, so a selection registers all or nothing.
            handles.forEach(::forget); throw error
        }
    }

    @Synchronized
    fun registerCapture(file: File): String {
        try {
            // Only one store-owned capture may be pending at a time.
            check(!closed.get()); check(sources.values.none { it.owned != null })
            if (!root.isDirectory) check(root.mkdirs())
            val owned = File(root, "${UUID.randomUUID()}.capture")
            // The caller's file is moved into root; the outer catch deletes the caller's file on
            // any failure, and the inner catch deletes the moved file if register throws.
            check(file.renameTo(owned))
            try {
                return register("capture.jpg", "image/jpeg", "image", owned) { FileInputStream(owned) }
            } catch (error: Exception) {
                owned.delete(); throw error
            }
        } catch (error: Exception) {
            file.delete(); throw error
        }
    }

    fun source(handle: String): Source = sources[handle] ?: throw IllegalStateException("attachment_source_missing")

    fun cancel(handle: String) {
        sources[handle]?.cancelled?.set(true)
    }

    fun forget(handle: String) {
        // An owned file is deleted only when its source is actually removed here.
        cancel(handle); sources.remove(handle)?.owned?.delete()
    }

    private fun Source.live() {
        if (closed.get() || cancelled.get()) throw IllegalStateException("attachment_cancelled")
    }

    fun stage(handle: String, limits: Limits, normalize: (File, File, Limits, AtomicBoolean, Long) -> Unit): Staged {
        // A second concurrent stage fails at once with busy instead of waiting; finally clears the
        // flag.
        if (!importing.compareAndSet(false, true)) throw IllegalStateException("attachment_import_busy")
        var raw: File? = null
        var output: File? = null
        try {
            require(limits.maxFileBytes > 0 && limits.maxImageBytes > 0 && limits.maxImageEdge > 0 && limits.maxDraftBytes > 0)
            val source = source(handle)
            source.live()
            // Bytes already taken by staged attachments count against the draft budget.
            val used = staged.values.sumOf { it.size }
            // With maxFileBytes 10 MB, maxDraftBytes 25 MB and 20 MB already used, initialMax is 5
            // MB; a full draft makes it zero or less and the require fails.
            val initialMax = minOf(limits.maxFileBytes, limits.maxDraftBytes - used)
            require(initialMax > 0)
            if (!root.isDirectory) check(root.mkdirs())
            raw = source.owned ?: File(root, "${UUID.randomUUID()}.raw")
            // An owned capture is already on disk, so it is only measured and read through, with
            // no output stream written.
            if (source.owned != null) require(raw.length() <= initialMax)
            source.open().use { input ->
                (if (source.owned == null) FileOutputStream(raw) else null).use { stream ->
                    val buffer = ByteArray(64 * 1024); var copied = 0L
                    // live runs before every read, so a cancel stops the copy within one 64 KiB
                    // buffer; written data is synced to disk after the loop.
                    while (true) {
                        source.live(); val read = input.read(buffer); if (read < 0) break
                        if (read == 0) continue
                        // Comparing against initialMax - read avoids overflowing copied + read;
                        // initialMax 100, copied 90, read 20 fails.
                        require(copied <= initialMax - read) { "attachment_size_limit" }
                        stream?.write(buffer, 0, read); copied += read
                    }; stream?.fd?.sync()
                }
            }
            source.live()
            if (source.kind == "image") {
                val candidate = File(root, "${UUID.randomUUID()}.jpg").also { output = it }
                // The image budget also shrinks by the raw length against maxFileBytes;
                // maxFileBytes 10 with a raw file of 4 leaves at most 6.
                val max = minOf(limits.maxImageBytes, limits.maxDraftBytes - used, limits.maxFileBytes - raw.length())
                require(max > 0)
                normalize(raw, candidate, limits, source.cancelled, max)
                // normalize must leave a non-empty output no larger than max.
                require(candidate.length() in 1..max)
                raw.delete(); raw = null
                // The stem is kept and the extension swapped, "photo.png" to "photo.jpg" and
                // "scan" to "scan.jpg"; sha256 stays empty until the private stage fills it.
                val staged = Staged(
                    UUID.randomUUID().toString(),
                    source.name.substringBeforeLast('.', source.name) + ".jpg",
                    "image/jpeg",
                    source.kind,
                    candidate,
                    candidate.length(),
                    ""
                )
                return stage(handle, source, staged)
            }
            return stage(
                handle,
                source,
                Staged(UUID.randomUUID().toString(), source.name, source.mediaType, source.kind, raw, raw.length(), ""),
            )
        } catch (error: Throwable) {
            // Any failure also drops the source, so the handle must be registered again before
            // another attempt.
            raw?.delete(); output?.delete(); sources.remove(handle)?.owned?.delete(); throw error
        } finally {
            importing.set(false)
        }
    }

    /**
     * Hashes with cancel checks, then publishes under the same monitor that cancelAll holds, so
     * nothing is published after cancelAll has marked the store closed.
     */
    private fun stage(handle: String, source: Source, candidate: Staged): Staged {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(candidate.file).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                source.live()
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        val result = candidate.copy(sha256 = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) })
        synchronized(this) {
            source.live()
            staged[result.handle] = result
        }
        sources.remove(handle)?.owned?.delete()
        return result
    }

    fun size(handle: String): Long = (staged[handle] ?: throw IllegalStateException("attachment_missing")).size

    @Throws(IOException::class)
    fun read(handle: String, offset: Long, length: Int): ByteArray {
        // length must be 1 to 65536.
        require(offset >= 0 && length in 1..(64 * 1024))
        val item = staged[handle] ?: throw IllegalStateException("attachment_missing")
        // Locking the entry keeps release from deleting the file mid-read, and the identity check
        // confirms the handle still maps to this same entry.
        synchronized(item) {
            check(!closed.get() && staged[handle] === item)
            require(offset < item.size)
            // The last chunk is shortened: size 100, offset 90 and length 64 give 10 bytes.
            val bytes = ByteArray(minOf(length.toLong(), item.size - offset).toInt())
            RandomAccessFile(item.file, "r").use { file ->
                file.seek(offset); file.readFully(bytes)
            }
            return bytes
        }
    }

    fun release(handle: String) {
        // Removing before locking makes later reads fail the identity check; unknown handles are
        // ignored.
        val item = staged.remove(handle) ?: return
        synchronized(item) {
            item.file.delete()
        }
    }

    @Synchronized
    fun cancelAll() {
        // closed is set first, so live fails for every source from here on.
        closed.set(true); sources.values.forEach { it.cancelled.set(true) }
    }

    fun clear() {
        // The key sets are copied first because forget and release remove entries from these maps.
        cancelAll(); sources.keys.toList().forEach(::forget); staged.keys.toList().forEach(::release)
        root.deleteRecursively()
    }

}
