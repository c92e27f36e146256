/*
 * Drives the device's Bitcoin app for BIP-84 native segwit accounts: it reads the master
 * fingerprint and xpubs, derives and optionally confirms addresses, and signs transactions and
 * messages. Every request goes through run. run answers each 0xE000 interjection from the device
 * by passing its data to a ClientCommands object that the caller has already loaded with Merkle
 * maps, lists and the wallet policy. Transaction signing builds PSBT v2 maps from a BtcPlan,
 * registers them and sends their commitments. It then maps each yielded signature back to an input
 * by index and public key. The fingerprint and non-displayed xpubs are cached per instance, so
 * repeat calls do not reach the device.
 */
package network.minutes.hardline.hw.ledger.chains.btc

import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.HwAccount
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.SignedTx
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.ledger.Ledger
import network.minutes.hardline.hw.ledger.apdu.Apdu
import network.minutes.hardline.hw.ledger.crypto.Bech32
import network.minutes.hardline.hw.ledger.crypto.ExtendedPubKey
import network.minutes.hardline.hw.ledger.crypto.Hashes
import network.minutes.hardline.hw.ledger.ledgerBytes
import network.minutes.hardline.hw.ledger.prefix
import network.minutes.hardline.hw.ledger.transport.Transport
import network.minutes.hardline.hw.ledger.util.ByteReader
import network.minutes.hardline.hw.ledger.util.Bytes

/**
 * The Bitcoin app.
 *
 * While the device answers 0xE000 it is asking the host for data; the reply is a
 * CONTINUE carrying the client command's result, repeated until a final status.
 */
class BtcApp(private val t: Transport) {
    private val app = "Bitcoin"

    /**
     * One commands object serves every interjection of a request, so anything it yields, such as
     * signatures, can still be read from it after run returns.
     */
    private fun run(ins: Int, input: ByteArray, commands: ClientCommands = ClientCommands()): ByteArray {
        var response = Apdu.send(t, CLA, ins, 0x00, PROTOCOL_VERSION, input)
        while (response.sw == 0xE000) {
            response = Apdu.send(t, CLA_FRAMEWORK, INS_CONTINUE, 0x00, 0x00, commands.execute(response.data))
        }
        if (!response.ok) throw Ledger.error(response.sw, app)
        return response.data
    }

    fun masterFingerprint(): ByteArray {
        fingerprintCache?.let { return it }
        // Only the first four bytes of the reply are kept. The cache is filled on the first call
        // and never cleared.
        return run(INS_FINGERPRINT, ByteArray(0)).copyOf(4).also { fingerprintCache = it }
    }
    private var fingerprintCache: ByteArray? = null

    /** Key origin: the head followed by each path index, little-endian. */
    private fun signOrigin(head: ByteArray, path: HdPath): ByteArray {
        // With a 4-byte fingerprint as head and a five-level path, the result is 4 + 5 × 4 = 24
        // bytes.
        var out = head
        for (i in path.indices) out += Bytes.le32(i)
        return out
    }

    fun xpub(path: HdPath, display: Boolean = false): String {
        // When display is true the cache is bypassed so the device shows the key again. The fresh
        // answer still overwrites the cached entry.
        if (!display) xpubCache[path]?.let { return it }
        val body = byteArrayOf(if (display) 1 else 0) + path.ledgerBytes()
        return String(run(INS_GET_XPUB, body), Charsets.US_ASCII).also { xpubCache[path] = it }
    }
    private val xpubCache = HashMap<HdPath, String>()

    // Accepts only m/84'/0'/account'/(0 or 1)/index and returns the account path.
    private fun account(path: HdPath): HdPath {
        // For example, m/84'/0'/2'/1/7 passes and gives m/84'/0'/2'. A four-level path, or a chain
        // index of 2, is rejected.
        val bip84 = path.depth == 5 && path.indices[0] == 0x80000054L &&
            path.indices[1] == 0x80000000L && path.indices[3] in 0..1L
        if (!bip84) {
            throw HardwareWalletException.InvalidData(
                Ledger.V,
                "Bitcoin paths must be m/84'/0'/account'/0 or 1/index, got $path",
            )
        }
        return path.prefix(3)
    }

