package network.minutes.hardline.hw

import android.content.Context

import java.math.BigInteger

import network.minutes.hardline.crypto.Ada
import network.minutes.hardline.crypto.Base58
import network.minutes.hardline.crypto.BtcTx
import network.minutes.hardline.crypto.Eip1559
import network.minutes.hardline.crypto.Secp
import network.minutes.hardline.crypto.Sol
import network.minutes.hardline.crypto.Trx
import network.minutes.hardline.crypto.Xlm
import network.minutes.hardline.crypto.Xrp
import network.minutes.hardline.hlp.AcctChains
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.SendItem
import network.minutes.hardline.hw.core.CardanoInput
import network.minutes.hardline.hw.core.CardanoOutput
import network.minutes.hardline.hw.core.HardwareSigner
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.SignedTx
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.core.UtxoCoin
import network.minutes.hardline.hw.core.UtxoInput
import network.minutes.hardline.hw.core.UtxoOutput

import org.bouncycastle.crypto.digests.Blake2bDigest
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Hardware signing for each chain. Every function binds the account's address to the device first,
 * signs through the core, then checks the device's result against the phone's own encoding.
 */
object HwSign {

    // Tezos base58 prefixes for tz1, tz2 and tz3 addresses
    private val TZ_PREFIX = arrayOf(
        byteArrayOf(6, 161.toByte(), 159.toByte()),
        byteArrayOf(6, 161.toByte(), 161.toByte()),
        byteArrayOf(6, 161.toByte(), 164.toByte()),
    )

    /**
     * Why an acct message cannot go to the device; [acctRefusal] returns null when it can.
     */
    enum class AcctRefusal { VENDOR, TREZOR_XLM_NO_TIME, TREZOR_XLM_MEMO_ID, TREZOR_XTZ_REVEAL }

    fun acctRefusal(vendor: String, u: AcctChains.Unsigned): AcctRefusal? {
        // only Ledger and Trezor sign acct messages
        if (vendor != "ledger" && vendor != "trezor") return AcctRefusal.VENDOR
        // The memo is cast again below because the smart cast does not carry through x?.memo.
        val x = u.xlm
        // a Trezor XLM message needs a time bound
        if (vendor == "trezor" && x != null && x.maxTime <= 0) {
            return AcctRefusal.TREZOR_XLM_NO_TIME
        }
        // memo ids beyond a signed long are refused for Trezor
        if (vendor == "trezor" && x?.memo is AcctChains.XlmMemo.Id) {
            val id = (x.memo as AcctChains.XlmMemo.Id).id
            // A null id is let through here.
            if (id != null && id.bitLength() > 63) return AcctRefusal.TREZOR_XLM_MEMO_ID
        }
        val z = u.xtz
        // no XTZ reveal through a Trezor
        if (vendor == "trezor" && z != null && z.reveal != null) {
            return AcctRefusal.TREZOR_XTZ_REVEAL
        }
        return null
    }

    // map an acct message onto the core's wire and take the 64-byte Ed25519 signature back,
    // verified against the phone's message with the phone's key
    fun acct(s: HardwareSigner, d: HwDescriptor, index: Long, u: AcctChains.Unsigned): ByteArray {
        // A message with XLM fields is treated as Stellar even if XTZ fields are also set.
        val chain = if (u.xlm != null) HwChain.XLM else HwChain.XTZ
        if (acctRefusal(d.vendor, u) != null) throw HwFailure(HwFailure.Kind.NOT_SUPPORTED, "acct ${chain.key}")
        val addr = bind(s, d, chain, index)
        // the key the message was built for must be the key of this account
        if (addr.pubkeyHex.isEmpty() ||
            !Hlp.hex(addr.pubkeyHex).contentEquals(u.pub)) {
            throw HwFailure(HwFailure.Kind.DIFFERENT_DEVICE, chain.key)
        }
        val xlm = u.xlm
        val raw = when {
            xlm != null -> coreStellar(xlm)
            else -> coreTezos(u.xtz!!)
        }
        val signed = core(chain, d) { s.sign(chain.core, raw, path(addr)) }
        // the signature is the last 64 bytes of the device's result and must be over the phone's message
        return proving("acct ${chain.key}") {
            // At least one byte must precede the 64-byte signature.
            require(signed.raw.size > 64) { "short device result" }
            val sig64 = signed.raw.copyOfRange(signed.raw.size - 64, signed.raw.size)
            require(ed25519Verify(u.pub, u.message, sig64)) {
                "signature is not over the phone's transaction"
            }
            sig64
        }
    }

