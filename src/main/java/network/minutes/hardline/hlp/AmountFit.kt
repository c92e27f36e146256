package network.minutes.hardline.hlp

// Pure fit math for sizing an amount label.
object AmountFit {
    // Target font size for a label: at `baseSp` unless it is wider than `maxWidthPx`,
    // then scaled down proportionally and stepped down by 0.5 until it fits, never
    // below `minSp`.
    @JvmStatic
    fun sizePx(baseSp: Float, minSp: Float, maxWidthPx: Float, measure: (Float) -> Number): Float {
        if (maxWidthPx <= 0f || baseSp <= minSp) return baseSp
        val width = measure(baseSp).toFloat()
        if (width <= maxWidthPx) return baseSp
        // Start from a proportional guess, e.g. 20sp measuring 300px with a 240px limit gives
        // 16sp.
        var size = maxOf(minSp, baseSp * maxWidthPx / width)
        // Clamping to minSp ends the loop even if the label still overflows.
        while (size > minSp && measure(size).toFloat() > maxWidthPx) size = (size - 0.5f).coerceAtLeast(minSp)
        return size
    }
}
