/*
 * Turns relay frames into raw EIP-1559 type-0x02 transactions and builds fee-bumped replacements
 * for them. A "10" frame carries the raw transaction, and a "12" frame carries a compact ERC-20
 * transfer that is re-encoded and checked by decoding it again. The decoded Tx feeds minimum and
 * options, which give fee candidates that pass validReplacement. speedUp or cancel then applies
 * one candidate, and sign produces the new transaction.
 */
package network.minutes.hardline.hlp

import java.math.BigInteger
import network.minutes.hardline.crypto.Eip1559
import network.minutes.hardline.crypto.Erc20
import network.minutes.hardline.crypto.Rlp
import network.minutes.hardline.crypto.RlpDecode

object EvmReplace {

    class Tx(
        val chainId: Long, val nonce: Long, val maxPrio: BigInteger,
        val maxFee: BigInteger, val gas: Long, val to: ByteArray,
        val value: BigInteger, val data: ByteArray) {
        fun withFees(f: Fees) = Tx(chainId, nonce, f.maxPrio, f.maxFee, gas, to,
            value, data)
    }

    class Fees(val maxFee: BigInteger, val maxPrio: BigInteger, val kind: String = "")

    @JvmStatic
    fun decode(raw: ByteArray): Tx? = try {
        /**
         * The type byte must be 0x02, and the RLP list starts after it at offset 1.
         */
        require(raw.isNotEmpty() && raw[0] == 0x02.toByte())
        val l = RlpDecode.decodeList(raw, 1)
        /**
         * The 12 fields are chainId, nonce, maxPrio, maxFee, gas, to, value, data, access list, v,
         * r and s. Any failed require or decode error returns null.
         */
        require(l.size == 12 && l[5].bytes.size == 20)
        require(l.subList(0, 8).none { it.isList } && l[8].isList)
        fun big(i: Int) = RlpDecode.asBigInteger(l[i])
        Tx(big(0).toLong(), big(1).toLong(), big(2), big(3), big(4).toLong(),
            l[5].bytes, big(6), l[7].bytes)
    } catch (e: Exception) { null }

    @JvmStatic
    fun rawFromFrame(frame: String): ByteArray? {
        val s = frame.trim().removePrefix("*")
        // The "10" tag is checked after trimming and dropping one leading "*".
        if (s.length < 2 || s[0] != '1' || s[1] != '0') return null
        val raw = TxIds.payloadOf(frame)?.second ?: return null
        return raw.takeIf { it.isNotEmpty() && it[0] == 0x02.toByte() }
    }

    /**
     * A forward-only cursor over the compact payload, where i is the read position. Any overrun
     * fails a require.
     */
    private class Cur(val b: ByteArray) {
        var i = 0
        fun bytes(n: Int): ByteArray {
            require(i + n <= b.size)
            return b.copyOfRange(i, i + n).also { i += n }
        }
        /**
         * Reads a one-byte length n (at most 32), then n big-endian unsigned bytes. For example,
         * 02 01 00 gives 256, and a length of 0 gives zero.
         */
        fun num(): BigInteger {
            val n = bytes(1)[0].toInt() and 0xFF
            require(n <= 32)
            val m = bytes(n)
            return if (n == 0) BigInteger.ZERO else BigInteger(1, m)
        }
    }

    // Rebuilds a signed EIP-1559 ERC-20 transfer from a compact "12" frame;
    // returns null when the frame is malformed.
    @JvmStatic
    fun rawFromCompactFrame(frame: String, chainId: Long): ByteArray? {
        return try {
            val s = frame.trim().removePrefix("*")
            require(s.length >= 2 && s[0] == '1' && s[1] == '2')
            val c = Cur(TxIds.payloadOf(frame)!!.second)
            // The field order is token, recipient, amount, nonce, maxFee, maxPrio, gas, a y-parity
            // byte, then 32-byte r and s. The payload must be used up exactly.
            val token = c.bytes(20); val to = c.bytes(20); val amount = c.num()
            val nonce = c.num(); val maxFee = c.num(); val maxPrio = c.num()
            val gas = c.num()
            val v = c.bytes(1)[0].toInt() and 0xFF
            require(v == 0 || v == 1)
            val r = BigInteger(1, c.bytes(32)); val sVal = BigInteger(1, c.bytes(32))
            require(c.i == c.b.size)
            val data = Erc20.transferCalldata(to, amount)
            // The transaction goes to the token contract with zero value, and the calldata carries
            // the recipient and amount.
            val u = Eip1559.unsigned(chainId, nonce.toLong(), maxPrio, maxFee, gas.toLong(),
                token, BigInteger.ZERO, data)
            val items = u.base + listOf(
                Rlp.encInt(BigInteger.valueOf(v.toLong())),
                Rlp.encInt(r), Rlp.encInt(sVal))
            val raw = byteArrayOf(0x02) + Rlp.encList(items)
            val d = decode(raw)
            // Decoding the result again confirms that it parses as a 12-item type-2 list with the
            // expected chain and token.
            require(d != null && d.chainId == chainId && d.to.contentEquals(token))
            raw
        } catch (e: Exception) { null }
    }