    /**
     * Only the account xpub comes from the device, and it is cached. The chain and index levels
     * are derived on the host, so each further key of an account costs no device call.
     */
    fun publicKey(path: HdPath): ByteArray =
        ExtendedPubKey.parse(xpub(account(path))).derive(path.indices[3], path.indices[4]).pubKey

    fun getAccount(path: HdPath, display: Boolean): HwAccount {
        val acct = account(path)
        val pub = publicKey(path)
        // The address is computed on the host from the key's HASH160 as a witness version 0
        // program with the bc prefix.
        val address = Bech32.segwitAddress("bc", 0, Hashes.hash160(pub))
        if (display) {
            // Native segwit, at the verifiable address under BIP-84.
            val policy = WalletPolicy.wpkh(masterFingerprint(), acct, xpub(acct))

            val c = ClientCommands()
            policy.register(c)
            // The body holds flag 1, the policy id, 32 zero bytes, the chain index as one byte and
            // the address index as 4 big-endian bytes.
            val device = String(
                run(
                    INS_GET_ADDRESS, byteArrayOf(0x01) + policy.id +
                        ByteArray(32) + byteArrayOf(path.indices[3].toInt().toByte()) + Bytes.be32(path.indices[4]), c,
                ),
                Charsets.US_ASCII,
            )
            // Throwing here means a displayed account is returned only when the device's address
            // equals the one derived on the host.
            if (device != address) throw Ledger.mismatch("device address $device differs from derived $address")
        }
        return HwAccount(HwChain.BITCOIN, path, address, pub)
    }

