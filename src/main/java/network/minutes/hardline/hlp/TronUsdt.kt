package network.minutes.hardline.hlp

import kotlin.math.max

/**
 * TRC20 USDT(TRON)送金の資源 (Energy/帯域幅) 試算と事前ガード。**副作用ゼロの判定ロジック**
 * (引数と定数だけで決まる純関数)。
 *
 * [TrxState.V3.destByte] は [TrxState] に従い、bit0-1 = 受取アカウントの状態、
 * bit2 = 受取アカウントが USDT を保持済みか、bit3 = **自分側**が未アクティベートか。
 */
object TronUsdt {
    /**
     * Added to the payload length in bandwidthBytes, so every send is billed at least these 64
     * bytes.
     */
    const val RESULT_BYTES = 64
    /** 受取側が既に USDT を持つ ([TrxState.V3.payeeHoldsUsdt])／新規。 */
    const val ENERGY_HOLDER = 65_000L
    /**
     * Twice ENERGY_HOLDER. Any destByte without bit2 set, including 0, takes this larger figure.
     */
    const val ENERGY_NEW = 130_000L
    /** fee_limit の上限 (30 TRX)。 */
    const val FEE_LIMIT_CAP_SUN = 30_000_000L
    /** 上限ヘッドルーム %。 */
    const val HEADROOM_PCT = 25L

    /** Energy 必要量 = 受取側の USDT 保持状態 ([TrxState.V3.payeeHoldsUsdt]) で決まる。 */
    fun energyNeed(destByte: Int): Long = if ((destByte and 4) != 0) ENERGY_HOLDER else ENERGY_NEW

    /** 帯域幅バイト = ペイロード長 + [RESULT_BYTES]。 */
    fun bandwidthBytes(payloadBytes: Int): Long = payloadBytes.toLong() + RESULT_BYTES

    /** 不足補填 TRX = max(0, 必要 − max(0, 保有)) × fee。 */
    fun energyBurnSun(energyNeed: Long, energyHave: Long, energyFeeSun: Long): Long =
        max(0L, energyNeed - max(0L, energyHave)) * energyFeeSun

    /** 帯域幅不足 TRX = 必要 ≤ フリー枠 なら 0、超えれば byte×fee。 */
    fun bandwidthBurnSun(bandwidthBytes: Long, freeBandwidth: Long, bandwidthFeeSun: Long): Long =
        if (freeBandwidth >= bandwidthBytes) 0 else bandwidthBytes * bandwidthFeeSun

    /** fee_limit = 最大必要 Energy × 単価 + headroom、上限 [FEE_LIMIT_CAP_SUN] でキャップ。 */
    fun feeLimitSun(energyNeed: Long, energyFeeSun: Long): Long? {
        // Example at fee 200: 130,000 × 200 = 26,000,000 sun, and 65,000 × 200 = 13,000,000 sun.
        val need = energyNeed * energyFeeSun
        // A zero or negative fee gives need ≤ 0 and is refused. So is any need already above the
        // cap, before headroom is added.
        if (need <= 0 || need > FEE_LIMIT_CAP_SUN) return null // 上限で足りない／異常値 → 送るべきでない
        // Integer division floors the 25%. 26,000,000 becomes 32,500,000 and is then capped to
        // 30,000,000.
        val withHeadroom = need + (need * HEADROOM_PCT) / 100
        return if (withHeadroom > FEE_LIMIT_CAP_SUN) FEE_LIMIT_CAP_SUN else withHeadroom
    }

    /** 試算値。 */
    data class Estimate(
        val energyNeed: Long,
        val energyHave: Long,
        val energyBurnSun: Long,
        val bandwidthBytes: Long,
        val freeBandwidth: Long,
        val bandwidthBurnSun: Long,
        val feeLimitSun: Long,
    ) {
        val energyShort: Boolean get() = energyHave < energyNeed

        /** 1 送金あたりの総 burn TRX = Energy 不足補填 + 帯域幅不足。 */
        val totalBurnSun: Long get() = energyBurnSun + bandwidthBurnSun
    }

    /** 送信を拒否すべき理由。 */
    sealed class Refusal {
        /** 自分のアカウントが未アクティベート。 */
        object OwnNotActive : Refusal()
        /** fee_limit が上限 [FEE_LIMIT_CAP_SUN] を超える／異常値。 */
        object FeeTooHigh : Refusal()
        /** TRX 残高が総 burn 見込みに足りない。 */
        data class TrxShort(val need: Long, val have: Long) : Refusal()
        /** USDT 残高が送金額に足りない。 */
        data class UsdtShort(val have: Long) : Refusal()
    }

    /**
     * 送信前ガード。見積不要なもののみ (自分側の未アクティベート／USDT 残高不足／fee_limit 上限超過)。
     */
    fun preCheck(v: TrxState.V3, usdtAmount: Long): Refusal? {
        // Checked first, so an inactive own account is reported even when balances are also short.
        if (v.ownNotActivated) return Refusal.OwnNotActive
        if (usdtAmount > v.usdt) return Refusal.UsdtShort(v.usdt)
        // The cap is tested against the payee-dependent need. At one fee a new payee may be
        // refused while a holder would pass.
        if (feeLimitSun(energyNeed(v.destByte), v.energyFeeSun) == null) return Refusal.FeeTooHigh
        return null
    }

    /**
     * 見積に基づく TRX 残量チェック。TRX 残高が 1 送金あたりの総 burn TRX
     * (Energy 不足補填 + 帯域幅不足) を下回れば拒否する。
     */
    fun trxCheck(v: TrxState.V3, e: Estimate): Refusal? =
        if (v.trxSun < e.totalBurnSun) Refusal.TrxShort(e.totalBurnSun, v.trxSun) else null

    /** 試算: 必要 Energy(受取側状態依存)・帯域幅 byte・不足補填 TRX・fee_limit。 */
    fun estimate(v: TrxState.V3, payloadBytes: Int, feeLimitSun: Long): Estimate {
        val need = energyNeed(v.destByte)
        // bandwidthBurnSun charges the whole byte count, not just the shortfall. A 236-byte
        // payload gives 300 bytes, and with 299 free at fee 1,000 it burns 300,000 sun.
        val bw = bandwidthBytes(payloadBytes)
        return Estimate(
            energyNeed = need,
            energyHave = v.energy,
            energyBurnSun = energyBurnSun(need, v.energy, v.energyFeeSun),
            bandwidthBytes = bw,
            freeBandwidth = v.freeBandwidth,
            bandwidthBurnSun = bandwidthBurnSun(bw, v.freeBandwidth, v.bandwidthFeeSun),
            feeLimitSun = feeLimitSun,
        )
    }
}
