package network.minutes.hardline.hlp

/**
 * Pure key-sequence generator for DTMF code keying, driven by an injected
 * monotonic clock ([Keyer.due] / [Keyer.advance] take `nowMs`), so tone
 * timing is a function of the frame and the timing profile.
 *
 * A [Plan] is the resolved action for one code: the number to dial, and the
 * frame to key inside the connected call. The frame is a dialpad key sequence
 * composed of `0-9 * # A-D` and local pauses (`,`).
 */
object DtmfKeyer {

    /**
     * What a code means to the client.
     *
     * @param line the number to dial, made of digits and `+` only
     * @param frame post-connect key sequence, composed of `0-9 * # A-D` and
     *   local `,` pauses.
     */
    data class Plan(val line: String, val frame: String) {
        /** Number of key symbols in [frame], excluding local pauses. */
        val tones: Int get() = frame.count { keyable(it) }

        companion object {
            /**
             * Parses a `line,frame` value. The line is split at the first
             * comma, so the remaining digits (commas included) are preserved
             * in [frame]. Null on anything malformed.
             */
            @JvmStatic
            fun of(raw: String?): Plan? {
                if (raw == null) return null
                val comma = raw.indexOf(',')
                // A comma at index 0 (empty line) or no comma at all (-1) is rejected.
                if (comma <= 0) return null
                val line = raw.substring(0, comma).trim()
                if (line.isEmpty() || !line.all { it.isDigit() || it == '+' }) return null
                // The substring starts at the separator comma, and trimStart drops every comma
                // right after it. For example, "123,,,45" gives frame "45", while "123,4,5" keeps
                // the pause in "4,5".
                val frame = raw.substring(comma).trimStart(',')
                // A frame made only of commas is empty after trimming and is rejected. Lowercase
                // a-d are not keyable.
                if (frame.isEmpty() || !frame.all { keyable(it) || it == ',' }) return null
                return Plan(line, frame)
            }
        }
    }

    /** Tone-timing profile for one call: the defaults or the [slowed] retry profile. */
    data class Timing(val toneMs: Int, val gapMs: Int, val settleMs: Int) {
        /**
         * Clamp ranges are tone 100..500, gap 100..1000 and settle 0..10000.
         */
        fun clamped() = copy(
            toneMs = toneMs.coerceIn(MIN_TONE_MS, MAX_TONE_MS),
            gapMs = gapMs.coerceIn(MIN_GAP_MS, MAX_GAP_MS),
            settleMs = settleMs.coerceIn(0, MAX_SETTLE_MS)
        )
        /** The retry profile: tone ≥200 ms, gap ≥220 ms. */
        fun slowed(): Timing = Timing(
            toneMs = maxOf(toneMs, SLOW_TONE_MS),
            gapMs = maxOf(gapMs, SLOW_GAP_MS),
            settleMs = settleMs
        ).clamped()
        companion object {
            /** Tone 160 ms, inter-tone gap 160 ms, settle 1500 ms. */
            @JvmStatic
            fun defaults() = Timing(toneMs = DEFAULT_TONE_MS, gapMs = DEFAULT_GAP_MS, settleMs = DEFAULT_SETTLE_MS)
        }
    }

    const val MIN_TONE_MS = 100
    const val MAX_TONE_MS = 500
    const val MIN_GAP_MS = 100
    const val MAX_GAP_MS = 1000
    const val MAX_SETTLE_MS = 10000

    /** Local pause inserted for a comma in a frame. */
    const val PAUSE_MS = 3000
    const val DEFAULT_TONE_MS = 160
    const val DEFAULT_GAP_MS = 160
    const val DEFAULT_SETTLE_MS = 1500
    const val SLOW_TONE_MS = 200
    const val SLOW_GAP_MS = 220

    /** DTMF symbols that can be keyed: `0-9`, `*`, `#` and `A-D`. */
    @JvmStatic
    fun keyable(c: Char): Boolean = c in '0'..'9' || c == '*' || c == '#' || c in 'A'..'D'

    /** Per-call key-sequence progress. */
    data class Progress(val keyed: Int, val total: Int, val complete: Boolean, val aborted: Boolean) {
        /**
         * Only an abort that happens before every tone was keyed counts as cut short.
         */
        val cutShort: Boolean get() = aborted && !complete && keyed < total
    }

