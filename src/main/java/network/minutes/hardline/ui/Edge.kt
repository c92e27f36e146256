package network.minutes.hardline.ui

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowInsets

/** Draws a screen edge to edge, its content padded clear of the system bars and the keyboard. */
object Edge {
    fun fit(a: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        a.window.setDecorFitsSystemWindows(false)
        a.window.statusBarColor = Color.TRANSPARENT
        a.window.navigationBarColor = Color.TRANSPARENT
        val content = a.findViewById<View>(android.R.id.content)
        content.setOnApplyWindowInsetsListener { v, insets ->
            val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.ime())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            WindowInsets.CONSUMED
        }
        content.requestApplyInsets()
    }
}
