package network.minutes.hardline.ui.kit

import android.app.UiModeManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build

/**
 * User-facing view preferences: hiding balances and the light / dark / system
 * theme.
 *
 * Stored in a private `telrpc_ui` prefs file. The theme is applied via
 * [UiModeManager] per-application night mode on API 31+ (Android 12); on older
 * APIs the choice is remembered but not applied ([themeChoosable] reports which).
 */
object UiPrefs {

    /** True when balances should be masked. */
    fun hideBalances(ctx: Context): Boolean =
        p(ctx).getBoolean("hide_balances", false)

    fun setHideBalances(ctx: Context, hide: Boolean) {
        p(ctx).edit().putBoolean("hide_balances", hide).apply()
    }

    /** Redact a balance string while hide mode is on (••••). */
    fun mask(ctx: Context, realText: String): String =
        if (hideBalances(ctx)) "\u2022\u2022\u2022\u2022" else realText

    /** One of "dark" | "light" | "system"; defaults to dark. */
    fun theme(ctx: Context): String = p(ctx).getString("theme", "dark") ?: "dark"

    /**
     * Persist the theme and apply it. "system" follows the device.
     * Whether it takes effect depends on [themeChoosable].
     */
    fun setTheme(ctx: Context, theme: String) {
        // apply() writes to disk later but updates memory at once, so applyTheme reads the new
        // value.
        p(ctx).edit().putString("theme", theme).apply()
        applyTheme(ctx)
    }

    /** Apply the stored theme via UiModeManager on API 31+. */
    fun applyTheme(ctx: Context) {
        // Below API 31 this returns before touching UiModeManager, but setTheme has already stored
        // the choice.
        if (!themeChoosable()) return
        // Without the system service, nothing is applied.
        val uiModeManager = ctx.getSystemService(UiModeManager::class.java) ?: return
        // Any stored value other than "light" or "system", including unknown strings, gives night
        // mode, matching the "dark" default.
        val mode = when (theme(ctx)) {
            "light" -> UiModeManager.MODE_NIGHT_NO
            "system" -> UiModeManager.MODE_NIGHT_AUTO
            else -> UiModeManager.MODE_NIGHT_YES
        }
        // Failures are swallowed rather than crashing the caller.
        try {
            uiModeManager.setApplicationNightMode(mode)
        } catch (_: Exception) {
        }
    }

    /** True when the theme picker actually switches the app's theme. */
    fun themeChoosable(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    private fun p(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("telrpc_ui", Context.MODE_PRIVATE)
}
