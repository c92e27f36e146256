/*
 * Drives a BitBox02 over a request/response session to derive p2wpkh addresses and public keys,
 * sign native-segwit transactions and sign BIP-137 messages. Paths are checked by checkPath before
 * any device request, and public keys come from an account xpub cached in xpubCache and
 * cross-checked against the device's own address. Transaction signing validates inputs and outputs
 * locally, then runs a loop in which each device response names the next item it wants: an input,
 * an output, part of a previous transaction, or completion. Signatures from both flows pass an
 * anti-klepto nonce check, low-S checks and verification or key recovery against the locally
 * derived key.
 */
package network.minutes.hardline.hw.bitbox02.chains

import java.math.BigInteger
import network.minutes.hardline.hw.bitbox02.BitBoxSession
import network.minutes.hardline.hw.bitbox02.proto.BitBoxMsg
import network.minutes.hardline.hw.bitbox02.proto.PbMessage
import network.minutes.hardline.hw.bitbox02.proto.PbWriter
import network.minutes.hardline.hw.bitbox02.util.Crypto
import network.minutes.hardline.hw.bitbox02.util.ExtendedPublicKey
import network.minutes.hardline.hw.bitbox02.util.Hex
import network.minutes.hardline.hw.core.EcdsaSig
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.HwPrompt
import network.minutes.hardline.hw.core.HwUi
import network.minutes.hardline.hw.core.HwVendor
import network.minutes.hardline.hw.core.MessageFormat
import network.minutes.hardline.hw.core.SignedMessage
import network.minutes.hardline.hw.core.SignedTx
import network.minutes.hardline.hw.core.UnsignedTx

/**
 * BitBox02 Bitcoin over a [BitBoxSession]: p2wpkh addresses and keys,
 * transaction signing and BIP-137 message signing.
 */
