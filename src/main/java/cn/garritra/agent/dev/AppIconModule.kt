/*
 * Switches the launcher icon between two activity aliases when JavaScript calls setAppearance. It
 * validates the value, reads each alias's effective state through isComponentEnabled, and writes
 * new states only when they differ, then resolves or rejects the promise.
 */
package cn.garritra.agent.dev

import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AppIconModule(
  private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {
  override fun getName(): String = NAME

  @ReactMethod
  fun setAppearance(
    appearance: String,
    promise: Promise,
  ) {
    // Any other value, including a different case such as "Dark", is rejected before the package
    // manager is touched.
    if (appearance != "light" && appearance != "dark") {
      promise.reject("INVALID_APPEARANCE", "Expected light or dark")
      return
    }

    try {
      val packageManager = context.packageManager
      val lightAlias = ComponentName(context.packageName, "cn.garritra.agent.dev.LightLauncher")
      val darkAlias = ComponentName(context.packageName, "cn.garritra.agent.dev.DarkLauncher")
      // Example: "dark" enables DarkLauncher and disables LightLauncher, and "light" swaps the
      // pair.
      val enabledAlias = if (appearance == "dark") darkAlias else lightAlias
      val disabledAlias = if (appearance == "dark") lightAlias else darkAlias

      // The light launcher is the one enabled by default in the manifest.
      val needsUpdate = !isComponentEnabled(packageManager, enabledAlias, lightAlias) ||
        isComponentEnabled(packageManager, disabledAlias, lightAlias)

      if (needsUpdate) {
        // From Android 13 both changes go in one batch call. Older versions set them one at a
        // time, enabling the new alias before disabling the old one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          packageManager.setComponentEnabledSettings(
            listOf(
              PackageManager.ComponentEnabledSetting(
                enabledAlias,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP,
              ),
              PackageManager.ComponentEnabledSetting(
                disabledAlias,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP,
              ),
            ),
          )
        } else {
          packageManager.setComponentEnabledSetting(
            enabledAlias,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP,
          )
          packageManager.setComponentEnabledSetting(
            disabledAlias,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
          )
        }
      }

      promise.resolve(true)
    } catch (error: Exception) {
      // Any exception thrown while reading or writing component states rejects the promise with
      // this code.
      promise.reject("ICON_UPDATE_FAILED", error)
    }
  }

  /**
   * A DEFAULT state means the manifest value, which is counted as enabled only for
   * defaultEnabledComponent. Otherwise only an explicit ENABLED counts, so DISABLED and every
   * other state read as off.
   */
  private fun isComponentEnabled(
    packageManager: PackageManager,
    component: ComponentName,
    defaultEnabledComponent: ComponentName,
  ): Boolean {
    val state = packageManager.getComponentEnabledSetting(component)
    return if (
      state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
    ) {
      component == defaultEnabledComponent
    } else {
      state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    }
  }

  companion object {
    const val NAME = "NovoAppIcon"
  }
}
