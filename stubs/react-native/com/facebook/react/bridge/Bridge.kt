// Stand-in for React Native's bridge (com.facebook.react:react-android): its maps and arrays are
// native (JNI) there, and its JavaScript runtime is Hermes. Here maps and arrays are plain Java
// collections, modules are created by their registered names, and device events reach the
// JavaScript side's listeners.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactPackage
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Each native module is created on its first request and then cached by name, and destroyInstance
 * invalidates every cached module and sets hasActiveReactInstance to false.
 * ReactApplicationContext relays the host's resume, pause and destroy, and activity results, to
 * its registered listeners, setting currentActivity on resume and clearing it after destroy.
 */
interface NativeModule {
  fun getName(): String

  fun invalidate() {}
}

interface JavaScriptModule

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule

annotation class ReactMethod

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, throwable: Throwable?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

interface ReadableMap {
  fun getDouble(name: String): Double
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)

  fun putDouble(key: String, value: Double)

  fun putBoolean(key: String, value: Boolean)

  fun putNull(key: String)
}

interface WritableArray {
  fun pushMap(map: ReadableMap?)
}

class JavaOnlyMap : LinkedHashMap<String, Any?>(), WritableMap {
  override fun getDouble(name: String) = (get(name) as Number).toDouble()

  override fun putString(key: String, value: String?) { put(key, value) }

  override fun putDouble(key: String, value: Double) { put(key, value) }

  override fun putBoolean(key: String, value: Boolean) { put(key, value) }

  override fun putNull(key: String) { put(key, null) }
}

class JavaOnlyArray : ArrayList<Any?>(), WritableArray {
  override fun pushMap(map: ReadableMap?) { add(map) }
}

object Arguments {
  fun createMap(): WritableMap = JavaOnlyMap()

  fun createArray(): WritableArray = JavaOnlyArray()
}

interface LifecycleEventListener {
  fun onHostResume()

  fun onHostPause()

  fun onHostDestroy()
}

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)

  fun onNewIntent(intent: Intent)
}

open class ReactContext(base: Context) : ContextWrapper(base)

class ReactApplicationContext(context: Context, private val packages: List<ReactPackage>) : ReactContext(context.applicationContext) {
  private val modules = HashMap<String, NativeModule>()
  private val lifecycleListeners = CopyOnWriteArrayList<LifecycleEventListener>()
  private val activityListeners = CopyOnWriteArrayList<ActivityEventListener>()

  /** The JavaScript side's listeners of RCTDeviceEventEmitter events: name and data. */
  val deviceEventListeners = CopyOnWriteArrayList<(String, Any?) -> Unit>()
  val viewManagers by lazy { packages.flatMap { it.createViewManagers(this) }.associateBy { it.getName() } }

  @Volatile var currentActivity: Activity? = null
    private set

  @Volatile private var active = true

  fun hasActiveReactInstance() = active

  /** Creates a module once, from the package whose module infos register it under this name. */
  fun getNativeModule(name: String): NativeModule? = synchronized(modules) {
    modules[name] ?: packages.filterIsInstance<BaseReactPackage>().firstNotNullOfOrNull { reactPackage ->
      reactPackage.getReactModuleInfoProvider().getReactModuleInfos()[name]?.takeIf { it.name == name }
        ?.let { reactPackage.getModule(name, this) }
    }?.also { modules[name] = it }
  }

  /**
   * Returns a new RCTDeviceEventEmitter, which passes each emit to every deviceEventListeners
   * entry, whatever class is asked for. React Native instead returns an instance of the requested
   * JavaScriptModule interface.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T : JavaScriptModule> getJSModule(type: Class<T>): T =
    DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> deviceEventListeners.forEach { it(name, data) } } as T

  fun runOnUiQueueThread(runnable: Runnable) {
    if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else Handler(Looper.getMainLooper()).post(runnable)
  }

  fun addLifecycleEventListener(listener: LifecycleEventListener) { lifecycleListeners.add(listener) }

  fun removeLifecycleEventListener(listener: LifecycleEventListener) { lifecycleListeners.remove(listener) }

  fun addActivityEventListener(listener: ActivityEventListener) { activityListeners.add(listener) }

  fun removeActivityEventListener(listener: ActivityEventListener) { activityListeners.remove(listener) }

  fun onHostResume(activity: Activity) {
    currentActivity = activity
    lifecycleListeners.forEach { it.onHostResume() }
  }

  fun onHostPause() = lifecycleListeners.forEach { it.onHostPause() }

  fun onHostDestroy() {
    lifecycleListeners.forEach { it.onHostDestroy() }
    currentActivity = null
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    activityListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }

  /** Tears the instance down: every module created is invalidated. */
  fun destroyInstance() {
    active = false
    synchronized(modules) { modules.values.forEach { it.invalidate() } }
  }
}