internal class BitBoxBitcoin(
    private val s: BitBoxSession,
    private val ui: HwUi,
) {
    private val vendor = HwVendor.BITBOX
    /**
     * Bit set on an index to mark hardened derivation; checkPath compares against index or this
     * value, so 84' is 84 or 0x80000000.
     */
    private val hardened = 0x8000_0000L
    /**
     * Account xpubs keyed by coin name plus the first three path indices, so every address in one
     * account reuses a single device request for as long as this object lives.
     */
    private val xpubCache = HashMap<String, ExtendedPublicKey>()

    /**
     * Looks up the parsed previous transaction for input idx by its lowercased txid, as stored in
     * seenPrev by sign; an idx past the inputs raises a protocol error.
     */
    private fun prevOf(tx: UnsignedTx.Utxo, seen: Map<String, ParsedTx>, idx: Int): ParsedTx {
        val input = tx.inputs.getOrNull(idx) ?: throw protocol("prev tx for input $idx")
        return seen[input.txid.lowercase()]!!
    }

    /**
     * Wraps a sub-request in the BTC envelope and returns the response's field 3, the next signing
     * request, so nested replies feed back into sign's loop like top-level ones.
     */
    private fun btcNested(wrap: PbWriter, coin: BtcCoinParams): PbMessage =
        s.request(PbWriter().message(BitBoxMsg.Req.BTC, wrap), BitBoxMsg.Resp.BTC, coin.coin.chain).message(3)
            ?: throw protocol("expected sign-next")

    /**
     * Script config for the account: field 2 carries a simple type of 1, and field 3 the account
     * path, such as [84', 0', 0'].
     */
    private fun scriptConfig(account: LongArray): PbWriter =
        PbWriter().message(2, PbWriter().uint(1, 1))
            .packedUints(3, account)

    /** Refuse anything the firmware would refuse anyway, with a nicer message. */
    private fun checkPath(coin: BtcCoinParams, path: HdPath) {
        val p = path.indices
        // Accepts exactly five indices: purpose 84', the coin's hardened BIP-44 number, an account
        // from 0' to 99', chain 0 or 1, and address index 0 to 9999. For bitcoin, m/84'/0'/3'/1/42
        // passes, while m/84'/0'/100'/0/0 or a hardened chain index fails.
        val ok = p.size == 5 && p[0] == (84L or hardened) &&
            p[1] == (coin.bip44Coin or hardened) &&
            p[2] in (hardened..(hardened + 99)) &&
            p[3] in 0L..1L && p[4] in 0L..9_999L
        if (!ok) {
            throw HardwareWalletException.InvalidData(
                vendor,
                "BitBox02 signs ${coin.coinName} only at m/84'/${coin.bip44Coin}'/<0-99>'/<0-1>/<0-9999>, not $path",
            )
        }
    }

    /**
     * The public key at [path], derived from the account xpub (cached per
     * account) and checked against the device's p2wpkh address.
     *
     * @param knownP2wpkhAddress the address already derived from this path at
     * the call site. When given, the device is not asked for it again.
     */
    fun publicKey(c: BtcCoinParams, path: HdPath, knownP2wpkhAddress: String? = null): ByteArray {
        checkPath(c, path)
        // copyOf(3) keeps purpose, coin and account, which together name the account xpub.
        val account = path.indices.copyOf(3)
        val key = "${c.coinName}/${account.joinToString(",")}"
        // The device is asked for the account xpub only on a cache miss; a failed request or parse
        // throws out of getOrPut and stores nothing.
        val xpub = xpubCache.getOrPut(key) {
            val response = s.request(
                PbWriter().message(
                    BitBoxMsg.Req.BTC_PUB,
                    PbWriter()
                        .uint(1, c.bitboxCoin)
                        .packedUints(2, account)
                        .uint(3, 1)
                        .bool(5, false),
                ),
                BitBoxMsg.Resp.PUB,
                c.coin.chain,
            )
            // A missing string becomes empty so the parse below rejects it through the same error
            // path.
            val serialized = response.string(1) ?: ""
            try {
                ExtendedPublicKey.parse(serialized)
            } catch (e: IllegalArgumentException) {
                throw HardwareWalletException.DeviceError(vendor, "unreadable xpub: ${e.message}")
            }
        }
        // Both remaining indices are non-hardened per checkPath, so the host can derive chain,
        // then address index, from the xpub without the device.
        val key33 = xpub.derive(path.indices[3], path.indices[4]).publicKey
        // Without a known address, one extra device request, not displayed, fetches it.
        val p2wpkh = knownP2wpkhAddress ?: address(c, path, false)
        val derivedP2wpkh = BtcScript.p2wpkhAddress(c, key33)
        // Comparing addresses ties the host-side derivation to the device: a wrong xpub or
        // derivation surfaces here as a mismatch, not later as a key that doesn't match the funds.
        if (derivedP2wpkh != p2wpkh) {
            throw HardwareWalletException.SignatureMismatch(
                vendor,
                "derived key does not match the device's address at $path",
            )
        }
        return key33
    }

    /**
     * Asks the device for the p2wpkh address at the full path and returns the response's string
     * field 1; with display true the user is prompted first and the device shows the address.
     */
    fun address(c: BtcCoinParams, path: HdPath, display: Boolean): String {
        checkPath(c, path)
        if (display) ui.onConfirmOnDevice(HwPrompt.ADDRESS)
        return s.request(
            PbWriter().message(
                BitBoxMsg.Req.BTC_PUB,
                PbWriter()
                    .uint(1, c.bitboxCoin)
                    .packedUints(2, path.indices)
                    .message(4, PbWriter().uint(1, 1))
                    .bool(5, display),
            ),
            BitBoxMsg.Resp.PUB,
            c.coin.chain,
        ).string(1) ?: throw HardwareWalletException.DeviceError(vendor, "empty address")
    }

    // ── Transaction signing ─────────────────────────────────────────────

    fun sign(tx: UnsignedTx.Utxo): SignedTx {
        // Coins without BtcCoinParams are refused before any device traffic.
        val coin = BtcCoinParams.of(tx.coin)
            ?: throw HardwareWalletException.UnsupportedChain(vendor, tx.coin.chain)

        val version = tx.version
        if (version !in 1L..2L) throw HardwareWalletException.InvalidData(vendor, "transaction version must be 1 or 2")
        // In Bitcoin, lock times of 500,000,000 and above are timestamps; only block heights pass
        // here.
        if (tx.lockTime !in 0L..499_999_999L) throw HardwareWalletException.InvalidData(vendor, "lock time must be a block height")

        // The first input fixes the account; every input and change output must share it because
        // the init request carries a single script config. An empty inputs list throws
        // NoSuchElementException here.
        val account = tx.inputs.first().path.indices.copyOf(3)

        val preTxs = ArrayList<ByteArray>()
        val seenPrev = HashMap<String, ParsedTx>()
        for (inp in tx.inputs) {
            checkPath(coin, inp.path)
            // When the prefixes differ, check evaluates its message lambda, which throws the
            // InvalidData itself.
            check(inp.path.indices.copyOf(3) contentEquals account) {
                throw HardwareWalletException.InvalidData(vendor, "all inputs must belong to one account")
            }
            // Only sequences from 0xFFFFFFFD to 0xFFFFFFFF pass.
            if (inp.sequence !in 0xFFFF_FFFDL..0xFFFF_FFFFL) {
                throw HardwareWalletException.InvalidData(
                    vendor,
                    "input sequence ${inp.sequence} not accepted by BitBox02",
                )
            }
            val prevTxHex = inp.prevTx
                ?: throw HardwareWalletException.InvalidData(
                    vendor,
                    "previous transaction missing for ${inp.txid}:${inp.vout} " +
                        "(BitBox02 checks it for every input)",
                )
            val prev = try {
                ParsedTx.parse(prevTxHex)
            } catch (e: IllegalArgumentException) {
                throw HardwareWalletException.InvalidData(vendor, "previous transaction unreadable: ${e.message}")
            }
            // The parsed previous transaction must hash to the claimed txid, so the amount and
            // script read from it below belong to that outpoint.
            if (prev.txid != inp.txid.lowercase()) {
                throw HardwareWalletException.InvalidData(vendor, "previous transaction does not hash to ${inp.txid}")
            }
            val spentOutput = prev.outputs.getOrNull(inp.vout)
                ?: throw HardwareWalletException.InvalidData(vendor, "previous transaction has no output ${inp.vout}")
            if (spentOutput.amount != inp.amountSats) {
                throw HardwareWalletException.InvalidData(
                    vendor,
                    "input ${inp.txid}:${inp.vout} amount is ${spentOutput.amount}, not ${inp.amountSats}",
                )
            }
            // Catch a UTXO pointed at the wrong key *before* the device
            // produces a signature for it. Same p2wpkh-only scope as
            // `publicKey` above.
            val inputPubKey = publicKey(coin, inp.path)
            // The spent output must be exactly the p2wpkh script of the key at the input's path.
            // preTxs thus holds one key per input, in input order, and later indexing by input
            // number relies on that.
            if (BtcScript.p2wpkh(Crypto.hash160(inputPubKey)) contentEquals spentOutput.script) {
                preTxs.add(inputPubKey)
            } else {
                throw HardwareWalletException.InvalidData(
                    vendor,
                    "input ${inp.txid}:${inp.vout} is not owned by ${inp.path}",
                )
            }
            // Stored under the parsed, lowercase txid, matching the lowercased lookup in prevOf.
            seenPrev[prev.txid] = prev
        }

        // Resolve every output script up front; change goes back to the
        // spending account.
        val outScripts = tx.outputs.map { out ->
            out.address?.let { address ->
                try {
                    BtcScript.forAddress(coin, address)
                } catch (e: IllegalArgumentException) {
                    throw HardwareWalletException.InvalidData(vendor, "recipient: ${e.message}")
                }
            } ?: run {
                // An output with no address is change and must carry a change path; its script is
                // built from the locally derived, address-checked key.
                val p = out.changePath!!
                checkPath(coin, p)
                check(p.indices.copyOf(3) contentEquals account) {
                    throw HardwareWalletException.InvalidData(vendor, "change must go to the spending account")
                }
                BtcScript.p2wpkh(Crypto.hash160(publicKey(coin, p)))
            }
        }

        // Output type and payload as the device expects them; null for change.
        val resolvedOpReturns = tx.outputs.mapIndexed { i, out ->
            out.address?.let {
                try {
                    // bitboxOutput yields the device's output type (first) and payload (second)
                    // for the script; a script it cannot express is reported with the output
                    // index.
                    BtcScript.bitboxOutput(outScripts[i])
                } catch (e: IllegalArgumentException) {
                    throw HardwareWalletException.InvalidData(vendor, "output $i: ${e.message}")
                }
            }
        }

        // The prompt comes only after all local checks, so no request reaches the device for a
        // transaction already found invalid.
        ui.onConfirmOnDevice(HwPrompt.TRANSACTION)

        // Filled by input index during the signing pass; each entry is a 64-byte r followed by s.
        val witnesses = arrayOfNulls<ByteArray>(tx.inputs.size)
        // The init request announces version, counts and lock time; the device's reply is the
        // first request handled by the loop.
        var response = s.request(
            PbWriter().message(
                BitBoxMsg.Req.BTC_SIGN_INIT,
                PbWriter()
                    .uint(1, coin.bitboxCoin)
                    .message(2, scriptConfig(account))
                    .uint(4, tx.version)
                    .uint(5, tx.inputs.size.toLong())
                    .uint(6, tx.outputs.size.toLong())
                    .uint(7, tx.lockTime)
                    .uint(8, 0),
            ),
            BitBoxMsg.Resp.BTC_SIGN_NEXT,
            coin.coin.chain,
        )

        // Inputs are streamed once before signing starts; once the last one
        // has gone through, every input request asks for a signature.
        var signingPass = false
        // The device drives the exchange: each response names what it needs next.
        while (true) {
            // Field 1 is the request type and field 2 the index it refers to; a missing field
            // reads as 0.
            val type = (response.uint(1) ?: 0L).toInt()
            val index = (response.uint(2) ?: 0L).toInt()
            when (type) {
                0 -> {
                    val input = tx.inputs.getOrNull(index) ?: throw protocol("input $index")
                    // A host nonce is made only in the signing pass, so the first pass streams
                    // inputs without anti-klepto data.
                    val hostNonce = if (signingPass) AntiKlepto.hostNonce() else null
                    // The txid is sent byte-reversed, the internal order of Bitcoin hashes, whose
                    // hex form is shown reversed.
                    val writer = PbWriter()
                        .bytes(1, Hex.dec(input.txid).reversedArray())
                        .uint(2, input.vout.toLong())
                        .uint(3, input.amountSats)
                        .uint(4, input.sequence)
                        .packedUints(6, input.path.indices)
                        .uint(7, 0)
                    if (hostNonce != null) {
                        writer.message(8, PbWriter().bytes(1, AntiKlepto.hostCommit(hostNonce)))
                    }
                    response = s.request(
                        PbWriter().message(BitBoxMsg.Req.BTC_SIGN_INPUT, writer),
                        BitBoxMsg.Resp.BTC_SIGN_NEXT,
                        coin.coin.chain,
                    )
                    if (hostNonce != null) {
                        // After a host commitment, the device must answer with type 6 and its
                        // signer commitment in field 6 before it receives the nonce.
                        if ((response.uint(1) ?: 0L).toInt() != 6) {
                            throw protocol("expected host nonce request")
                        }
                        val commitment = response.message(6)?.bytes(1)
                            ?: throw protocol("no signer commitment")
                        // Revealing the nonce returns the signature in field 4, with field 3 set
                        // to true.
                        response = btcNested(PbWriter().message(7, PbWriter().bytes(1, hostNonce)), coin)
                        val signature = response.bytes(4)
                        if (response.bool(3) != true || signature == null || signature.size != 64) {
                            throw protocol("no signature for input $index")
                        }
                        // Only the first 32 bytes, r, are checked against the nonce and the
                        // device's earlier commitment.
                        if (!AntiKlepto.verify(hostNonce, commitment, BigInteger(1, signature.copyOf(32)))) {
                            throw mismatch("input $index: device did not use the host nonce (anti-klepto)")
                        }
                        witnesses[index] = signature
                    }
                    // Reaching the last input ends the streaming pass, so later input requests
                    // carry a host nonce; with 3 inputs, the request for index 2 flips it.
                    if (index == tx.inputs.size - 1) signingPass = true
                }
                1 -> {
                    val out = tx.outputs.getOrNull(index)
                        ?: throw protocol("output $index")
                    val writer = PbWriter()
                    val resolved = resolvedOpReturns[index]
                    // Null marks change: field 1 true plus the change path, so the device derives
                    // the script itself.
                    if (resolved == null) {
                        writer.bool(1, true)
                            .uint(3, out.amountSats)
                            .packedUints(5, out.changePath!!.indices)
                            .uint(6, 0)
                    } else {
                        writer.bool(1, false)
                            .uint(2, resolved.first.toLong())
                            .uint(3, out.amountSats)
                            .bytes(4, resolved.second)
                    }
                    response = s.request(
                        PbWriter().message(BitBoxMsg.Req.BTC_SIGN_OUTPUT, writer),
                        BitBoxMsg.Resp.BTC_SIGN_NEXT,
                        coin.coin.chain,
                    )
                }
                2 -> {
                    // Type 2 means the device is done; the transaction is rebuilt locally with
                    // empty scriptSigs.
                    val inputs = tx.inputs.map { inp ->
                        ParsedTx.In(Hex.dec(inp.txid), inp.vout.toLong(), byteArrayOf(), inp.sequence)
                    }
                    val outputs = tx.outputs.mapIndexed { i, out ->
                        ParsedTx.Out(out.amountSats, outScripts[i])
                    }
                    val sigs = ArrayList<EcdsaSig>()
                    val witnessStacks = ArrayList<List<ByteArray>>()
                    tx.inputs.forEachIndexed { i, inp ->
                        val sig = witnesses[i] ?: throw mismatch("input $i was not signed")
                        val r = BigInteger(1, sig.copyOf(32))
                        // Inside this lambda s is the S value, shadowing the session.
                        val s = BigInteger(1, sig.copyOfRange(32, 64))
                        // r must lie in 1..N-1 and s must be low-S before the signature is
                        // verified.
                        if (!Crypto.isLowS(s) || r.signum() <= 0 || r >= Crypto.N) {
                            throw mismatch("input $i: malformed or high-S signature")
                        }
                        // BIP-143 sighash for input i, using its public key and amount.
                        val hash = BtcScript.bip143(
                            tx.version,
                            inputs,
                            outputs,
                            tx.lockTime,
                            i,
                            preTxs[i],
                            inp.amountSats,
                        )
                        if (!Crypto.ecdsaVerify(hash, r, s, preTxs[i])) {
                            throw mismatch("input $i signature does not verify for ${inp.path}")
                        }
                        // The recovery id is the one that recovers preTxs[i] from this signature;
                        // a negative value means none did.
                        val recId = Crypto.recIdFor(hash, r, s, preTxs[i])
                        if (recId < 0) throw mismatch("input $i: no recovery id")
                        sigs.add(EcdsaSig(r, s, recId))
                        // The p2wpkh witness: DER signature with sighash byte 1 appended, then the
                        // compressed key.
                        witnessStacks.add(listOf(Crypto.derEncode(r, s) + byteArrayOf(1), preTxs[i]))
                    }
                    val preimageRaw = ParsedTx.serializeWitness(
                        tx.version,
                        inputs,
                        outputs,
                        witnessStacks,
                        tx.lockTime,
                    )
                    val preimageStripped = ParsedTx.serializeLegacy(
                        tx.version,
                        inputs,
                        outputs,
                        tx.lockTime,
                    )
                    // The txid hashes the stripped serialization, so witnesses don't change it;
                    // the double SHA-256 is reversed for display.
                    val txid = Hex.enc(Crypto.dsha256(preimageStripped).reversedArray())
                    // Parse it back rather than trusting its own construction.
                    if (ParsedTx.parse(preimageRaw).txid != txid) throw mismatch("serialization round trip")
                    // The last value is virtual size: weight is stripped size times 3 plus full
                    // size, and adding 3 before dividing by 4 rounds up. Stripped 110 and full 191
                    // give (330 + 191 + 3) / 4 = 131.
                    return SignedTx(
                        coin.coin.chain,
                        preimageRaw,
                        txid,
                        sigs,
                        (preimageStripped.size * 3 + preimageRaw.size + 3) / 4,
                    )
                }
                3 -> {
                    // Types 3 to 5 ask about the previous transaction of input index; type 3 wants
                    // its header.
                    val previousTx = prevOf(tx, seenPrev, index)
                    response = btcNested(
                        PbWriter().message(
                            3,
                            PbWriter()
                                .uint(1, previousTx.version)
                                .uint(2, previousTx.inputs.size.toLong())
                                .uint(3, previousTx.outputs.size.toLong())
                                .uint(4, previousTx.lockTime),
                        ),
                        coin,
                    )
                }
                4 -> {
                    // Field 5 selects which input of the previous transaction is wanted, while
                    // index still names the input being spent.
                    val previousInputIndex = (response.uint(5) ?: 0L).toInt()
                    val previousInput = prevOf(tx, seenPrev, index).inputs.getOrNull(previousInputIndex)
                        ?: throw protocol("prev input")
                    response = btcNested(
                        PbWriter().message(
                            4,
                            PbWriter()
                                .bytes(1, previousInput.prevHash.reversedArray())
                                .uint(2, previousInput.prevIndex)
                                .bytes(3, previousInput.scriptSig)
                                .uint(4, previousInput.sequence),
                        ),
                        coin,
                    )
                }
                5 -> {
                    val previousOutputIndex = (response.uint(5) ?: 0L).toInt()
                    // Any output of the previous transaction can be requested, not only the one
                    // being spent.
                    val previousOutput = prevOf(tx, seenPrev, index).outputs.getOrNull(previousOutputIndex)
                        ?: throw protocol("prev output")
                    response = btcNested(
                        PbWriter().message(
                            5,
                            PbWriter()
                                .uint(1, previousOutput.amount)
                                .bytes(2, previousOutput.script),
                        ),
                        coin,
                    )
                }
                else -> throw protocol("request type $type")
            }
        }
    }

    /**
     * Both helpers only build exceptions; callers throw them.
     */
    private fun mismatch(what: String) = HardwareWalletException.SignatureMismatch(vendor, what)
    private fun protocol(what: String): HardwareWalletException.DeviceError =
        HardwareWalletException.DeviceError(vendor, "unexpected signing request: $what")
    // ── Message signing (BIP-137) ────────────────────────────────────────

    /**
     * Signs [message] with the key at [path] and returns it in BIP-137 form,
     * checked against the account key.
     */
    fun signMessage(path: HdPath, message: ByteArray): SignedMessage {
        // Message signing is fixed to bitcoin, so the path must be m/84'/0'/...
        val coin = BtcCoinParams.BITCOIN
        checkPath(coin, path)
        if (message.size > 1024) {
            throw HardwareWalletException.InvalidData(vendor, "message longer than 1024 bytes")
        }
        // Deriving the key first also checks it against the device's address, and it is the key
        // the recovered signature must match.
        val key = publicKey(coin, path)

        val nonce = AntiKlepto.hostNonce()
        ui.onConfirmOnDevice(HwPrompt.OTHER)
        // The first request sends the message, the path as script config, and a commitment to the
        // host nonce, never the nonce itself.
        val first = PbWriter()
            .message(
                BitBoxMsg.Req.BTC,
                PbWriter().message(
                    6,
                    PbWriter()
                        .uint(1, coin.bitboxCoin)
                        .message(2, scriptConfig(path.indices))
                        .bytes(3, message)
                        .message(4, PbWriter().bytes(1, AntiKlepto.hostCommit(nonce))),
                ),
            )

        val commitment = s.request(first, BitBoxMsg.Resp.BTC, HwChain.BITCOIN)
            .message(5)?.bytes(1)
            ?: throw protocol("no signer commitment")

        // Only after the device has committed does the host reveal its nonce.
        val second = PbWriter()
            .message(BitBoxMsg.Req.BTC, PbWriter().message(7, PbWriter().bytes(1, nonce)))

        val signed = s.request(second, BitBoxMsg.Resp.BTC, HwChain.BITCOIN)
            .message(4)
            ?.bytes(1) ?: throw protocol("no message signature")
        // 65 bytes: r, s, then the recovery id in the last byte.
        if (signed.size != 65) throw mismatch("message signature length ${signed.size}")
        val r = BigInteger(1, signed.copyOf(32))
        // From here s is the S value, shadowing the session; no session call follows.
        val s = BigInteger(1, signed.copyOfRange(32, 64))
        var t = signed[64].toInt()
        // Without this check a device that ignored the host nonce would pass
        // every check below it.
        if (!AntiKlepto.verify(nonce, commitment, r)) {
            throw mismatch("message: device did not use the host nonce (anti-klepto)")
        }
        if (!Crypto.isLowS(s)) throw mismatch("message: high-S signature")
        // The Bitcoin message prefix; 0x18 is the length, 24, of the text after it.
        val prefix = "\u0018Bitcoin Signed Message:\n".toByteArray(Charsets.US_ASCII)
        val digest = Crypto.dsha256(
            prefix + ParsedTx.varint(message.size.toLong()) + message,
        )
        // The recovery id must be 0 to 3 and must recover exactly the derived key.
        if (t !in 0..3 || Crypto.recover(digest, r, s, t)?.contentEquals(key) != true) {
            throw mismatch("message signature does not recover the account key")
        }
        // BIP-137 headers 31 to 34 mark a compressed-key P2PKH signature, so t = 2 gives 33.
        val base = 31
        val header = (base + t).toByte()
        val sig65 = byteArrayOf(header) + Crypto.be32(r) + Crypto.be32(s)
        // copyOf makes a separate array, so later changes by the caller to message do not alter
        // the result.
        return SignedMessage(
            HwChain.BITCOIN,
            MessageFormat.BIP137,
            message.copyOf(),
            sig65,
            key,
        )
    }
}
