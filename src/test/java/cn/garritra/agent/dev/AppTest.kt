/*
 * Checks how the app starts and the launcher icon switch. Launching must reach MainActivity
 * through the LightLauncher alias, with all three modules and the reader view manager found by
 * name. setAppearance must swap which alias the launcher lists. An unknown appearance must reject
 * and leave the enabled setting of both aliases untouched.
 */
package cn.garritra.agent.dev

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val js = JavaScript.launch()
  private val packageManager = js.activity.packageManager

  /**
   * Short names of the activities answering MAIN with LAUNCHER in this package, e.g.
   * "cn.garritra.agent.dev.DarkLauncher" becomes "DarkLauncher".
   */
  private fun launchers() = packageManager.queryIntentActivities(
    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(js.activity.packageName), 0,
  ).map { it.activityInfo.name.substringAfterLast('.') }

  /**
   * COMPONENT_ENABLED_STATE_DEFAULT here means the alias's setting was never written.
   */
  private fun state(alias: String) =
    packageManager.getComponentEnabledSetting(ComponentName(js.activity.packageName, "cn.garritra.agent.dev.$alias"))

  @Test
  fun startOpensMainActivityWithEveryPartFoundByName() {
    assertTrue(js.activity.application is MainApplication)
    // The launch intent resolves to the alias, so the alias, not MainActivity, is the intent's
    // component.
    assertEquals("cn.garritra.agent.dev.LightLauncher", js.activity.intent.component?.className)
    for (name in listOf("NovoAppIcon", "NovoAttachmentFiles", "NovoPcmRecorder")) {
      assertEquals(name, js.context.getNativeModule(name)?.getName())
    }
    assertTrue(js.context.viewManagers["NovoDocumentReader"] is DocumentReaderManager)
  }

  @Test
  fun setAppearanceSwitchesTheLauncherEntry() {
    assertEquals(true, js.await("NovoAppIcon", "setAppearance", "dark").value)
    assertEquals(listOf("DarkLauncher"), launchers())
    assertEquals(true, js.await("NovoAppIcon", "setAppearance", "light").value)
    assertEquals(listOf("LightLauncher"), launchers())
  }

  @Test
  fun anyOtherAppearanceRejectsAndLeavesBothAliases() {
    assertEquals("INVALID_APPEARANCE", js.await("NovoAppIcon", "setAppearance", "blue").code)
    assertEquals(listOf("LightLauncher"), launchers())
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("LightLauncher"))
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("DarkLauncher"))
  }
}
