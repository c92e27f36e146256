package network.minutes.hardline.hw.bitbox02

// Stand-in (built with the tests only) for a BitBox02 Multi, a device that is not rebuilt. It sits
// behind the app's own BitBoxTransport, reads the U2F-framed reports the app writes and answers as
// a BitBox02 on firmware 9.20.0 does: its info, the HWW framing, the Noise XX pairing (it then
// shows [shownCode] and asks a host it has not paired with to confirm it), and over the encrypted
// channel device_info, Bitcoin and Ethereum addresses and xpubs, and the BTC signing exchange with
// the anti-klepto nonce protocol, signing with keys from the seed it holds.

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.SecureRandom
import java.util.ArrayDeque
import network.minutes.hardline.crypto.Secp
import network.minutes.hardline.hw.DeviceKeys
import network.minutes.hardline.hw.bitbox02.noise.CipherState
import network.minutes.hardline.hw.bitbox02.noise.NoiseXX
import network.minutes.hardline.hw.bitbox02.noise.X25519Keys
import network.minutes.hardline.hw.bitbox02.proto.PbMessage
import network.minutes.hardline.hw.bitbox02.proto.PbWriter
import network.minutes.hardline.hw.bitbox02.transport.BitBoxTransport
import network.minutes.hardline.hw.bitbox02.transport.U2fFraming
import network.minutes.hardline.hw.bitbox02.util.Crypto
import network.minutes.hardline.hw.ledger.util.Bytes

class BitBoxDevice(seed: ByteArray) : BitBoxTransport {
    private val keys = DeviceKeys(seed)
    private val random = SecureRandom()
    private val static = X25519Keys.generatePrivate(random)
    /** The pairing code on the device's screen, once a handshake is done. */
    var shownCode: String? = null
    /** The host keys whose pairing code was confirmed on the device. */
    private val paired = HashSet<String>()
    private var host = ""

    private var noise: NoiseXX? = null
    private var recv: CipherState? = null
    private var send: CipherState? = null
    private var spend = DeviceKeys.Spend(1, 0)
    private var counts = 0 to 0
    private var signed = 0
    private var nonce = BigInteger.ONE
    private val out = ArrayDeque<ByteArray>()
    private val buf = ByteArrayOutputStream()
    private var len = -1

    @Synchronized override fun writeReport(report: ByteArray) {
        if (len < 0) {
            len = ((report[5].toInt() and 0xFF) shl 8) or (report[6].toInt() and 0xFF)
            buf.reset()
            buf.write(report, 7, 57)
        } else buf.write(report, 5, 59)
        if (buf.size() < len) return
        val m = buf.toByteArray().copyOf(len)
        len = -1
        // The info query is the one request outside the HWW framing, whose answers start with ACK (0).
        out.addAll(U2fFraming.encode(if (m[0] == 'i'.code.toByte()) info() else byteArrayOf(0) + hww(m[1].toInt().toChar(), m.copyOfRange(2, m.size))))
    }

    @Synchronized override fun readReport(timeoutMillis: Int): ByteArray? = out.pollFirst()

    override fun close() {}

    private fun info() = byteArrayOf(6) + "9.20.0".toByteArray() + byteArrayOf(0, 0, 1, 1)

    private fun hww(op: Char, body: ByteArray): ByteArray = when (op) {
        'h' -> { noise = null; byteArrayOf(0) }
        'H' -> byteArrayOf(0) + handshake(body)
        'n' -> byteArrayOf(0) + send!!.encrypt(api(PbMessage.parse(recv!!.decrypt(body))).toByteArray())
        'v' -> { paired += host; byteArrayOf(0) } // the user confirmed the code on the device
        else -> byteArrayOf(0) // 'u' unlock
    }

    private fun handshake(msg: ByteArray): ByteArray {
        val n = noise ?: NoiseXX(false, static, "Noise_XX_25519_ChaChaPoly_SHA256".toByteArray(), random).also { noise = it }
        n.readMessage(msg)
        if (n.remoteStatic == null) return n.writeMessage()
        shownCode = BitBoxSession.pairingCode(n.handshakeHash())
        host = Bytes.hex(n.remoteStatic!!)
        n.split().let { recv = it.first; send = it.second }
        return byteArrayOf(if (host in paired) 0 else 1) // 1 asks the host to confirm the code
    }

