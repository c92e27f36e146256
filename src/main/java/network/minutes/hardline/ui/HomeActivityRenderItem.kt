/*
 * Bundles a key and search text with a function that builds the view each time it is called.
 */
package network.minutes.hardline.ui

import android.view.View

data class Item(val key: String, val view: () -> View, val search: String)
