/*
 * Records 16 kHz mono 16-bit microphone audio and streams it to JavaScript as Base64 events tagged
 * with the caller's recordingId. The start, stop and lifecycle calls all run on one single-thread
 * executor, so the recorder and reader fields only change there. A separate reader thread fills
 * 6400-byte blocks and emits each one as it completes. release clears the volatile recording flag,
 * stops the recorder, joins the reader and only then frees the recorder, so the reader's last
 * partial block is sent before teardown ends.
 */
package cn.garritra.agent.dev

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PcmRecorderModule(
  private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context), LifecycleEventListener {
  /**
   * Serializes every start, stop and release, so no two of them overlap on the recorder and reader
   * fields.
   */
  private val commands: ExecutorService = Executors.newSingleThreadExecutor()
  private var recorder: AudioRecord? = null
  private var reader: Thread? = null

  /**
   * Shared by the command thread and the reader thread; volatile so the read loop sees a stop.
   */
  @Volatile
  private var recording = false

  init {
    context.addLifecycleEventListener(this)
  }

  override fun getName() = NAME

  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Double) {}

  /** 以 16k 单声道 PCM 录音，按 200ms 音频块推送给 JS。 */
  @ReactMethod
  fun start(recordingId: String, promise: Promise) {
    commands.execute {
      // A second start is rejected until stop or release has cleared the recorder.
      if (recorder != null) return@execute promise.reject("recording_active", "录音已开始")
      if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        return@execute promise.reject("microphone_denied", "请允许麦克风权限")
      }
      try {
        val sampleRate = 16000
        // 16000 samples per second × 2 bytes × 0.2 s = 6400 bytes per emitted block.
        val frameBytes = 6400
        val minimum = AudioRecord.getMinBufferSize(
          sampleRate,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize returns a negative error code when the format is unsupported.
        check(minimum > 0) { "麦克风不支持当前录音格式" }
        // Room for at least two blocks, e.g. 12800 bytes when the device minimum is smaller.
        val bufferSize = maxOf(minimum, frameBytes * 2)
        val record = AudioRecord(
          MediaRecorder.AudioSource.VOICE_RECOGNITION,
          sampleRate,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT,
          bufferSize,
        )
        // Stored before the state checks so that the catch's release() frees a recorder that
        // failed to initialize or start.
        recorder = record
        check(record.state == AudioRecord.STATE_INITIALIZED) { "麦克风初始化失败" }
        record.startRecording()
        check(record.recordingState == AudioRecord.RECORDSTATE_RECORDING) { "麦克风未能开始录音" }

        recording = true
        reader = Thread({
          val buffer = ByteArray(frameBytes)
          var offset = 0
          try {
            while (true) {
              offset = 0
              // read may return fewer bytes than asked for, so this keeps reading until the block
              // is full.
              while (offset < frameBytes) {
                if (!recording) break
                val read = record.read(buffer, offset, frameBytes - offset)
                if (read < 0) {
                  // After a stop, a failed read ends the loop quietly; while still recording it is
                  // treated as an error.
                  if (recording) throw IllegalStateException("麦克风录音中断")
                  break
                }
                offset += read
              }
              // A short block means a stop was requested, and the finally block sends what was
              // read.
              if (offset != frameBytes) break
              emit("NovoPcmAudio", recordingId, "data", Base64.encodeToString(buffer, Base64.NO_WRAP))
            }
          } catch (_: Exception) {
            if (recording) {
              emit("NovoPcmError", recordingId, "message", "麦克风录音中断，请重试")
              // Queued on the command executor instead of run here, because release joins this
              // thread.
              commands.execute { release() }
            }
          } finally {
            recording = false
            // Drops an odd trailing byte so only whole 16-bit samples are sent, e.g. 4801 bytes
            // become 4800.
            val completeBytes = offset - offset % 2
            if (completeBytes >= 2) {
              emit("NovoPcmAudio", recordingId, "data", Base64.encodeToString(buffer, 0, completeBytes, Base64.NO_WRAP))
            }
          }
        }, "NovoPcmRecorder").also { it.start() }
        promise.resolve(null)
      } catch (error: Exception) {
        // Frees any recorder created before the failure so a later start passes the
        // recording_active check.
        release()
        promise.reject("microphone_start_failed", "无法启动麦克风，请检查权限后重试", error)
      }
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    commands.execute {
      release()
      promise.resolve(null)
    }
  }

  override fun onHostResume() {}

  /**
   * Recording ends whenever the host activity pauses.
   */
  override fun onHostPause() {
    commands.execute { release() }
  }

  override fun onHostDestroy() {
    commands.execute { release() }
  }

  override fun invalidate() {
    context.removeLifecycleEventListener(this)
    commands.execute { release() }
    // The queued release still runs, since shutdown lets already submitted tasks finish.
    commands.shutdown()
    super.invalidate()
  }

  private fun release() {
    // Cleared first so the reader treats a read failing after stop as a normal end.
    recording = false
    try {
      recorder?.stop()
    } catch (_: Exception) {
      // 录音可能尚未真正开始，释放资源即可，不能因此抛出错误。
    }
    // Waits for the reader to emit its final partial block before the recorder is released.
    reader?.join()
    reader = null
    recorder?.release()
    recorder = null
  }

  private fun emit(name: String, recordingId: String, key: String, value: String) {
    // Events are dropped while no React instance is active.
    if (!context.hasActiveReactInstance()) return
    context
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(
        name,
        Arguments.createMap().apply {
          putString("recordingId", recordingId)
          putString(key, value)
        },
      )
  }

  companion object {
    const val NAME = "NovoPcmRecorder"
  }
}
