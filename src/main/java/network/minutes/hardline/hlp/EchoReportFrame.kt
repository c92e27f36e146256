package network.minutes.hardline.hlp

/** The free call that reports call-backs not arriving. */
object EchoReportFrame {

    /** Whether the report is offered. */
    const val enabled = true
}