    fun sign(tx: UnsignedTx.Utxo): SignedTx {
        // An empty input list makes first() throw before any device call.
        val acct = account(tx.inputs.first().path)

        // Every input and the change must belong to the same account.
        for (p in tx.inputs.map { it.path } + tx.outputs.mapNotNull { it.changePath }) {
            if (account(p) != acct) throw HardwareWalletException.InvalidData(
                Ledger.V,
                "every input and the change must belong to one account",
            )
        }
        // Public keys come from the account xpub.
        val plan = BtcPlan.of(tx, ::publicKey)
        plan.ins.forEach { BtcCodec.checkPrevTx(it) }

        val fingerprint = masterFingerprint()
        val policy = WalletPolicy.wpkh(fingerprint, acct, xpub(acct))

        // PSBT v2 global map.
        val global = Merkle.MerkleizedMap(
            mapOf(
                byteArrayOf(2) to Bytes.le32(plan.version),
                byteArrayOf(3) to Bytes.le32(plan.locktime),
                byteArrayOf(4) to Bytes.varint(plan.ins.size.toLong()),
                byteArrayOf(5) to Bytes.varint(plan.outs.size.toLong()),
                byteArrayOf(0xFB.toByte()) to Bytes.le32(2),
            ),
        )

        val inputMaps = plan.ins.map { input ->
            val m = LinkedHashMap<ByteArray, ByteArray>()
            input.prevTx?.let { m[byteArrayOf(0)] = it }
            m[byteArrayOf(1)] = BtcCodec.txOut(input.value, input.script)
            m[byteArrayOf(6) + input.pub] = signOrigin(fingerprint, input.path)
            // The hex txid is reversed into the byte order the transaction itself uses.
            m[byteArrayOf(14)] = Bytes.unhex(input.txid).reversedArray()
            m[byteArrayOf(15)] = Bytes.le32(input.vout.toLong())
            m[byteArrayOf(16)] = Bytes.le32(input.sequence)
            Merkle.MerkleizedMap(m)
        }

        val outputMaps = plan.outs.map { output ->
            val m = LinkedHashMap<ByteArray, ByteArray>()
            output.changePath?.let {
                // Change outputs carry their key origin.
                m[byteArrayOf(2) + publicKey(it)] = signOrigin(fingerprint, it)
            }
            m[byteArrayOf(3)] = Bytes.le64(output.value)
            m[byteArrayOf(4)] = output.script
            Merkle.MerkleizedMap(m)
        }

        val commands = ClientCommands()
        // Every map, both commitment lists and the policy must be registered before the request is
        // sent, because the device fetches them by hash while it signs.
        commands.addMap(global)
        inputMaps.forEach { commands.addMap(it) }
        outputMaps.forEach { commands.addMap(it) }
        val inputCommitments = inputMaps.map { it.commitment }
        val outputCommitments = outputMaps.map { it.commitment }
        commands.addList(inputCommitments)
        commands.addList(outputCommitments)
        policy.register(commands)

        // The request commits to the global map, the input and output counts with
        // Merkle roots over their map commitments, and the policy.
        var request = global.commitment + Bytes.varint(inputMaps.size.toLong()) +
            Merkle.root(inputCommitments.map { Merkle.elementHash(it) }) +
            Bytes.varint(outputMaps.size.toLong()) +
            Merkle.root(outputCommitments.map { Merkle.elementHash(it) }) +
            policy.id + ByteArray(32)

        run(INS_SIGN_PSBT, request, commands)

        // Each yielded message: input index, public key, signature.
        val signatures = commands.yielded.associate { msg ->
            val reader = ByteReader(msg)
            // Each message starts with a varint input index, then a one-byte key length and that
            // many key bytes; the signature is the rest. For example: 00, 21, 33 key bytes,
            // signature.
            val index = reader.varint().toInt()
            val pub = reader.take(reader.u8())
            // The key must be the one of the input it claims to sign.
            if (index !in plan.ins.indices || !pub.contentEquals(plan.ins[index].pub)) {
                throw Ledger.mismatch("signature for an unexpected key")
            }
            // associate keeps only the last signature per index, so a repeated index lowers the
            // count that the check below tests.
            index to reader.rest()
        }
        if (signatures.size != plan.ins.size) {
            throw Ledger.mismatch("device signed ${signatures.size} of ${plan.ins.size} inputs")
        }
        // The count check and the index check together mean every input index has exactly one
        // signature, taken here in input order.
        return BtcCodec.assemble(plan, plan.ins.indices.map { signatures.getValue(it) })
    }

    /**
     * A Bitcoin message signature, checked locally against the message digest and
     * the derived public key.
     */
    fun signMessage(message: ByteArray, path: HdPath): ByteArray {
        val pub = publicKey(path)
        // An empty message yields no chunks, so the root is taken over an empty list.
        val chunks = Bytes.chunks(message, 64).let { if (message.isEmpty()) emptyList() else it }
        val commands = ClientCommands()
        commands.addList(chunks)
        val request = path.ledgerBytes() +
            Bytes.varint(message.size.toLong()) +
            Merkle.root(chunks.map { Merkle.elementHash(it) })

        val signature = run(INS_SIGN_MESSAGE, request, commands)
        // The signature is returned only after BtcMessage.check verifies it against the message
        // digest and the host-derived key.
        return BtcMessage.check(signature, BtcMessage.digest("Bitcoin", message), pub)
    }

    companion object {
        const val CLA = 0xE1
        const val CLA_FRAMEWORK = 0xF8
        const val INS_GET_XPUB = 0x00
        const val INS_SIGN_PSBT = 0x04
        const val INS_GET_ADDRESS = 0x03
        const val INS_SIGN_MESSAGE = 0x10
        const val INS_FINGERPRINT = 0x05
        const val INS_CONTINUE = 0x01

        const val PROTOCOL_VERSION = 1
    }
}
