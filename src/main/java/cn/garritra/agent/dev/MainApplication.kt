/*
 * Hands React Native the app's native parts: three module packages, plus an inline package that
 * adds the NovoDocumentReader view manager.
 */
package cn.garritra.agent.dev

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost = object : ReactNativeHost() {
    override fun getPackages(): List<ReactPackage> = listOf(
      AppIconPackage(),
      AttachmentFilesPackage(),
      PcmRecorderPackage(),
      object : ReactPackage {
        // Only createViewManagers is overridden; this package adds no native modules of its own.
        override fun createViewManagers(reactContext: ReactApplicationContext) = listOf(DocumentReaderManager())
      },
    )
  }
}
