/*
 * Holds one step's done and enabled flags, its title and subtitle string resource ids, and its
 * action callback.
 */
package network.minutes.hardline.ui

import androidx.annotation.StringRes

data class Step(
    val done: Boolean,
    val enabled: Boolean,
    @param:StringRes val title: Int,
    @param:StringRes val sub: Int,
    val go: () -> Unit,
)