    fun coreStellar(f: AcctChains.XlmFields): UnsignedTx.Stellar = UnsignedTx.Stellar(
        sourceAccount = xlmAddr(f.src),
        feeStroops = f.fee,
        sequence = exactLong(f.seqNum),
        operations = listOf(
            when (f.kind) {
                // kind 2 creates the destination account
                2 ->
                    UnsignedTx.StellarOp.CreateAccount(xlmAddr(f.dest), f.amount)
                else -> UnsignedTx.StellarOp.Payment(xlmAddr(f.dest), f.amount)
            },
        ),
        memo = when (val m = f.memo) {
            is AcctChains.XlmMemo.None -> UnsignedTx.StellarMemo.None
            is AcctChains.XlmMemo.Text -> UnsignedTx.StellarMemo.Text(m.text)
            // the core's Id is a signed long: an id beyond it is rejected by exactLong, not truncated
            is AcctChains.XlmMemo.Id -> UnsignedTx.StellarMemo.Id(exactLong(m.id))
        },
        timeboundsMin = 0,
        timeboundsMax = f.maxTime,
    )

    fun coreTezos(f: AcctChains.XtzFields): UnsignedTx.Tezos {
        val counter = exactLong(f.counter)
        // This indexes before the size check, so an empty array throws here instead of in require.
        val tag = f.dest21[0]
        require(
            f.dest21.size == 21 &&
                tag in 0..2,
        ) { "tz1, tz2 or tz3 payee only" }
        // The prefix bytes go in front of the 32-byte branch before check-encoding.
        val branch = Base58.checkEncode(byteArrayOf(1, 52) + f.branch)
        // The source is always the tz1 address of the phone's key: prefix plus the 20-byte BLAKE2b
        // hash of pub.
        val source = Base58.checkEncode(TZ_PREFIX[0] + blake160(f.pub))
        // the first payee byte selects the tz prefix, the other 20 are the key hash
        val dest = Base58.checkEncode(TZ_PREFIX[tag.toInt()] + f.dest21.copyOfRange(1, 21))
        return UnsignedTx.Tezos(
            branch = branch,
            source = source,
            destination = dest,
            amountMutez = f.amount,
            feeMutez = f.fee,
            counter = if (f.reveal != null) counter + 1 else counter,
            gasLimit = f.gas,
            storageLimit = f.storage,
            reveal = f.reveal?.let {
                // The reveal keeps the un-incremented counter.
                UnsignedTx.TezosReveal(it.first, counter, it.second, it.third)
            },
        )
    }

