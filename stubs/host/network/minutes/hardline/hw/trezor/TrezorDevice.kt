package network.minutes.hardline.hw.trezor

// Stand-in (built with the tests only) for a Trezor Model T, a device that is not rebuilt. It sits
// behind the app's own TrezorTransport, reads the 64-byte reports the app writes and answers with
// the messages a Trezor sends: Features; a PIN matrix request (the PIN is typed as positions on the
// scrambled [matrix] the device shows) and a passphrase request before the first use of its keys;
// Bitcoin and Ethereum addresses and public keys; and the TxRequest exchange of a segwit send,
// which it signs with keys from its BIP-39 mnemonic and passphrase. Once [unplugged], every read
// and write throws.

import java.io.ByteArrayOutputStream
import java.util.ArrayDeque
import network.minutes.hardline.crypto.Bip39
import network.minutes.hardline.hw.DeviceKeys
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HwVendor
import network.minutes.hardline.hw.ledger.crypto.Bech32
import network.minutes.hardline.hw.trezor.proto.PbMessage
import network.minutes.hardline.hw.trezor.proto.PbWriter
import network.minutes.hardline.hw.trezor.transport.TrezorTransport
import network.minutes.hardline.hw.trezor.transport.WireCodec

class TrezorDevice(private val mnemonic: String, private val pin: String) : TrezorTransport {
    /** The digits on the device's screen, row by row from the top left. */
    val matrix = "738192645"
    var unplugged = false

    private var keys: DeviceKeys? = null
    private var pinOk = false
    private var waiting: Pair<Int, PbMessage>? = null
    private var spend: DeviceKeys.Spend? = null
    private var counts = 0 to 0
    private val out = ArrayDeque<ByteArray>()
    private val buf = ByteArrayOutputStream()
    private var type = 0
    private var len = -1

    override fun writeReport(report: ByteArray) {
        if (unplugged) throw HardwareWalletException.Unplugged(HwVendor.TREZOR)
        if (len < 0) {
            type = ((report[3].toInt() and 0xFF) shl 8) or (report[4].toInt() and 0xFF)
            len = (5..8).fold(0) { a, i -> (a shl 8) or (report[i].toInt() and 0xFF) }
            buf.reset()
            buf.write(report, 9, 55)
        } else buf.write(report, 1, 63)
        if (buf.size() < len) return
        val (t, reply) = answer(type, PbMessage.parse(buf.toByteArray().copyOf(len)))
        len = -1
        out.addAll(WireCodec.encode(t, reply.toByteArray()))
    }

    override fun readReport(length: Int): ByteArray? {
        if (unplugged) throw HardwareWalletException.Unplugged(HwVendor.TREZOR)
        return out.pollFirst()
    }

    override fun close() {}

    private fun answer(type: Int, m: PbMessage): Pair<Int, PbWriter> = when (type) {
        0 -> 17 to PbWriter().string(1, "trezor.io").uint(2, 2).uint(3, 8).uint(4, 1).bool(12, true)
            .bool(16, keys != null).string(21, "T").uint(30, 1).uint(30, 7).bytes(35, ByteArray(32) { 5 }).string(44, "T2T1")
        20 -> 3 to PbWriter().uint(1, 4)
        83 -> 2 to PbWriter()
        19 -> {
            pinOk = m.string(1)!!.map { matrix[KEYPAD.indexOf(it)] }.joinToString("") == pin
            if (pinOk) 41 to PbWriter() else 3 to PbWriter().uint(1, 7).string(2, "PIN invalid")
        }
        42 -> {
            keys = DeviceKeys(Bip39.seed(mnemonic, m.string(1) ?: ""))
            waiting!!.let { answer(it.first, it.second) }
        }
        else -> if (keys == null) {
            waiting = type to m
            if (pinOk) 41 to PbWriter() else 18 to PbWriter().uint(1, 1)
        } else use(type, m)
    }

    private fun use(type: Int, m: PbMessage): Pair<Int, PbWriter> {
        val k = keys!!
        val path = m.uints(1).toLongArray()
        return when (type) {
            29 -> 30 to PbWriter().string(1, k.btcAddress(path))
            11 -> 12 to PbWriter().message(1, PbWriter().bytes(6, k.pub(path)))
            56 -> 57 to PbWriter().string(2, k.ethAddress(path))
            450 -> 451 to PbWriter().message(1, PbWriter().bytes(6, k.pub(path)))
            15 -> {
                spend = DeviceKeys.Spend(m.uint(4) ?: 1, m.uint(5) ?: 0)
                counts = m.uint(2)!!.toInt() to m.uint(1)!!.toInt()
                21 to request(0, 0)
            }
            22 -> {
                val s = spend!!
                val tx = m.message(1)!!
                tx.message(2)?.let {
                    s.ins += DeviceKeys.Spend.In(it.bytes(2)!!.reversedArray(), it.uint(3)!!, it.uint(8)!!, it.uint(5)!!, it.uints(1).toLongArray())
                }
                tx.message(5)?.let {
                    s.outs += it.uint(3)!! to (it.string(1)?.let { a -> Bech32.segwitScript("bc", a) } ?: k.ownScript(it.uints(2).toLongArray()))
                }
                21 to when {
                    s.ins.size < counts.first -> request(0, s.ins.size)
                    s.outs.size < counts.second -> request(1, s.outs.size)
                    else -> PbWriter().uint(1, 3).message(3, PbWriter().bytes(3, s.signed(k)))
                }
            }
            else -> 3 to PbWriter().uint(1, 1).string(2, "unexpected message $type")
        }
    }

    /** The host names each position as a numeric keypad does: 7 is the top left, 3 the bottom right. */
    private companion object { const val KEYPAD = "789456123" }

    private fun request(type: Int, index: Int) = PbWriter().uint(1, type).message(2, PbWriter().uint(1, index))
}
