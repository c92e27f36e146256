package network.minutes.hardline.hw.qr

// Stand-in (built with the tests only) for a Keystone-like air-gapped hardware wallet, a device
// that is not rebuilt. It holds a seed, shows its multi-account export (EVM, BTC and SOL keys
// derived from that seed) as an animated UR, reads the sign-request UR the app shows
// (eth-sign-request, crypto-psbt, sol-sign-request), signs with its own keys and shows the answer
// (eth-signature, crypto-psbt, sol-signature). The app scans it through its own AirGapUi /
// QrReceiver path: every frame goes to the step's receiver.

import network.minutes.hardline.crypto.Bip32
import network.minutes.hardline.crypto.Ed25519Hd
import network.minutes.hardline.crypto.Secp
import network.minutes.hardline.hw.core.AirGapStep
import network.minutes.hardline.hw.core.AirGapUi
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.QrAnimation
import network.minutes.hardline.hw.core.QrProgress
import network.minutes.hardline.hw.qr.btc.BtcScript
import network.minutes.hardline.hw.qr.btc.BtcTransaction
import network.minutes.hardline.hw.qr.btc.Psbt
import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.registry.CryptoHdKey
import network.minutes.hardline.hw.qr.registry.CryptoKeypath
import network.minutes.hardline.hw.qr.registry.CryptoMultiAccounts
import network.minutes.hardline.hw.qr.registry.CryptoPsbt
import network.minutes.hardline.hw.qr.registry.EthSignRequest
import network.minutes.hardline.hw.qr.registry.EthSignature
import network.minutes.hardline.hw.qr.registry.SolSignRequest
import network.minutes.hardline.hw.qr.registry.SolSignature
import network.minutes.hardline.hw.qr.ur.Ur
import network.minutes.hardline.hw.qr.ur.UrDecoder
import network.minutes.hardline.hw.qr.ur.UrMultipartEncoder
import network.minutes.hardline.hw.qr.util.Crypto

class AirGapDevice(private val seed: ByteArray) : AirGapUi {
    private val H = HdPath.HARDENED

    /** First four bytes of HASH160 of the master public key. */
    val masterFingerprint: Long =
        Crypto.hash160(Secp.pubCompressed(Bip32.derivePath(seed, LongArray(0)).key)).take(4)
            .fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) }

    /** When set, the device answers every request with its account export instead. */
    var answerWithExport = false

    /** What the app's receiver made of the last frame it was shown. */
    var lastProgress: QrProgress? = null
        private set

    override fun airGap(step: AirGapStep): Boolean {
        val show = step.show
        val answer = if (show == null || answerWithExport) export() else sign(read(show))
        // Fragments small enough that the export takes several frames.
        val frames = UrMultipartEncoder(answer, 80)
        repeat(frames.seqLen * 2) {
            val p = step.receiver.receive(frames.nextPart().uppercase())
            lastProgress = p
            if (p is QrProgress.Complete || p is QrProgress.Refused) return true
        }
        return true
    }

    fun export(): Ur {
        fun xpub(vararg path: Long) = Bip32.derivePath(seed, path).let {
            CryptoHdKey(Secp.pubCompressed(it.key), it.chainCode, origin = keypath(HdPath.of(*path)))
        }
        val sol = longArrayOf(44L or H, 501L or H, H, H)
        val solKey = CryptoHdKey(Ed25519Hd.publicKey(solPriv(sol)), origin = keypath(HdPath(sol)))
        val keys = listOf(xpub(44L or H, 60L or H, H), xpub(84L or H, H, H), solKey)
        return Ur("crypto-multi-accounts",
            CryptoMultiAccounts(masterFingerprint, keys, device = "Air-gap stand-in").toCbor().encode())
    }

    private fun keypath(p: HdPath) = CryptoKeypath.of(p, masterFingerprint, p.depth)

    private fun solPriv(path: LongArray) = Ed25519Hd.derive(seed, IntArray(path.size) { (path[it] and 0x7fffffff).toInt() })

    /** Reads the app's animated request frame by frame until it is whole. */
    private fun read(show: QrAnimation): Ur {
        val d = UrDecoder()
        var i = 0
        while (!d.isComplete) {
            check(i < show.partCount * 4) { "request never completed" }
            d.receivePart(show.frame(i++))
        }
        return d.result!!
    }

    private fun sign(req: Ur): Ur {
        val c = Cbor.decode(req.cbor)
        return when (req.type) {
            EthSignRequest.TYPE -> {
                val r = EthSignRequest.fromCbor(c)
                val sig = Secp.sign(Crypto.keccak(r.signData), Bip32.derivePath(seed, own(r.path)).key)
                val rsv = Crypto.be32(sig.r) + Crypto.be32(sig.s) + byteArrayOf((27 + sig.recId).toByte())
                Ur(EthSignature.TYPE, EthSignature(r.requestId, rsv).toCbor().encode())
            }
            SolSignRequest.TYPE -> {
                val r = SolSignRequest.fromCbor(c)
                val sig = Ed25519Hd.sign(solPriv(own(r.path)), r.signData)
                Ur(SolSignature.TYPE, SolSignature(r.requestId, sig).toCbor().encode())
            }
            CryptoPsbt.TYPE -> Ur(CryptoPsbt.TYPE, CryptoPsbt.toCbor(signPsbt(Psbt.parse(CryptoPsbt.fromCbor(c)!!))).encode())
            else -> error("the device can't read a ${req.type}")
        }
    }

    /** The path's indices, refusing a path under another device's fingerprint. */
    private fun own(p: CryptoKeypath): LongArray {
        check(p.sourceFingerprint == masterFingerprint) { "request is for another device" }
        return p.toHdPath()!!.indices
    }

    /** Adds a partial signature (BIP-143, SIGHASH_ALL) to each P2WPKH input that one of its keys owns. */
    private fun signPsbt(p: Psbt): ByteArray {
        val inputs = p.inputs.mapIndexed { i, m ->
            val out = LinkedHashMap(m)
            for ((k, v) in m) {
                if (k.type != Psbt.IN_BIP32_DERIVATION) continue
                val r = BtcTransaction.Reader(v)
                if (r.take(4).fold(0L) { a, b -> (a shl 8) or (b.toLong() and 0xff) } != masterFingerprint) continue
                val priv = Bip32.derivePath(seed, LongArray((v.size - 4) / 4) { r.u32() }).key
                val pub = Secp.pubCompressed(priv)
                check(pub.contentEquals(k.data)) { "derivation does not give the input's key" }
                val amount = BtcTransaction.Reader(m.getValue(Psbt.Key(Psbt.IN_WITNESS_UTXO))).u64()
                val sig = Secp.sign(BtcScript.bip143(p.unsignedTx, i, pub, amount), priv)
                out[Psbt.Key(Psbt.IN_PARTIAL_SIG, pub)] = Crypto.der(sig.r, sig.s) + byteArrayOf(1)
            }
            out
        }
        return Psbt(p.unsignedTx, inputs, p.outputs, p.global).serialize()
    }
}