    /**
     * Bitcoin family. The device's signatures are assembled onto [u] and the result must match the device's bytes.
     */
    fun utxo(s: HardwareSigner, d: HwDescriptor, index: Long, chain: HwChain,
             u: BtcTx.Unsigned, payeeAddress: String): BtcTx.SignedTx {
        val addr = bind(s, d, chain, index)
        // every input needs its previous transaction for the device
        require(u.inputs.all { it.prevTxHex != null }) {
            // The lambda throws an HwFailure itself, so INVALID_DATA is raised instead of an
            // IllegalArgumentException. This runs outside core and is not rewrapped.
            throw HwFailure(HwFailure.Kind.INVALID_DATA, "prev tx missing")
        }
        val p = path(addr)
        val coin = when (chain) {
            // Any chain other than BTC, LTC or BCH is sent as Dogecoin.
            HwChain.BTC -> UtxoCoin.BITCOIN; HwChain.LTC -> UtxoCoin.LITECOIN
            HwChain.BCH -> UtxoCoin.BITCOINCASH; else -> UtxoCoin.DOGECOIN
        }
        val raw = UnsignedTx.Utxo(
            coin = coin,
            inputs = u.inputs.map {
                UtxoInput(it.txid, it.vout, it.valueSats, p, u.sequence,
                    Hlp.hex(it.prevTxHex!!))
            },
            // payee outputs by address, the change output by our own path
            outputs = u.outputs.mapIndexed { i, (value, _) ->
                if (i == u.changeIndex) UtxoOutput.change(p, value)
                else UtxoOutput.pay(payeeAddress, value)
            },
            version = u.version, lockTime = u.locktime,
        )
        val signed = core(chain, d) { s.sign(chain.core, raw, p) }
        return proving("utxo") {
            val tx = BtcTx.assemble(u, signed.ecdsa.map { it.r to it.s })
            sameBytes("utxo", Hlp.hex(tx.rawHex), signed)
            tx
        }
    }

    /**
     * Cardano / ADA. Outputs to [ownAddr] go to the device as change on the spend and stake paths,
     * all others as payments to [payee].
     */
    fun cardano(s: HardwareSigner, d: HwDescriptor, index: Long,
                inputs: List<Ada.Utxo>, outputs: List<Ada.Out>, fee: Long, ttl: Long,
                payee: String, ownAddr: String,
                amounts: List<Long>? = null): ByteArray {
        val spend = path(bind(s, d, HwChain.ADA, index))
        val stake = HdPath(HwPaths.adaStake(spend.indices))
        val ownAddress = Ada.decodeAddress(ownAddr)
        val body = Ada.txBody(inputs, outputs, fee, ttl)
        val raw = UnsignedTx.Cardano(
            inputs = inputs.mapIndexed { i, u ->
                CardanoInput(Hlp.toHex(u.txHash).removePrefix("0x"), u.index.toInt(), spend,
                    amounts?.getOrNull(i))
            },
            outputs = outputs.map {
                // Outputs are matched to our address byte for byte against the decoded form.
                if (it.address.contentEquals(ownAddress)) CardanoOutput.change(spend, stake, it.coin)
                else CardanoOutput.pay(payee, it.coin)
            },
            feeLovelace = fee, ttl = ttl,
        )
        val signed = core(HwChain.ADA, d) { s.sign(HwChain.ADA.core, raw, spend) }
        return proving("ada") {
            val w = signed.raw
            // the device's result must be our body followed by one vkey witness,
            // which is then assembled onto our body
            val body2 = byteArrayOf(0x84.toByte()) + body
            // 0x84 heads a CBOR array of four items, our body being the first. The 106 extra bytes
            // are the witness set checked below (104 bytes) plus two trailing bytes that are not
            // inspected.
            require(w.size == body2.size + 106 &&
                w.copyOfRange(0, body2.size).contentEquals(body2)) { "body differs" }
            val wit = w.copyOfRange(body2.size, w.size)
            // The witness set must be a one-entry map holding a 32-byte key (bytes 6..37) and a
            // 64-byte signature (bytes 40..103), each behind a 0x58 length header.
            require(wit[0] == 0xA1.toByte() && wit[4] == 0x58.toByte() && wit[5] == 32.toByte() &&
                wit[38] == 0x58.toByte() && wit[39] == 64.toByte()) { "witness layout" }
            // The 28 bytes after the address header byte go with the key and signature.
            val tx = Ada.assembleWithWitness(body, wit.copyOfRange(6, 38),
                wit.copyOfRange(40, 104), ownAddress.copyOfRange(1, 29))
            sameBytes("ada", tx, signed)
            tx
        }
    }

