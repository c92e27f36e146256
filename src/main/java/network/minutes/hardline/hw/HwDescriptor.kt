package network.minutes.hardline.hw

import org.json.JSONArray
import org.json.JSONObject

/**
 * Vendor-neutral description of a paired hardware-wallet account: the chain
 * addresses (+ pubkeys) derived from the device at specific paths, per
 * account index. Serialized with [toJson] and restored with [fromJson].
 */
data class HwDescriptor(
    val version: Int = 1,
    val vendor: String,
    val model: String,
    val scheme: HwPaths.Scheme,
    /** Session binding id for this hardware account. */
    val binding: String,
    /** Chains this device may sign for. */
    val signable: Set<HwChain>,
    val accounts: List<Account>,
    val connectedAt: Long,
    /** Optional device id, stored as "qd". */
    val qrDevice: String? = null,
    /** BIP32 master fingerprint, if known. */
    val masterFingerprint: Long? = null,
) {
    data class Account(val index: Long, val addrs: Map<HwChain, Addr>)
    data class Addr(val chain: HwChain, val path: String, val address: String, val pubkeyHex: String)

    val vendorLabel: String get() = HwVendor.label(vendor)

    fun account(index: Long): Account? = accounts.firstOrNull { it.index == index }

    fun addr(chain: HwChain, index: Long): Addr? = account(index)?.addrs?.get(chain)

    /**
     * A null chain yields null rather than throwing.
     */
    fun address(chain: HwChain?, index: Long): String? = chain?.let { addr(it, index)?.address }

    fun canSign(chain: HwChain): Boolean = has(chain) && chain in signable

    fun evmAddress(index: Long): String? = address(HwChain.EVM, index)

    /** The EVM address, falling back to the Bitcoin one. */
    fun primaryAddress(index: Long): String? = evmAddress(index) ?: address(HwChain.BTC, index)

    /**
     * Looks only at the first account (lowest index once sorted), so a chain present only in later
     * accounts counts as absent, and canSign inherits this.
     */
    fun has(chain: HwChain?): Boolean = chain != null && accounts.firstOrNull()?.addrs?.containsKey(chain) == true

    fun toJson(): String = JSONObject().apply {
        put("v", version); put("vendor", vendor); put("model", model)
        put("scheme", scheme.name); put("binding", binding); put("at", connectedAt)
        // Absent optional fields are left out rather than written as null; fromJson checks has()
        // to restore them as null.
        qrDevice?.let { put("qd", it) }
        masterFingerprint?.let { put("fp", it) }
        put("signable", JSONArray(signable.map { it.key }))
        // Each address entry writes the chain from Addr itself, not from the map key.
        put("accounts", JSONArray(accounts.map { a ->
            JSONObject().put("i", a.index).put("addrs", JSONArray(a.addrs.values.map { ad ->
                JSONObject().put("c", ad.chain.key).put("p", ad.path).put("a", ad.address).put("k", ad.pubkeyHex)
            }))
        }))
    }.toString()

    /** This descriptor with [a] added, replacing any account with the same index. */
    fun withAccount(a: Account): HwDescriptor =
        copy(accounts = (accounts.filter { it.index != a.index } + a).sortedBy { it.index })

    companion object {
        fun fromJson(s: String): HwDescriptor {
            // Only version 1 is accepted; the parsed value is not passed on, so the result takes
            // the default version.
            val o = JSONObject(s); require(o.getInt("v") == 1) { "unknown descriptor version" }
            val accounts = o.getJSONArray("accounts").let { arr ->
                (0 until arr.length()).map { i ->
                    val ao = arr.getJSONObject(i); val ads = ao.getJSONArray("addrs")
                    // associate keeps the last entry when the same chain appears twice in one
                    // account.
                    Account(ao.getLong("i"), (0 until ads.length()).associate { j ->
                        val ad = ads.getJSONObject(j)
                        val chain = HwChain.ofKey(ad.getString("c")) ?: error("unknown chain")
                        chain to Addr(chain, ad.getString("p"), ad.getString("a"), ad.getString("k"))
                    })
                }
            }
            // The first account must carry an EVM or Bitcoin address.
            val first = accounts.minByOrNull { it.index }
            require(first != null &&
                (first.addrs.containsKey(HwChain.EVM) || first.addrs.containsKey(HwChain.BTC))) {
                "no EVM or Bitcoin account 0"
            }
            // Unknown signable chain keys are dropped silently, whereas an unknown chain inside an
            // address entry fails the whole parse.
            val signable = o.getJSONArray("signable").let { arr ->
                (0 until arr.length()).mapNotNull { HwChain.ofKey(arr.getString(it)) }.toSet()
            }
            // Accounts are re-sorted by index, matching the order withAccount maintains.
            return HwDescriptor(
                vendor = o.getString("vendor"), model = o.getString("model"),
                scheme = HwPaths.Scheme.valueOf(o.getString("scheme")),
                binding = o.getString("binding"), signable = signable,
                accounts = accounts.sortedBy { it.index }, connectedAt = o.getLong("at"),
                qrDevice = if (o.has("qd")) o.getString("qd") else null,
                masterFingerprint = if (o.has("fp")) o.getLong("fp") else null,
            )
        }
    }
}