    @JvmStatic
    fun rawOf(frame: String, chainId: Long): ByteArray? =
        rawFromFrame(frame) ?: rawFromCompactFrame(frame, chainId)

    @JvmStatic
    fun unsigned(t: Tx): Eip1559.Unsigned =
        Eip1559.unsigned(t.chainId, t.nonce, t.maxPrio, t.maxFee, t.gas,
            t.to, t.value, t.data)

    @JvmStatic
    fun sign(t: Tx, priv: BigInteger): Eip1559.Signed =
        Eip1559.signedFull(t.chainId, t.nonce, t.maxPrio, t.maxFee, t.gas,
            t.to, t.value, t.data, priv)

    /**
     * Adds ceil(x/8), but at least 1. For example, 100 becomes 113 and 0 becomes 1.
     */
    @JvmStatic
    fun bump(x: BigInteger) = x + (x + BigInteger.valueOf(7)).shiftRight(3)
        .max(BigInteger.ONE)

    @JvmStatic
    fun minimum(old: Tx): Fees {
        val prio = bump(old.maxPrio)
        // maxFee is raised to at least the bumped priority fee, so maxPrio never exceeds maxFee.
        return Fees(bump(old.maxFee).max(prio), prio, "min")
    }

    @JvmStatic
    fun validReplacement(old: Tx, new: Tx): Boolean =
        new.chainId == old.chainId && new.nonce == old.nonce &&
            new.maxPrio >= bump(old.maxPrio) && new.maxFee >= bump(old.maxFee) &&
            new.maxPrio <= new.maxFee

    /**
     * Builds a cancel transaction with the same nonce that sends zero value and empty data to the
     * caller's own 20-byte address.
     */
    @JvmStatic
    fun cancel(old: Tx, own: ByteArray, fees: Fees, gas: Long): Tx {
        require(own.size == 20) { "own address" }
        return Tx(old.chainId, old.nonce, fees.maxPrio, fees.maxFee, gas, own,
            BigInteger.ZERO, ByteArray(0))
    }

    /**
     * This is the fee ceiling only; the transferred value is not included.
     */
    @JvmStatic
    fun maxCost(t: Tx) = t.maxFee * BigInteger.valueOf(t.gas)

    // The bump-rule floor plus optional "sync" and "twice" options, sorted by
    // maxFee; the floor stays first.
    @JvmStatic
    fun options(old: Tx, syncFee: BigInteger?, syncPrio: BigInteger?): List<Fees> {
        val floor = minimum(old)
        val out = mutableListOf(floor)
        if (syncFee != null && syncPrio != null) {
            val prio = syncPrio.max(floor.maxPrio)
            val fee = syncFee.max(floor.maxFee).max(prio)
            // The sync option is kept only if it beats the floor on at least one fee.
            if (fee > floor.maxFee || prio > floor.maxPrio)
                out += Fees(fee, prio, "sync")
        }
        // Doubles both fees, without going below the floor, and raises maxFee to at least the
        // priority fee.
        val dFee = old.maxFee.shiftLeft(1).max(floor.maxFee)
        val dPrio = old.maxPrio.shiftLeft(1).max(floor.maxPrio)
        val dom = dFee.max(dPrio)
        if (out.none { it.maxFee == dom && it.maxPrio == dPrio })
            out += Fees(dom, dPrio, "twice")
        return out.sortedBy { it.maxFee }
    }

    /**
     * Keeps every field except the two fees.
     */
    @JvmStatic
    fun speedUp(old: Tx, fees: Fees) = old.withFees(fees)
}
