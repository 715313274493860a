/*
 * Registers AppIconModule with React Native. getModule builds a new instance only for its NAME and
 * returns null for any other name. The info provider lists that same name and class with all four
 * flags false.
 */
package cn.garritra.agent.dev

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class AppIconPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == AppIconModule.NAME) AppIconModule(reactContext) else null

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
    ReactModuleInfoProvider {
      mapOf(
        AppIconModule.NAME to ReactModuleInfo(
          AppIconModule.NAME,
          AppIconModule::class.java.name,
          false,
          false,
          false,
          false
        ),
      )
    }
}
