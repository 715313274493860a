/*
 * Registers AttachmentFilesModule with React Native. The info provider maps the module's NAME to
 * its class with all four flags false, and getModule returns a new instance for that name or null
 * otherwise.
 */
package cn.garritra.agent.dev

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class AttachmentFilesPackage : BaseReactPackage() {
  /**
   * The module is found by the same NAME that the module info below gives.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == AttachmentFilesModule.NAME) AttachmentFilesModule(reactContext) else null

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
    ReactModuleInfoProvider {
      // The map has a single entry, so this package supplies exactly one module.
      mapOf(
        AttachmentFilesModule.NAME to ReactModuleInfo(
          AttachmentFilesModule.NAME,
          AttachmentFilesModule::class.java.name,
          false,
          false,
          false,
          false,
        ),
      )
    }
}