    /**
     * Sequencing state machine driven by absolute `nowMs` values from a
     * monotonic clock. [advance] makes one move when [due]; the platform is
     * told what to do through Start/Stop commands only.
     */
    class Keyer(frame: String, timing: Timing) {
        val frame: String = frame

        /** The clamped timing profile in force for this sequence. */
        val timing: Timing = timing.clamped()

        /** Sequencing phases. */
        enum class Phase { IDLE, SETTLE, TONE, GAP, PAUSE, DONE, ABORTED }

        /** What the platform binding must do at one scheduling point. */
        sealed class Cmd {
            object None : Cmd()
            /** Begin a tone for [symbol]; the matching [Stop] is due at
             *  nowMs + toneMs. */
            data class Start(val symbol: Char) : Cmd()
            object Stop : Cmd()
        }

        var phase = Phase.IDLE
            private set
        /**
         * Position in frame, commas included. keyed counts tones only.
         */
        var index = 0
            private set
        var keyed = 0
            private set
        var nextAtMs = 0L
            private set
        val total = frame.count { keyable(it) }
        fun progress() = Progress(keyed, total, phase == Phase.DONE, phase == Phase.ABORTED)
        val finished: Boolean get() = phase == Phase.DONE || phase == Phase.ABORTED

        /** True while a tone is being keyed. */
        val toneOn: Boolean get() = phase == Phase.TONE

        /**
         * Arms the sequence with one settle delay. Calling it again never
         * rearms playback.
         */
        fun onActive(nowMs: Long): Boolean {
            // due() is false in IDLE, so nothing plays until this arms the sequence.
            if (phase != Phase.IDLE) return false
            phase = Phase.SETTLE
            nextAtMs = nowMs + timing.settleMs
            return true
        }

        /** Aborts the sequence unless it already completed; returns the resulting progress. */
        fun abort(): Progress {
            // An abort before onActive also ends as ABORTED. This changes only the phase and
            // produces no Cmd.
            if (phase != Phase.DONE) phase = Phase.ABORTED
            return progress()
        }

        /** Whether the next step is due at [nowMs]. */
        fun due(nowMs: Long): Boolean = !finished && phase != Phase.IDLE && nowMs >= nextAtMs

        /**
         * Makes one transition that has become due, using the timestamp
         * supplied by this tick (not the missed timestamp).
         */
        fun advance(nowMs: Long): Cmd {
            // Only one transition happens per call even if several are overdue. Each new deadline
            // is measured from this nowMs, so a late tick shifts the rest of the schedule instead
            // of catching up.
            if (!due(nowMs)) return Cmd.None
            return when (phase) {
                Phase.SETTLE -> begin(nowMs)
                Phase.PAUSE -> begin(nowMs)
                Phase.GAP -> begin(nowMs)
                Phase.TONE -> {
                    keyed++
                    index++
                    when {
                        // There is no gap after the last tone, and the sequence finishes as soon
                        // as that tone stops.
                        index >= frame.length -> { phase = Phase.DONE; nextAtMs = nowMs }
                        else -> { phase = Phase.GAP; nextAtMs = nowMs + timing.gapMs }
                    }
                    Cmd.Stop
                }
                else -> Cmd.None
            }
        }

        private fun begin(nowMs: Long): Cmd {
            val entered = index
            // This is reached when the frame ends in commas. After the final pause the next tick
            // moves to DONE without a command.
            if (entered >= frame.length) {
                phase = Phase.DONE
                nextAtMs = nowMs
                return Cmd.None
            }
            val ch = frame[entered]
            return if (keyable(ch)) {
                phase = Phase.TONE
                nextAtMs = nowMs + timing.toneMs
                Cmd.Start(ch)
            } else {
                // A comma uses up its index here, while a tone advances the index only on Stop.
                // Consecutive commas each add 3000 ms.
                index = entered + 1
                phase = Phase.PAUSE
                nextAtMs = nowMs + PAUSE_MS
                Cmd.None
            }
        }

        /** Estimated total duration in ms, including settle and pauses. */
        fun estimateMs(): Long {
            // With defaults, "12,3" gives 1*3000 + 3*(160+160) + 1500 = 5460 ms.
            val pauses = frame.count { it == ',' }
            val tail = timing.settleMs.toLong()
            return pauses * PAUSE_MS.toLong() +
                (total.toLong() * (timing.gapMs + timing.toneMs) + tail)
        }
    }
}