    /**
     * Tron native TRX transfer.
     */
    fun tron(s: HardwareSigner, d: HwDescriptor, index: Long, to: String, amount: Long,
             refBlockBytes: ByteArray, refBlockHash: ByteArray,
             timestamp: Long, expiration: Long): Trx.Signed {
        val addr = bind(s, d, HwChain.TRX, index)
        // The owner comes from the device-bound address, not from the caller.
        val owner = Trx.decodeAddress(addr.address)
        // our bytes; the device's 65-byte signature is assembled onto them
        val unsigned = Trx.unsignedTransfer(owner, to, amount, refBlockBytes,
            refBlockHash, timestamp, expiration)
        val tron = UnsignedTx.Tron(
            refBlockBytes = refBlockBytes, refBlockHash = refBlockHash,
            timestampMs = timestamp, expirationMs = expiration,
            contract = UnsignedTx.TronContract.Transfer(addr.address, to, amount),
        )
        val signed = core(HwChain.TRX, d) { s.sign(HwChain.TRX.core, tron, path(addr)) }
        return proving("trx") {
            val tx = Trx.assembleTransfer(unsigned,
                signed.ecdsa.first().let { e -> u32(e.r) + u32(e.s) +
                    byteArrayOf((e.recId and 1).toByte()) }, owner)
            // the device's bytes must match ours; its last byte may carry the recovery id plus 27
            require(signed.raw.size == tx.transaction.size &&
                signed.raw.copyOfRange(0, signed.raw.size - 1)
                    .contentEquals(tx.transaction.copyOfRange(0, tx.transaction.size - 1)) &&
                (signed.raw.last().toInt() and 0xFF) in
                setOf(tx.transaction.last().toInt() and 0xFF,
                    (tx.transaction.last().toInt() and 0xFF) + 27
                )) {
                throw HwFailure(HwFailure.Kind.BAD_SIGNATURE,
                    "trx: device bytes differ from the phone's")
            }
            tx
        }
    }

    /**
     * XRP payment. The device may add the tfFullyCanonicalSig flag (0x80000000) to the phone's flags;
     * then the payment is rebuilt with those flags, and the signing key in the device's bytes is checked
     * against the bound account where the phone has no key of its own.
     */
    fun xrp(s: HardwareSigner, d: HwDescriptor, index: Long, u0: Xrp.UnsignedPayment): String {
        val chain = HwChain.XRP
        val addr = bind(s, d, chain, index)
        val f = u0.fieldsForDevice
        val phoneFlags = f["flags"]!!
        val raw = UnsignedTx.Xrp(
            amountDrops = f["amount"]!!, destination = u0.destination,
            destinationTag = f["destinationTag"], feeDrops = f["fee"]!!,
            sequence = f["sequence"]!!, lastLedgerSequence = f["lastLedgerSequence"],
            flags = phoneFlags,
        )
        val signed = core(chain, d) { s.sign(chain.core, raw, path(addr)) }
        return proving("xrp") {
            // take the device's flags only when they are the phone's plus the canonical bit
            val written = flagsIn(signed.raw)
            val flags = if (written != null &&
                written == phoneFlags or 0x8000_0000L
            ) written else phoneFlags
            val ownPub = u0.pub33.size == 33 && addr.pubkeyHex.isNotEmpty()
            // Reuse the phone's payment only when it carries its own key and the flags are
            // unchanged. Otherwise rebuild it so the flags and key match the device's bytes.
            val payment = if (ownPub && flags == f["flags"])
                u0
            else {
                // the signing key must belong to the bound account
                val pub = if (ownPub) u0.pub33
                else signingPubKeyIn(signed.raw) ?: throw IllegalArgumentException("no SigningPubKey")
                require(Xrp.addressFromPubKey(pub) == addr.address) { "signing key is not this wallet's" }
                Xrp.unsignedPayment(pub, u0.destination,
                    f["amount"]!!, f["fee"]!!, f["sequence"]!!,
                    f["lastLedgerSequence"]!!, f["destinationTag"], flags)
            }
            // The DER signature is taken from the device's bytes against the payment actually
            // assembled.
            val tx = Xrp.assemblePayment(payment, Xrp.derFromSigned(payment, signed.raw))
            sameBytes("xrp", Hlp.hex(tx), signed)
            tx
        }
    }

