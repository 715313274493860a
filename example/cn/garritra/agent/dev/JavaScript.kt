package cn.garritra.agent.dev

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.ThemedReactContext
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers

/**
 * The app's JavaScript side, as far as the example and the tests play it: it calls the native
 * modules by their names, awaits their promises, listens to device events and shows views; and it
 * plays the other apps (picker, camera) that answer the activity.
 */
class JavaScript(val controller: ActivityController<MainActivity>) {
  val activity: MainActivity get() = controller.get()
  val context get() = activity.reactContext
  val events = CopyOnWriteArrayList<Pair<String, Map<*, *>>>()

  init {
    context.deviceEventListeners.add { name, data -> events.add(name to data as Map<*, *>) }
  }

  /** Calls a @ReactMethod by name, JavaScript numbers arriving as Double, and gives its promise. */
  fun call(module: String, method: String, vararg args: Any?): JsPromise {
    val target = requireNotNull(context.getNativeModule(module)) { "no module $module" }
    val promise = JsPromise()
    target.javaClass.methods.single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
      .invoke(target, *args.map { if (it is Int) it.toDouble() else it }.toTypedArray(), promise)
    return promise
  }

  fun await(module: String, method: String, vararg args: Any?) = call(module, method, *args).await()

  /** Plays the app that the activity started for a result: it answers with the result built from the request. */
  fun answer(resultCode: Int, result: (Intent) -> Intent?) {
    val request = requireNotNull(shadowOf(activity).nextStartedActivityForResult) { "nothing was started" }
    shadowOf(activity).receiveResult(request.intent, resultCode, result(request.intent))
  }

  /** A copy of the file among the library documents, as a content uri of the app's FileProvider. */
  fun libraryUri(file: File): Uri {
    val copy = File(activity.filesDir, "library/${file.name}").also { it.parentFile!!.mkdirs(); file.copyTo(it, true) }
    return FileProvider.getUriForFile(activity, activity.packageName + ".library-files", copy)
  }

  /** A document picker's answer: one uri as data, several as clip data. */
  fun picked(uris: List<Uri>) = Intent().apply {
    if (uris.size == 1) data = uris[0]
    else clipData = ClipData.newRawUri("picked", uris[0]).also { clip -> uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) } }
  }

  /** A NovoDocumentReader view with its document prop set, as React Native creates and updates it. */
  fun documentReader(document: String?): WebView {
    val manager = context.viewManagers.getValue("NovoDocumentReader")
    return (manager.createView(ThemedReactContext(context, activity)) as WebView)
      .also { manager.updateProperties(it, mapOf("document" to document)) }
  }

  /** What the view's page gets when it asks for this url. */
  fun fetch(view: WebView, url: String): WebResourceResponse? = shadowOf(view).webViewClient.shouldInterceptRequest(view, request(url))

  fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = false
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }

  companion object {
    /** Opens the app as the launcher does: MainActivity, through the launcher entry. */
    fun launch(): JavaScript {
      val app = RuntimeEnvironment.getApplication()
      // FileProvider keeps each authority's roots for the process; every Robolectric test is a new app with its own files.
      ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
      val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
      return JavaScript(Robolectric.buildActivity(MainActivity::class.java, intent).setup())
    }
  }
}

/** A JavaScript promise: resolved with a value or rejected with a code and a message. */
class JsPromise : Promise {
  private val settled = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null

  override fun resolve(value: Any?) = settle(null, value)

  override fun reject(code: String, message: String?) = settle(code, message)

  override fun reject(code: String, throwable: Throwable?) = settle(code, throwable?.message)

  override fun reject(code: String, message: String?, throwable: Throwable?) = settle(code, message)

  private fun settle(code: String?, value: Any?) {
    this.code = code
    this.value = value
    settled.countDown()
  }

  val isSettled get() = settled.count == 0L

  fun await() = apply { check(settled.await(20, TimeUnit.SECONDS)) { "the promise did not settle" } }

  override fun toString() = if (code == null) "resolved $value" else "rejected $code ($value)"
}

/** The microphone as the example and the tests feed it: the samples, then silence that blocks briefly. */
class Microphone(private val samples: ByteArray) : ShadowAudioRecord.AudioRecordSource {
  @Volatile private var position = 0
  val drained get() = position == samples.size

  override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
    val count = minOf(sizeInBytes, samples.size - position)
    if (count == 0) Thread.sleep(5)
    System.arraycopy(samples, position, audioData, offsetInBytes, count)
    position += count
    return count
  }
}

/** A response made without a status is served by the WebView as 200. */
val WebResourceResponse.status get() = statusCode.takeIf { it != 0 } ?: 200
