package network.minutes.hardline

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import network.minutes.hardline.ui.LaunchActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * README's start command, not a test: starts the app in Robolectric from LaunchActivity, follows
 * the launcher to the first screen it opens and prints what that screen shows.
 *   mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val next = shadowOf(launch).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(next.component!!.className) as Class<out Activity>
        val screen = Robolectric.buildActivity(cls, next).setup().get()
        println("== ${cls.simpleName}")
        print(screen.window.decorView, "")
    }

    private fun print(v: View, indent: String) {
        if (!v.isShown) return
        when (v) {
            is Button -> println("$indent[${v.text}]")
            is EditText -> println("$indent<${v.hint ?: ""}> ${v.text}")
            is TextView -> if (v.text.isNotBlank()) println("$indent${v.text}")
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) print(v.getChildAt(i), indent)
    }
}
