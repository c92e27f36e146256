/*
 * Exposes Holdings.ago as a one-argument function bound to a given Holdings instance, so code
 * expecting a generic Function1 can turn a long into a string.
 */
package network.minutes.hardline.ui

import kotlin.jvm.internal.FunctionReferenceImpl

import network.minutes.hardline.ui.kit.Holdings

// Bound reference to Holdings.ago, used by reviewChecks.
internal class SendActivityReviewChecksAgo(p: Any?) : FunctionReferenceImpl(1, p, Holdings::class.java, "ago", "ago(J)Ljava/lang/String;", 0), Function1<Any?, Any?> {
  override fun invoke(p1: Any?): Any? {
    // Any Number is accepted and converted with toLong, so Int and Long inputs both work; a
    // non-Number throws ClassCastException.
    return invoke((p1 as Number).toLong())
  }

  fun invoke(p1: Long): String {
    return (receiver as Holdings).ago(p1)
  }
}
