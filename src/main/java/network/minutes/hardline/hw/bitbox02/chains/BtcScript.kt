/*
 * Turns Bitcoin-style addresses into scriptPubKey bytes, sorts such scripts into the BitBox02
 * output-type numbers with their hash payload, and computes the BIP143 segwit-v0 sighash for one
 * input. forAddress decodes bech32/bech32m addresses into witness scripts and Base58Check
 * addresses into P2PKH or P2SH scripts. bitboxOutput accepts the script shapes that forAddress,
 * p2pkh and p2wpkh build for 20- and 32-byte payloads. bip143 uses ParsedTx's encoders and expects
 * inputs holding prevHash in display order, reversing it back to wire order.
 */
package network.minutes.hardline.hw.bitbox02.chains

import java.io.ByteArrayOutputStream
import network.minutes.hardline.hw.bitbox02.util.Base58
import network.minutes.hardline.hw.bitbox02.util.Bech32
import network.minutes.hardline.hw.bitbox02.util.Crypto

/** Raw scriptPubKey byte construction from addresses. */
object BtcScript {
    /**
     * The bech32 branch is chosen by a case-insensitive match on this coin's prefix plus the
     * separator '1'. Any other string is parsed as Base58Check.
     */
    fun forAddress(coin: BtcCoinParams, address: String): ByteArray {
        val lower = address.lowercase()
        if (lower.startsWith(coin.hrp + "1")) {
            val (hrp, data, isBech32m) = Bech32.decodeRaw(address)
            require(hrp == coin.hrp) { "wrong network prefix" }
            val version = data[0].toInt()
            require((version == 0) == !isBech32m) {
                "wrong bech32 variant for witness version"
            }
            // The remaining 5-bit groups are regrouped into bytes without padding to give the
            // witness program, e.g. 32 groups give 20 bytes.
            val program = Bech32.convertBits(data.copyOfRange(1, data.size), 5, 8, false)
                .map { it.toByte() }.toByteArray()
            require(version in 0..16 && program.size in 2..40 && !(version == 0 && program.size != 20 && program.size != 32)) {
                "bad witness program"
            }
            // Version 0 uses OP_0, and versions 1–16 use OP_1..OP_16 (0x51..0x60). So a 32-byte v1
            // program yields 0x51 0x20 followed by the program, 34 bytes in total.
            val op = if (version == 0) 0x00.toByte() else (0x50 + version).toByte()
            return byteArrayOf(op, program.size.toByte()) + program
        }
        // The legacy payload is one version byte plus a 20-byte hash. That byte picks P2PKH by
        // exact match or P2SH by membership in coin.p2sh, and P2SH becomes OP_HASH160 <20>
        // OP_EQUAL.
        val decoded = Base58.decodeCheck(address)
        require(decoded.size == 21) { "bad legacy address length" }
        val prefix = decoded[0].toInt() and 0xff
        val h160 = decoded.copyOfRange(1, 21)
        return when (prefix) {
            coin.p2pkh -> p2pkh(h160)
            in coin.p2sh -> byteArrayOf(0xa9.toByte(), 0x14) + h160 + byteArrayOf(0x87.toByte())
            else -> throw IllegalArgumentException("address is not a ${coin.coinName} address")
        }
    }

    fun p2pkh(pubKeyHash: ByteArray): ByteArray =
        byteArrayOf(0x76, 0xa9.toByte(), 0x14) + pubKeyHash + byteArrayOf(0x88.toByte(), 0xac.toByte())

    fun p2wpkh(pubKeyHash: ByteArray): ByteArray = byteArrayOf(0x00, 0x14) + pubKeyHash

    /** BitBox02 output-script enum: 1 P2PKH, 2 P2SH, 3 P2WPKH, 4 P2WSH, 5 P2TR. */
    fun bitboxOutput(script: ByteArray): Pair<Int, ByteArray> = when {
        // Scripts are matched only by exact length and fixed opcode bytes. The payload drops the
        // opcodes, e.g. a 22-byte script starting 0x00 0x14 gives type 3 and its last 20 bytes.
        script.size == 25 && script[0] == 0x76.toByte() && script[1] == 0xa9.toByte() &&
                script[2] == 0x14.toByte() && script[23] == 0x88.toByte() && script[24] == 0xac.toByte() ->
            1 to script.copyOfRange(3, 23)
        script.size == 23 && script[0] == 0xa9.toByte() && script[1] == 0x14.toByte() &&
                script[22] == 0x87.toByte() ->
            2 to script.copyOfRange(2, 22)
        script.size == 22 && script[0] == 0x00.toByte() && script[1] == 0x14.toByte() ->
            3 to script.copyOfRange(2, 22)
        script.size == 34 && script[0] == 0x00.toByte() && script[1] == 0x20.toByte() ->
            4 to script.copyOfRange(2, 34)
        script.size == 34 && script[0] == 0x51.toByte() && script[1] == 0x20.toByte() ->
            5 to script.copyOfRange(2, 34)
        else -> throw IllegalArgumentException("output script type not supported by BitBox02")
    }

    /** BIP143 segwit-v0 sighash (SIGHASH_ALL). */
    fun bip143(
        version: Long, ins: List<ParsedTx.In>, outs: List<ParsedTx.Out>, lockTime: Long,
        inputIndex: Int, pubKey: ByteArray, amount: Long,
    ): ByteArray {
        // These buffers become hashPrevouts, hashSequence and hashOutputs, each a double-SHA256
        // over all inputs or outputs, so the sighash of any input commits to the whole
        // transaction.
        val prevouts = ByteArrayOutputStream()
        val sequences = ByteArrayOutputStream()
        val outputs = ByteArrayOutputStream()
        ins.forEach {
            prevouts.write(it.prevHash.reversedArray()); prevouts.write(ParsedTx.le32(it.prevIndex))
            sequences.write(ParsedTx.le32(it.sequence))
        }
        outs.forEach {
            outputs.write(ParsedTx.le64(it.amount))
            outputs.write(ParsedTx.varint(it.script.size.toLong())); outputs.write(it.script)
        }
        val input = ins[inputIndex]
        // The scriptCode for a P2WPKH input is the P2PKH script of the compressed key's hash160.
        // It is written with its varint length, 0x19 for its 25 bytes.
        val scriptCode = p2pkh(Crypto.hash160(Crypto.compress(pubKey)))
        val preimage = ByteArrayOutputStream().apply {
            write(ParsedTx.le32(version))
            write(Crypto.dsha256(prevouts.toByteArray()))
            write(Crypto.dsha256(sequences.toByteArray()))
            write(input.prevHash.reversedArray()); write(ParsedTx.le32(input.prevIndex))
            write(ParsedTx.varint(scriptCode.size.toLong())); write(scriptCode)
            write(ParsedTx.le64(amount)); write(ParsedTx.le32(input.sequence))
            write(Crypto.dsha256(outputs.toByteArray()))
            write(ParsedTx.le32(lockTime)); write(ParsedTx.le32(1)) // SIGHASH_ALL
        }.toByteArray()
        return Crypto.dsha256(preimage)
    }

    /** P2WPKH (native segwit) address for a public key, compressed before hashing. */
    fun p2wpkhAddress(coin: BtcCoinParams, pub: ByteArray): String =
        Bech32.segwitAddress(coin.hrp, Crypto.hash160(Crypto.compress(pub)))
}