    /**
     * EVM type-2 transaction. The recovery id is the one that recovers the account's address
     * from the phone's digest.
     */
    fun evm(s: HardwareSigner, d: HwDescriptor, index: Long,
            item: SendItem, ctx: Context, h: SendItem.HwEvm): SendItem.Built {
        val chain = HwChain.EVM
        val addr = bind(s, d, chain, index)
        val fields = UnsignedTx.Evm(
            chainId = item.chainId,
            nonce = BigInteger.valueOf(h.nonce),
            gasLimit = BigInteger.valueOf(h.gas),
            to = h.toAddr,
            value = h.valueWei,
            data = h.data,
            fee = UnsignedTx.EvmFee.Eip1559(h.maxFeeWei, h.maxPrioWei),
        )
        val signed = core(chain, d) { s.sign(chain.core, fields, path(addr)) }
        return proving("evm") {
            val sig = signed.ecdsa.first()
            val fromAddr = Hlp.hex(addr.address)
            // Try the reported parity first, then the other one. If neither recovers the bound
            // address, first() throws, and proving turns that into BAD_SIGNATURE.
            val y = listOf(sig.recId and 1, (sig.recId and 1) xor 1).first { v ->
                Secp.recover(h.unsigned.digest, sig.r, sig.s, v)?.contentEquals(fromAddr) == true
            }
            sameBytes("evm", Eip1559.assemble(h.unsigned, y, sig.r, sig.s, fromAddr).raw, signed)
            item.finishHardware(ctx, h, y, sig.r, sig.s)
        }
    }

    /**
     * Solana: the phone builds the message from the account's public key; the device must return
     * <1><sig64><message> over that same message.
     */
    fun solana(s: HardwareSigner, d: HwDescriptor, index: Long,
               message: (ByteArray) -> ByteArray, finish: (ByteArray, ByteArray) -> Sol.Signed): Sol.Signed {
        val chain = HwChain.SOL
        val addr = bind(s, d, chain, index)
        val pub = Hlp.hex(addr.pubkeyHex)
        val message = message(pub)
        val signed = core(chain, d) { s.sign(chain.core, UnsignedTx.Solana(message), path(addr)) }
        return proving("sol") {
            // 65 is one signature-count byte (which must be 1) plus the 64-byte signature.
            require(signed.raw.size == 65 + message.size && signed.raw[0].toInt() == 1) { "unexpected wire form" }
            require(signed.raw.copyOfRange(65, signed.raw.size).contentEquals(message)) {
                "device signed another message"
            }
            val result = finish(pub, signed.raw.copyOfRange(1, 65))
            sameBytes("sol", result.raw, signed)
            result
        }
    }

    /**
     * Checks the descriptor's address for [chain] against the device's own account at that path.
     */
    private fun bind(s: HardwareSigner, d: HwDescriptor, chain: HwChain, index: Long): HwDescriptor.Addr =
        core(chain, d) {
            val addr = d.addr(chain, index)
                ?: throw HwFailure(HwFailure.Kind.NOT_SUPPORTED, "no ${chain.key} address")
            if (chain !in d.signable || chain.core !in s.supportedChains()) {
                throw HwFailure(HwFailure.Kind.NOT_SUPPORTED, chain.key)
            }
            // EVM addresses compare without case
            if (!s.getAccounts(chain.core, listOf(path(addr))).first().address
                    .equals(addr.address, ignoreCase = chain == HwChain.EVM)) {
                throw HwFailure(HwFailure.Kind.DIFFERENT_DEVICE, chain.key)
            }
            addr
        }

