/*
 * Checks NovoPcmRecorder against the fake Microphone. With permission granted, it streams the fed
 * bytes as base64 NovoPcmAudio events tagged with the recording id. It rejects a start without
 * permission or while already recording. Pausing the activity ends a recording, so a new one can
 * start. The fake source is cleared after every test.
 */
package cn.garritra.agent.dev

import android.Manifest
import android.util.Base64
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class PcmRecorderTest {
  private val js = JavaScript.launch()
  /**
   * 6400 * 2 + 3001 = 15801 bytes: two full 6400-byte frames and a 3001-byte tail.
   */
  private val samples = ByteArray(6400 * 2 + 3001) { (it * 7).toByte() }
  private val microphone = Microphone(samples)

  private fun grant() {
    shadowOf(js.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ShadowAudioRecord.setSourceProvider { microphone }
  }

  @After
  fun clearSource() = ShadowAudioRecord.clearSource()

  @Test
  fun streamsTheSamplesInFramesAndTheTailAtStop() {
    grant()
    assertNull(js.await("NovoPcmRecorder", "start", "take-1").code)
    while (!microphone.drained) Thread.sleep(5)
    js.await("NovoPcmRecorder", "stop")
    val frames = js.events.filter { it.first == "NovoPcmAudio" }.map {
      assertEquals("take-1", it.second["recordingId"])
      Base64.decode(it.second["data"] as String, Base64.NO_WRAP)
    }
    // The tail sent at stop is 3000 bytes, one short of the 3001 fed.
    assertEquals(listOf(6400, 6400, 3000), frames.map { it.size })
    // So the joined frames equal every sample except the final byte.
    assertArrayEquals(samples.copyOf(samples.size - 1), frames.reduce(ByteArray::plus))
  }

  @Test
  fun startRejectsWithoutPermissionOrWhileRecording() {
    assertEquals("microphone_denied", js.await("NovoPcmRecorder", "start", "a").code)
    grant()
    assertNull(js.await("NovoPcmRecorder", "start", "a").code)
    assertEquals("recording_active", js.await("NovoPcmRecorder", "start", "b").code)
    js.await("NovoPcmRecorder", "stop")
  }

  @Test
  fun pausingTheActivityStopsTheRecording() {
    grant()
    js.await("NovoPcmRecorder", "start", "a")
    js.controller.pause()
    // Starting "b" succeeds only because pausing ended recording "a".
    assertNull(js.await("NovoPcmRecorder", "start", "b").code)
    js.await("NovoPcmRecorder", "stop")
  }
}