    private fun api(m: PbMessage): PbWriter = when {
        m.has(4) -> PbWriter().message(4, PbWriter().string(1, "My BitBox").bool(2, true))
        m.has(8) -> m.message(8)!!.let { q ->
            val p = path(q.bytes(2)!!)
            PbWriter().message(5, PbWriter().string(1, if (q.has(4)) keys.btcAddress(p) else keys.xpub(p)))
        }
        m.has(20) -> m.message(20)!!.message(1)!!.let { q ->
            val p = path(q.bytes(1)!!)
            PbWriter().message(11, PbWriter().message(1, PbWriter().string(1, if (q.uint(3) == 1L) keys.xpub(p) else keys.ethAddress(p))))
        }
        m.has(9) -> m.message(9)!!.let { q ->
            spend = DeviceKeys.Spend(q.uint(4)!!, q.uint(7) ?: 0)
            counts = q.uint(5)!!.toInt() to q.uint(6)!!.toInt()
            signed = 0
            PbWriter().message(6, next(0, 0))
        }
        m.has(10) -> m.message(10)!!.let { q ->
            if (!q.has(8)) {
                spend.ins += DeviceKeys.Spend.In(q.bytes(1)!!, q.uint(2)!!, q.uint(3)!!, q.uint(4)!!, path(q.bytes(6)!!))
                PbWriter().message(6, if (spend.ins.size < counts.first) next(0, spend.ins.size) else next(1, 0))
            } else {
                // Signing pass: commit to this input's nonce before the host reveals its own.
                nonce = BigInteger(1, ByteArray(32).also(random::nextBytes)).mod(Secp.domain.n)
                PbWriter().message(6, next(6, signed).message(6, PbWriter().bytes(1, Secp.domain.g.multiply(nonce).getEncoded(true))))
            }
        }
        m.has(11) -> m.message(11)!!.let { q ->
            spend.outs += q.uint(3)!! to (if (q.bool(1) == true) keys.ownScript(path(q.bytes(5)!!))
                else q.bytes(4)!!.let { byteArrayOf(0, it.size.toByte()) + it })
            PbWriter().message(6, if (spend.outs.size < counts.second) next(1, spend.outs.size) else next(0, 0))
        }
        m.has(25) -> {
            val sig = sign(m.message(25)!!.message(7)!!.bytes(1)!!)
            PbWriter().message(13, PbWriter().message(3,
                (if (++signed < counts.first) next(0, signed) else next(2, 0)).bool(3, true).bytes(4, sig)))
        }
        else -> PbWriter().message(2, PbWriter().uint(1, 101))
    }

    /** ECDSA over input [signed]'s digest with the committed nonce tweaked by the host nonce. */
    private fun sign(hostNonce: ByteArray): ByteArray {
        val n = Secp.domain.n
        val point = Secp.domain.g.multiply(nonce).getEncoded(true)
        val k = nonce.add(BigInteger(1, Crypto.taggedSha256("s2c/ecdsa/point", point + hostNonce))).mod(n)
        val r = Secp.domain.g.multiply(k).normalize().affineXCoord.toBigInteger().mod(n)
        val x = spend.ins[signed]
        var s = k.modInverse(n).multiply(BigInteger(1, spend.sighash(keys, signed)).add(r.multiply(keys.priv(x.path)))).mod(n)
        if (s > n.shiftRight(1)) s = n.subtract(s)
        return Bytes.toFixed(r, 32) + Bytes.toFixed(s, 32)
    }

    private fun next(type: Int, index: Int) = PbWriter().uint(1, type).uint(2, index)

    private fun path(packed: ByteArray): LongArray {
        val out = ArrayList<Long>()
        var v = 0L
        var shift = 0
        for (b in packed) {
            v = v or ((b.toLong() and 0x7F) shl shift)
            shift += 7
            if (b >= 0) { out += v; v = 0; shift = 0 }
        }
        return out.toLongArray()
    }
}
