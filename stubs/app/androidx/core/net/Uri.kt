// Stand-in for androidx.core's core-ktx (an AAR on Google's registry, not served here): the one
// extension the app calls, String.toUri(), which parses the string as android.net.Uri does.
@file:JvmName("UriKt")

package androidx.core.net

import android.net.Uri

fun String.toUri(): Uri = Uri.parse(this)
