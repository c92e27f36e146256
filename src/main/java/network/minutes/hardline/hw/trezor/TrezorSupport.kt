package network.minutes.hardline.hw.trezor

import network.minutes.hardline.hw.core.HwChain

/**
 * Which chains and model names apply to a Trezor, derived from its reported features.
 */
public object TrezorSupport {
    /** Chains never offered on a Trezor. */
    public val NEVER: Set<HwChain> = setOf(HwChain.COSMOS, HwChain.TON, HwChain.NEAR)

    /** Chains kept for a Trezor Model One. */
    public val MODEL_ONE: Set<HwChain> =
        setOf(HwChain.BITCOIN, HwChain.LITECOIN, HwChain.DOGECOIN, HwChain.EVM, HwChain.STELLAR, HwChain.BITCOINCASH)

    /** Eligible chains for a device, from its capability codes; an empty list means Bitcoin only. */
    public fun chainsFor(f: TrezorFeatures): Set<HwChain> {
        val caps = f.capabilities
        val out = mutableSetOf<HwChain>()
        // A device reporting no capability codes still gets Bitcoin.
        if (1 in caps || caps.isEmpty()) out += HwChain.BITCOIN
        // Code 2 enables Litecoin, Dogecoin and Bitcoin Cash together.
        if (2 in caps) {
            out += HwChain.LITECOIN
            out += HwChain.DOGECOIN
            out += HwChain.BITCOINCASH
        }
        if (7 in caps) out += HwChain.EVM
        if (12 in caps) out += HwChain.STELLAR
        if (4 in caps) out += HwChain.CARDANO
        if (11 in caps) out += HwChain.XRP
        if (13 in caps) out += HwChain.TEZOS
        if (18 in caps) out += HwChain.SOLANA
        if (24 in caps) out += HwChain.TRON
        // Applied after the capability codes, so a Model One never gets Cardano, XRP, Tezos,
        // Solana or Tron whatever it reports.
        if (f.isModelOne) out.retainAll(MODEL_ONE)
        // Removed last, so these stay excluded even if a capability branch ever adds one.
        out.removeAll(NEVER)
        return out
    }

    /** Human model name from internal_model codes, falling back to the model field. */
    public fun modelName(f: TrezorFeatures): String =
        when (f.internalModel) {
            "T1B1" -> "Trezor Model One"
            "T2T1" -> "Trezor Model T"
            "T2B1" -> "Trezor Safe 3"
            "T3T1" -> "Trezor Safe 5"
            "T3W1" -> "Trezor Safe 7"
            "T3B1" -> "Trezor Safe 3"
            else ->
                when (f.model) {
                    "1" -> "Trezor Model One"
                    "T" -> "Trezor Model T"
                    // An unknown non-null model is appended as is, e.g. "X" gives "Trezor X".
                    null -> "Trezor"
                    else -> "Trezor ${f.model}"
                }
        }

    /** Note about Tezos signing. */
    public const val TEZOS_REVEAL_NOTE: String =
        "Tezos account must already be revealed"
}
