package network.minutes.hardline.hlp

/**
 * Decoder for ada send states carried in a message. Pure (no I/O) —
 * validates shape/ranges only.
 */
object AdaState {
    data class Params(val minFeeA: Long, val minFeeB: Long, val coinsPerUtxoByte: Long, val maxTxSize: Long)
    data class Utxo(val txHashHex: String, val index: Long, val lovelace: Long)
    data class AdaSendState(val address: String, val ttl: Long, val params: Params, val utxos: List<Utxo>)

    private val TXID = Regex("^[0-9a-fA-F]{64}$")
    private val ADDR = Regex("^addr1[qpzry9x8gf2tvdw0s3jn54khce6mua7l]{40,120}$")

    fun isAdaState(text: String): Boolean = text.trim().startsWith("HLS2:ada:")

    /** A state is addressed to us only if its address is exactly our own wallet address. */
    fun isForThisWallet(ownAddr: String, state: AdaSendState): Boolean = ownAddr.isNotEmpty() && state.address == ownAddr

    // Parse a wire state; returns null if it isn't a valid ada send state.
    fun parse(text: String): AdaSendState? {
        val body = text.trim()
        if (!body.startsWith("HLS2:ada:")) return null
        // 6 fields; the limit keeps the UTXO segment, which comes last, in one piece
        val f = body.split(":", limit = 6)
        if (f.size != 6 || f[0] != "HLS2" || f[1] != "ada") return null
        if (!ADDR.matches(f[2])) return null
        val ttl = f[3].toLongOrNull()?.takeIf { it > 0 } ?: return null
        val p = f[4].split(",")
        if (p.size != 4) return null
        val params = Params(
            (p[0].toLongOrNull()?.takeIf { it > 0 }) ?: return null,
            (p[1].toLongOrNull()?.takeIf { it > 0 }) ?: return null,
            (p[2].toLongOrNull()?.takeIf { it > 0 }) ?: return null,
            (p[3].toLongOrNull()?.takeIf { it > 0 }) ?: return null,
        )
        val utxos = mutableListOf<Utxo>()
        val us = f[5]
        // An empty last field means no UTXOs. Splitting "" would give one blank segment, which
        // would fail the "#" check.
        if (us.isNotEmpty()) {
            // Each segment is "<64-hex txid>#<index>,<lovelace>", joined by "|", e.g.
            // "…#0,1000000|…#1,5".
            for (seg in us.split("|")) {
                val u = seg.split("#")
                // Any malformed segment rejects the whole state, never just that UTXO.
                if (u.size != 2 || !TXID.matches(u[0])) return null
                val v = u[1].split(",")
                if (v.size != 2) return null
                // Index 0 is valid. Only negative or non-numeric indexes fail.
                val idx = v[0].toLongOrNull() ?: return null
                if (idx < 0) return null
                // UTXO amounts, like ttl and every param, must be strictly positive. Numbers that
                // overflow Long also parse to null.
                val lov = v[1].toLongOrNull()?.takeIf { it > 0 } ?: return null
                utxos += Utxo(u[0], idx, lov)
            }
        }
        return AdaSendState(f[2], ttl, params, utxos)
    }
}
