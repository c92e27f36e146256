/*
 * Helps the user find phone battery and autostart settings so that background call-backs keep
 * reaching the app. brandOf maps the manufacturer and brand strings to a Brand. That Brand picks
 * the instructions from steps and hint, and the list of vendor settings pages that open tries in
 * turn. show builds a sheet whose main button dismisses the sheet and then calls open with the
 * detected brand. On unrecognised phones, open falls back to the generic Android
 * battery-optimization screen, then to the app's details screen.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Sheet
import network.minutes.hardline.ui.kit.Tok

object BatteryGuide {
  enum class Brand(val label: String) {
    XIAOMI("Xiaomi"), HUAWEI("Huawei or Honor"),
    SAMSUNG("Samsung"), OPPO("Oppo, OnePlus or realme")
  }

  /* Pure brand detection from the manufacturer and brand strings. */
  @JvmStatic
  fun brandOf(manufacturer: String, brand: String): Brand? {
    // Joining both strings means a keyword in either field counts, and lowercasing makes the
    // checks case-insensitive. The when branches are tested in order, so the first matching
    // keyword decides the brand.
    val b = "$manufacturer $brand".lowercase()
    return when {
      "xiaomi" in b || "redmi" in b || "poco" in b -> Brand.XIAOMI
      "huawei" in b || "honor" in b -> Brand.HUAWEI
      "samsung" in b -> Brand.SAMSUNG
      "oppo" in b || "oneplus" in b || "realme" in b -> Brand.OPPO
      else -> null
    }
  }

  fun steps(b: Brand) = when (b) {
    Brand.XIAOMI ->
      "Turn on Autostart for TELRPC. Then in Battery saver, set TELRPC to No restrictions."
    Brand.HUAWEI ->
      "In App launch, turn off Manage automatically for TELRPC, then allow Auto-launch and Run in background."
    Brand.SAMSUNG ->
      "In Battery, open Background usage limits and make sure TELRPC is not in Sleeping apps or Deep sleeping apps."
    Brand.OPPO ->
      "Allow Auto launch for TELRPC, and in Battery set TELRPC to Allow background activity."
  }

  /**
   * Null Build fields are replaced with empty strings, so brandOf always gets non-null arguments.
   */
  fun brand(): Brand? = brandOf(Build.MANUFACTURER ?: "", Build.BRAND ?: "")

  /* A one-line hint. Null when the phone is not one of the known brands. */
  fun hint(): String? =
    brand()?.let {
      "On ${it.label} phones, battery settings can stop call-backs reaching TELRPC. Check them under Battery settings."
    }

  /* The steps for every brand as plain text. */
  fun allSteps(): String = Brand.values().joinToString("\n\n") { "${it.label}: ${steps(it)}" }

  /**
   * Each brand has alternative activity components for the same kind of page. They are listed in
   * the order open tries them.
   */
  private fun pages(b: Brand): List<ComponentName> = when (b) {
    Brand.XIAOMI -> listOf(
      ComponentName(
        "com.miui.securitycenter",
        "com.miui.permcenter.autostart.AutoStartManagementActivity"
      ),
      ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
    )
    Brand.HUAWEI -> listOf(
      ComponentName(
        "com.huawei.systemmanager",
        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
      ),
      ComponentName(
        "com.huawei.systemmanager",
        "com.huawei.systemmanager.optimize.process.ProtectActivity"
      ),
      ComponentName(
        "com.hihonor.systemmanager",
        "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
      )
    )
    Brand.SAMSUNG -> listOf(
      ComponentName("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"),
      ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity")
    )
    Brand.OPPO -> listOf(
      ComponentName(
        "com.coloros.safecenter",
        "com.coloros.safecenter.permission.startup.StartupAppListActivity"
      ),
      ComponentName(
        "com.coloros.safecenter",
        "com.coloros.safecenter.startupapp.StartupAppListActivity"
      ),
      ComponentName(
        "com.oneplus.security",
        "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"
      ),
      ComponentName("com.oplus.battery", "com.oplus.powermanager.fuelgaue.PowerUsageModelActivity")
    )
  }

  fun open(a: Activity, brand: Brand?) {
    brand?.let { b ->
      for (cn in pages(b)) try {
        a.startActivity(
          Intent().setComponent(cn).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("package_name", a.packageName).putExtra("package_label", "TELRPC")
        )
        return
      } catch (e: Exception) {
        // page not available: try the next
      }
    }
    // This is reached when the brand is null or every vendor page failed. If the
    // battery-optimization list also throws, the app details page is tried, and if that fails too,
    // nothing opens.
    try {
      a.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    } catch (e: Exception) {
      try {
        a.startActivity(
          Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", a.packageName, null))
        )
      } catch (e: Exception) {
        // nothing to open
      }
    }
  }

  fun show(a: Activity) {
    val b = brand()
    val s = Sheet(a, "Battery settings")
    s.note(
      b?.let { "${it.label} phones can stop apps in the background, and then call-backs may not reach TELRPC. ${steps(it)}" }
        ?: "Android can limit apps in the background. If call-backs do not reach TELRPC, set TELRPC to Unrestricted in its battery settings.",
      Tok.Type.BODY, Tok.MUTED
    )
    s.note(
      "It changes nothing in your wallet. TELRPC still has no internet and adds no permission.",
      Tok.Type.BODY_S, Tok.MUTED, 12
    )
    s.foot(
      Kit.primary(
        a, b?.let { "Open ${it.label.substringBefore(" or ").substringBefore(",")} settings" }
          ?: "Open battery settings"
      ) { s.dismiss(); open(a, b) }, 20
    )
    s.foot(Kit.textButton(a, "Close", Tok.MUTED) { s.dismiss() }, top = 4, bottomPad = 48)
    s.show()
  }
}
