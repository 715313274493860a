/*
 * Registers PcmRecorderModule with React Native under its NAME constant. getModule builds the
 * module only when asked for that name and returns null for any other name. The info provider
 * lists the module under the same name and class.
 */
package cn.garritra.agent.dev

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class PcmRecorderPackage : BaseReactPackage() {
  override fun getModule(
    name: String,
    reactContext: ReactApplicationContext,
  ): NativeModule? =
    if (name == PcmRecorderModule.NAME) PcmRecorderModule(reactContext) else null

  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    mapOf(
      PcmRecorderModule.NAME to ReactModuleInfo(
        PcmRecorderModule.NAME,
        PcmRecorderModule::class.java.name,
        false,
        false,
        false,
        false,
      ),
    )
  }
}