    /**
     * Runs a device call, turning any failure into an HwFailure for this chain and vendor.
     */
    private inline fun <T> core(chain: HwChain, d: HwDescriptor, block: () -> T): T =
        try { block() } catch (e: Exception) { throw HwFailure.from(e, chain, d.vendor) }

    // failures while checking the device's result become BAD_SIGNATURE
    private inline fun <T> proving(label: String, block: () -> T): T = try {
        block()
    } catch (e: HwFailure) {
        // Rethrown as is, so kinds raised inside the block (such as DIFFERENT_DEVICE or
        // INVALID_DATA) are not turned into BAD_SIGNATURE.
        throw e
    } catch (e: Exception) {
        throw HwFailure(HwFailure.Kind.BAD_SIGNATURE, label, cause = e)
    }

    private fun sameBytes(label: String, ours: ByteArray, signed: SignedTx) {
        if (!ours.contentEquals(signed.raw)) {
            throw HwFailure(HwFailure.Kind.BAD_SIGNATURE, "$label: device bytes differ from the phone's")
        }
    }

    private fun path(addr: HwDescriptor.Addr) = HdPath.parse(addr.path)
    private fun exactLong(integer: BigInteger): Long {
        // 63 bits is the widest value a signed long holds. 2^63 has bitLength 64 and is refused
        // rather than wrapping negative.
        require(integer.bitLength() <= 63) { "value out of range" }
        return integer.toLong()
    }
    // Ed25519 via Bouncy Castle's Ed25519Signer; false on any error
    private fun ed25519Verify(pub: ByteArray, message: ByteArray, sig: ByteArray): Boolean = try {
        Ed25519Signer().run {
            init(false, Ed25519PublicKeyParameters(pub, 0))
            update(message, 0, message.size)
            verifySignature(sig)
        }
    } catch (e: Exception) { false }
    private fun xlmAddr(bs: ByteArray): String = Xlm.addressFromPubKey(bs)
    private fun blake160(pub: ByteArray): ByteArray =
        Blake2bDigest(160).let {
            it.update(pub, 0, pub.size)
            ByteArray(20).also { o -> it.doFinal(o, 0) }
        }
    // finds the 33-byte compressed key of the SigningPubKey field (0x73, length 0x21)
    private fun signingPubKeyIn(bs: ByteArray): ByteArray? {
        var i = 0
        // A match takes 35 bytes from i: tag, length and a 33-byte key. The first match wins.
        while (i < bs.size - 35) {
            // A leading 2 or 3 marks a compressed secp256k1 key.
            if (bs[i] == 0x73.toByte() && bs[i + 1] == 33.toByte() && (bs[i + 2].toInt() == 2 || bs[i + 2].toInt() == 3)) {
                return bs.copyOfRange(i + 2, i + 35)
            }
            i++
        }
        return null
    }
    // the flag field is a uint32 on the wire, read big-endian into a Long
    private fun flagsIn(bs: ByteArray): Long? {
        // Reads only when byte 0 is 0x12 and byte 3 is 0x22, with bytes 4..7 holding the flags.
        // Anything shorter than 8 bytes yields null.
        if (bs.size <= 7 || bs[0] != 0x12.toByte() || bs[3] != 0x22.toByte()) return null
        var v = 0L
        for (i in 4..7) v = (v shl 8) or (bs[i].toLong() and 0xFF)
        return v
    }
    // 32 big-endian bytes: left-padded with zeros, or trimmed to the last 32
    private fun u32(integer: BigInteger): ByteArray {
        val b = integer.toByteArray().let { if (it.size > 32) it.copyOfRange(it.size - 32, it.size) else it }
        // toByteArray() adds a 0x00 sign byte when the top bit is set, so a 256-bit value comes
        // back as 33 bytes and is trimmed to 32. A 31-byte value gets one leading zero.
        return ByteArray(32 - b.size) + b
    }
}
