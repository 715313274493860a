// Stand-in for React Native (com.facebook.react:react-android), whose bridge and JavaScript
// runtime are native code that does not run on a JVM: only what this app's files and its start
// call. ReactActivity builds the app's ReactApplicationContext from the ReactApplication's packages
// and hands the activity's lifecycle and results on to it, as React Native's host does.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
  fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*>> = emptyList()
}

abstract class BaseReactPackage : ReactPackage {
  abstract fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule?

  abstract fun getReactModuleInfoProvider(): ReactModuleInfoProvider
}

abstract class ReactNativeHost {
  abstract fun getPackages(): List<ReactPackage>
}

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}

abstract class ReactActivity : Activity() {
  lateinit var reactContext: ReactApplicationContext
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    reactContext = ReactApplicationContext(this, (application as ReactApplication).reactNativeHost.getPackages())
  }

  override fun onResume() {
    super.onResume()
    reactContext.onHostResume(this)
  }

  override fun onPause() {
    reactContext.onHostPause()
    super.onPause()
  }

  override fun onDestroy() {
    reactContext.onHostDestroy()
    reactContext.destroyInstance()
    super.onDestroy()
  }

  @Deprecated("Deprecated in Android")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    reactContext.onActivityResult(this, requestCode, resultCode, data)
  }
}
