package network.minutes.hardline.hw.qr.btc

import network.minutes.hardline.hw.core.HdPath

/**
 * BIP174 partially-signed bitcoin transaction (version 0) — key-value maps, parse + serialize.
 *
 * Global map entries other than the unsigned transaction survive a [parse] → [serialize]
 * round trip. Per-input and per-output maps are represented generically.
 */
public class Psbt(
    public val unsignedTx: BtcTransaction,
    public val inputs: List<Map<Key, ByteArray>>,
    public val outputs: List<Map<Key, ByteArray>>,
    public val global: Map<Key, ByteArray> = emptyMap(),
) {
    /**
     * A PSBT map key: type byte + key data. Equality is by value, so a producer using a
     * duplicate (type, data) pair is rejected.
     */
    public class Key(public val type: Int, public val data: ByteArray = ByteArray(0)) {
        override fun equals(other: Any?): Boolean =
            other is Key && other.type == type && other.data.contentEquals(data)

        /**
         * Must agree with equals: the default array hashCode is by identity, so equal keys would
         * land in different buckets.
         */
        override fun hashCode(): Int = 31 * type + data.contentHashCode()

        public val bytes: ByteArray get() = byteArrayOf(type.toByte()) + data
    }

    /** PSBT-in (type 7) final scriptSig. */
    public fun finalScriptSig(i: Int): ByteArray? = inputs[i][Key(IN_FINAL_SCRIPTSIG)]

    /** PSBT-in (type 8) final witness stack. */
    public fun finalWitness(i: Int): List<ByteArray>? {
        val bytes = inputs[i][Key(IN_FINAL_SCRIPTWITNESS)] ?: return null
        val r = BtcTransaction.Reader(bytes)
        // Format: item count, then each item as length plus bytes. done() rejects any bytes left
        // over after the last item.
        return List(r.varint()) { r.take(r.varint()) }.also {
            require(r.done()) { "bad witness" }
        }
    }

    /** The (pubkey -> signature) partial signatures already written into input [i]. */
    public fun partialSigs(i: Int): Map<ByteArrayKey, ByteArray> =
        inputs[i]
            .filterKeys { it.type == IN_PARTIAL_SIG }
            .mapKeys { (k, _) -> ByteArrayKey(k.data) }

    /** Serialize to BIP174 bytes; the unsigned transaction is always written from [unsignedTx]. */
    public fun serialize(): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        out.write(MAGIC)
        // global: unsigned tx + every other captured global entry
        val globalMap = mapOf(Key(GLOBAL_UNSIGNED_TX) to unsignedTx.serializeLegacy()) +
            global.filterKeys { it.type != GLOBAL_UNSIGNED_TX }
        writeMap(out, globalMap)
        for (i in inputs) writeMap(out, i)
        for (o in outputs) writeMap(out, o)
        return out.toByteArray()
    }

    public companion object {
        public val MAGIC: ByteArray = byteArrayOf(0x70, 0x73, 0x62, 0x74, 0xff.toByte())

        // global types
        public const val GLOBAL_UNSIGNED_TX: Int = 0
        /**
         * Type numbers are per map: 0 means unsigned tx here but non-witness UTXO in an input.
         */
        public const val GLOBAL_VERSION: Int = 0xfb

        // per-input types we read/write
        public const val IN_NON_WITNESS_UTXO: Int = 0
        public const val IN_WITNESS_UTXO: Int = 1
        public const val IN_PARTIAL_SIG: Int = 2
        public const val IN_SIGHASH_TYPE: Int = 3
        public const val IN_FINAL_SCRIPTSIG: Int = 7
        public const val IN_FINAL_SCRIPTWITNESS: Int = 8
        public const val IN_BIP32_DERIVATION: Int = 6
        /**
         * The output map numbers its own types, so 2 here does not clash with IN_PARTIAL_SIG.
         */
        public const val OUT_BIP32_DERIVATION: Int = 2

        private fun readMap(r: BtcTransaction.Reader): Map<Key, ByteArray> {
            val map = LinkedHashMap<Key, ByteArray>()
            while (true) {
                val klen = r.varint()
                // A zero key length is the map terminator. Beyond it, klen >= 1, so key[0] below
                // always exists.
                if (klen == 0) return map // separator
                val key = r.take(klen)
                val value = r.take(r.varint())
                val k = Key(key[0].toInt() and 0xff, key.copyOfRange(1, key.size))
                // The same (type, data) twice in one map makes the whole PSBT invalid.
                require(map.put(k, value) == null) { "duplicate PSBT key" }
            }
        }

        private fun writeMap(out: java.io.ByteArrayOutputStream, map: Map<Key, ByteArray>) {
            // sorted by raw key bytes — the spec's canonical order
            map.entries.sortedWith { a, b -> compare(a.key.bytes, b.key.bytes) }.forEach { (k, v) ->
                val kb = k.bytes
                out.write(BtcTransaction.varint(kb.size))
                out.write(kb)
                out.write(BtcTransaction.varint(v.size))
                out.write(v)
            }
            out.write(0x00) // separator
        }

        private fun compare(a: ByteArray, b: ByteArray): Int {
            for (i in 0 until minOf(a.size, b.size)) {
                // Bytes compare unsigned: 0x80 sorts after 0x01, whereas signed bytes would put it
                // first.
                val d = (a[i].toInt() and 0xff) - (b[i].toInt() and 0xff)
                if (d != 0) return d
            }
            // When one key is a prefix of the other, the shorter key sorts first.
            return a.size - b.size
        }

        /** @throws IllegalArgumentException if [b] is not a BIP174 v0 PSBT */
        public fun parse(b: ByteArray): Psbt {
            require(b.size > 5 && b.copyOf(5).contentEquals(MAGIC)) { "not a PSBT" }
            val r = BtcTransaction.Reader(b, 5)
            val global = readMap(r)
            val txBytes = global[Key(GLOBAL_UNSIGNED_TX)]
                ?: throw IllegalArgumentException("PSBT without unsigned transaction")
            val version = global[Key(GLOBAL_VERSION)]
            // A version must be four zero bytes. A missing entry also means version 0.
            require(version == null || version.size == 4 && version.all { it == 0.toByte() }) {
                "only PSBT version 0 is supported"
            }
            val tx = BtcTransaction.parse(txBytes)
            // BIP174 requires the unsigned transaction to carry empty scriptSigs. Signatures
            // belong in the input maps.
            require(tx.inputs.all { it.scriptSig.isEmpty() }) {
                "PSBT unsigned transaction has scriptSigs"
            }
            // The map counts come from the transaction, in its input then output order. A mismatch
            // leaves trailing bytes or fails inside readMap.
            val ins = List(tx.inputs.size) { readMap(r) }
            val outs = List(tx.outputs.size) { readMap(r) }
            require(r.done()) { "trailing bytes after PSBT" }
            return Psbt(tx, ins, outs, global)
        }

        /** UTXO value encoding: 8-byte amount + length-prefixed script. */
        public fun witnessUtxo(amount: Long, script: ByteArray): ByteArray =
            BtcTransaction.le64(amount) + BtcTransaction.varint(script.size) + script

        /** Key-origin value encoding: BIP32 fingerprint + derivation path indices. */
        public fun derivationValue(fingerprint: Long, path: HdPath): ByteArray {
            val v = java.io.ByteArrayOutputStream()
            // The fingerprint is big-endian and the indices little-endian. 0x12345678 with index
            // 0x8000002c gives 12 34 56 78 2c 00 00 80.
            v.write(ByteArray(4) { (fingerprint shr (24 - it * 8)).toByte() })
            for (i in path.indices) v.write(BtcTransaction.le32(i))
            return v.toByteArray()
        }
    }
}
