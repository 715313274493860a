package cn.garritra.agent.dev

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class AttachmentFilesPackage : BaseReactPackage() {
  /**
   * This literal must match the name used in the module info below.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == "NovoAttachmentFiles") AttachmentFilesModule(reactContext) else null

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
    ReactModuleInfoProvider {
      mapOf(
        "NovoAttachmentFiles" to ReactModuleInfo(
          "NovoAttachmentFiles",
          AttachmentFilesModule::class.java.name,
          false,
          false,
          false,
          false,
        ),
      )
    }
}
