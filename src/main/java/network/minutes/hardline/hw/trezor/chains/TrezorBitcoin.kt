/*
 * Runs Bitcoin-family address, public-key and transaction-signing requests against a Trezor
 * through one TrezorSession. Signing happens in three stages: checks on the supplied data, a
 * request loop that answers the device, and a check of the result. Before any signing message is
 * sent, sign() vets payee addresses, parses every previous transaction into a map keyed by
 * lowercase txid, and fetches the expected change scripts with address(). The request loop uses
 * that map to answer the device and appends the streamed bytes to one buffer. verify() re-parses
 * the buffer and uses the same two maps to accept the result or reject it.
 */
package network.minutes.hardline.hw.trezor.chains

import java.io.ByteArrayOutputStream

import network.minutes.hardline.hw.core.EcdsaSig
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.SignedTx
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.trezor.TrezorSession
import network.minutes.hardline.hw.trezor.proto.MsgType
import network.minutes.hardline.hw.trezor.proto.PbMessage
import network.minutes.hardline.hw.trezor.proto.PbWriter
import network.minutes.hardline.hw.trezor.util.Crypto
import network.minutes.hardline.hw.trezor.util.Hex

/**
 * Bitcoin-family operations on a Trezor.
 *
 * Signing follows the firmware's streaming loop: `SignTx` goes in, and the device
 * answers with `TxRequest` messages. Each request carries a `request_type` plus a
 * `details` block naming which input or output, and optionally which previous
 * transaction, it wants next, until the device reports that it is finished.
 *
 * Requests are answered from the [UnsignedTx] we were given and from its parsed
 * previous transactions.
 */
class TrezorBitcoin(s: TrezorSession) {

    private val session = s

    /**
     * Every exception raised by this class is tagged with this vendor.
     */
    private val vendor = s.vendor

    /**
     * Only builds the exception; each caller throws it itself.
     */
    private fun protocol(detail: String) =
        HardwareWalletException.DeviceError(vendor, "unexpected signing request: $detail")

    /**
     * Used only by verify(), so a SignatureMismatch always means the device's finished transaction
     * failed a check.
     */
    private fun mismatch(detail: String) =
        HardwareWalletException.SignatureMismatch(vendor, detail)

    /** The `InputScriptType` the device must use for [params]'s spend type. */
    private fun inputScript(params: BtcCoinParams): Int = when {
        // Only the segwit flag decides the script type. Any segwit coin gets the native witness
        // type, and every other coin gets the plain address type.
        !params.segwit -> 0 // SPENDADDRESS
        else -> 3 // SPENDWITNESS
    }

    /** The `OutputScriptType` that recreates [params]'s change shape. */
    private fun changeScript(params: BtcCoinParams): Int = when {
        // This keys on the same flag as inputScript(). The change address fetched through
        // address() and the change output announced during signing therefore share one script
        // shape.
        !params.segwit -> 0 // PAYTOADDRESS
        else -> 4 // PAYTOWITNESS
    }

    /**
     * Get [path]'s address from the device, optionally showing it there.
     */
    fun address(c: BtcCoinParams, path: HdPath, show: Boolean): String {
        // The script type from inputScript() goes in field 5, so the address returned follows the
        // coin's segwit flag.
        val msg = PbWriter()
            .path(1, path.indices)
            .string(2, c.trezorName)
            .bool(3, show)
            .uint(5, inputScript(c))

        // GetAddress -> Address
        val resp = session.call(MsgType.GetAddress, msg.toByteArray(), intArrayOf(MsgType.Address), c.coin.chain)
        // If field 1 of the reply is absent, a DeviceError is thrown rather than an empty string
        // returned.
        return (resp.second as PbMessage).string(1)
            ?: throw HardwareWalletException.DeviceError(vendor, "empty address")
    }

    /** The device's public key for [path]. */
    fun publicKey(c: BtcCoinParams, path: HdPath): ByteArray {
        val msg = PbWriter()
            .path(1, path.indices)
            .string(4, c.trezorName)
            .uint(5, inputScript(c))
        // GetPublicKey -> PublicKey
        val resp = session.call(MsgType.GetPublicKey, msg.toByteArray(), intArrayOf(MsgType.PublicKey), c.coin.chain)
        // The key bytes sit inside the nested field-1 message. A missing node and a missing field
        // 6 lead to the same error.
        val node = (resp.second as PbMessage).message(1)
        return node?.bytes(6)
            ?: throw HardwareWalletException.DeviceError(vendor, "no public key")
    }

    // --- signing ------------------------------------------------------------

    /**
     * Sign every input of [tx].
     *
     * Before anything is sent to the device we check that each previous
     * transaction hashes to its txid and pays the amount we attribute to it.
     */
    fun sign(tx: UnsignedTx.Utxo): SignedTx {
        val params = BtcCoinParams.of(tx.coin)

        // Validate every payee before we commit to the device.
        for (output in tx.outputs) {
            output.address?.let {
                try {
                    BtcScript.deviceAddress(params, it)
                    BtcScript.forAddress(params, it)
                } catch (e: IllegalArgumentException) {
                    throw HardwareWalletException.InvalidData(vendor, e.message ?: "payee address")
                }
            }
        }

        // Previous transactions, parsed and indexed by txid, for answering the device.
        val previous = HashMap<String, ParsedTx>()
        // Every input must supply its raw previous transaction. A single missing one aborts
        // signing before SignTx is sent.
        for (input in tx.inputs) {
            val raw = input.prevTx
                ?: throw HardwareWalletException.InvalidData(
                    vendor,
                    "previous transaction missing for ${input.txid}:${input.vout} " +
                        "(Trezor checks it for every input)",
                )

            val parsed = try {
                ParsedTx.parse(raw)
            } catch (e: IllegalArgumentException) {
                throw HardwareWalletException.InvalidData(vendor, "previous transaction unreadable: ${e.message}")
            }

            // The comparison lowercases the caller's txid, so "AB12…" matches a parsed txid of
            // "ab12…".
            if (parsed.txid != input.txid.lowercase()) {
                throw HardwareWalletException.InvalidData(
                    vendor,
                    "previous transaction does not hash to ${input.txid}",
                )
            }

            // An out-of-range vout becomes InvalidData here instead of an index exception later in
            // verify().
            val prevOut = parsed.outputs.getOrNull(input.vout)
                ?: throw HardwareWalletException.InvalidData(
                    vendor,
                    "previous transaction has no output ${input.vout}",
                )

            // The amount we claim to be spending has to be what that output pays.
            if (prevOut.amount != input.amountSats) {
                throw HardwareWalletException.InvalidData(
                    vendor,
                    "input ${input.txid}:${input.vout} amount is ${prevOut.amount}, not ${input.amountSats}",
                )
            }

            // Several inputs that spend outputs of one previous transaction share one entry, and
            // each overwrite stores an identical parse. Device requests look up this key through
            // Hex.enc of the hash they carry, and verify() looks it up by the lowercased input
            // txid.
            previous[parsed.txid] = parsed
        }

        // Expected scripts of the change outputs, keyed by path, from the device's addresses.
        val change = tx.outputs
            .mapNotNull { out ->
                out.changePath?.let { path ->
                    path to BtcScript.forAddress(params, address(params, path, show = false))
                }
            }
            .toMap()

        // Chunks are appended in arrival order, so the buffer ends up holding the whole signed
        // transaction.
        val serialized = ByteArrayOutputStream()

        // SignTx -> TxRequest
        var response = session.call(
            MsgType.SignTx,
            PbWriter()
                .uint(1, tx.outputs.size)
                .uint(2, tx.inputs.size)
                .string(3, params.trezorName)
                .uint(4, tx.version)
                .uint(5, tx.lockTime)
                .toByteArray(),
            intArrayOf(MsgType.TxRequest),
            params.coin.chain,
        ).second as PbMessage

        // Each pass first collects any serialized chunk and only then checks for completion. This
        // way a chunk carried by the final response is not lost.
        while (true) {
            // Collect the serialized parts the device streams back.
            response.message(3)
                ?.bytes(3)
                ?.let(serialized::write)

            // A missing request type counts as finished.
            val requestType = response.uint(1)?.toInt() ?: 3

            if (requestType == 3) break

            // With no details block, index falls back to 0 and hash to null. Such a request is
            // answered from the transaction being signed.
            val details = response.message(2)
            val index = details?.uint(1)?.toInt() ?: 0
            // A non-null hash means the device wants part of a previous transaction. Hex-encoding
            // it gives the form used as the key in the previous map.
            val hash = details?.bytes(2)?.let { Hex.enc(it) }

            val ack = when (requestType) {
                // TXINPUT
                0 ->
                    if (hash == null) {
                        // An index past the caller's inputs is treated as a protocol error. The
                        // txid is sent as Hex.dec of the caller's string, and verify() later
                        // compares the serialized prevHash against that same string.
                        val data = tx.inputs.getOrNull(index)
                            ?: throw protocol("input $index")

                        PbWriter().message(
                            1,
                            PbWriter().message(
                                2,
                                PbWriter()
                                    .path(1, data.path.indices)
                                    .bytes(2, Hex.dec(data.txid))
                                    .uint(3, data.vout.toLong())
                                    .uint(5, data.sequence)
                                    .uint(6, inputScript(params))
                                    .uint(8, data.amountSats),
                            ),
                        )
                    } else {
                        // Inputs of a previous transaction are replayed exactly as parsed,
                        // scriptSig included, because the device hashes them itself.
                        val prev = prev(previous, hash)
                        val data = prev.inputs.getOrNull(index)
                            ?: throw protocol("prev input $index")

                        PbWriter().message(
                            1,
                            PbWriter().message(
                                2,
                                PbWriter()
                                    .bytes(2, data.prevHash)
                                    .uint(3, data.prevIndex)
                                    .bytes(4, data.scriptSig)
                                    .uint(5, data.sequence),
                            ),
                        )
                    }

                // TXOUTPUT
                1 ->
                    if (hash == null) {
                        // For the current transaction an output is described either by its payee
                        // address or by its change path.
                        val data = tx.outputs.getOrNull(index)
                            ?: throw protocol("output $index")

                        val out = PbWriter()
                        // Payee outputs are sent with script type 0 and the device-form address.
                        // Outputs without an address are sent as change, using a path and
                        // changeScript().
                        data.address?.let {
                            out.string(1, BtcScript.deviceAddress(params, it))
                                .uint(3, data.amountSats)
                                .uint(4, 0)
                        } ?: run {
                            // This assumes every output has an address or a changePath. An output
                            // with neither throws NullPointerException here.
                            val path = data.changePath!!
                            out.path(2, path.indices)
                                .uint(3, data.amountSats)
                                .uint(4, changeScript(params))
                        }

                        PbWriter().message(
                            1,
                            PbWriter().message(5, out),
                        )
                    } else {
                        // Previous outputs are answered with their raw amount and script taken
                        // from the parsed transaction.
                        val prev = prev(previous, hash)
                        val data = prev.outputs.getOrNull(index)
                            ?: throw protocol("prev output $index")

                        PbWriter().message(
                            1,
                            PbWriter().message(
                                3,
                                PbWriter()
                                    .uint(1, data.amount)
                                    .bytes(2, data.script),
                            ),
                        )
                    }

                // TXMETA
                2 -> {
                    // Metadata is only answered for previous transactions.
                    if (hash == null) throw protocol("meta without hash")
                    // Version, lock time and the input and output counts come from the parsed
                    // previous transaction. The current transaction's counts were already sent in
                    // SignTx.
                    val prev = prev(previous, hash)

                    PbWriter().message(
                        1,
                        PbWriter()
                            .uint(1, prev.version)
                            .uint(4, prev.lockTime)
                            .uint(6, prev.inputs.size.toLong())
                            .uint(7, prev.outputs.size.toLong()),
                    )
                }

                else -> throw protocol("request type $requestType (not used by ${params.trezorName})")
            }

            // TxAck -> TxRequest
            response = session.call(MsgType.TxAck, ack.toByteArray(), intArrayOf(MsgType.TxRequest), params.coin.chain)
                .second as PbMessage
        }

        val body = serialized.toByteArray()
        // Both maps built before signing are passed on, so the result is judged against data fixed
        // before the device took part.
        return verify(params, tx, body, previous, change)
    }

    /**
     * A hash the device names that is not among the supplied previous transactions ends signing
     * with a DeviceError.
     */
    private fun prev(previous: Map<String, ParsedTx>, txid: String): ParsedTx =
        previous[txid] ?: throw protocol("device asked for unknown previous transaction $txid")

    /**
     * Accept the device's result only if we recognise it.
     *
     * We re-parse it and check it against what we were asked to sign, then verify
     * the signatures against the digests for each input.
     */
    private fun verify(
        params: BtcCoinParams,
        tx: UnsignedTx.Utxo,
        raw: ByteArray,
        previous: Map<String, ParsedTx>,
        change: Map<HdPath, ByteArray>,
    ): SignedTx {
        val done = try {
            ParsedTx.parse(raw)
        } catch (e: IllegalArgumentException) {
            throw mismatch("unreadable result: ${e.message}")
        }

        // Counts are checked first, so the indexed accesses to done.inputs and done.outputs below
        // stay in range.
        if (done.inputs.size != tx.inputs.size || done.outputs.size != tx.outputs.size) {
            throw mismatch("input/output count changed")
        }
        if (done.version != tx.version || done.lockTime != tx.lockTime) {
            throw mismatch("version or lock time changed")
        }

        // For each output, the script must match byte for byte and the amount must match exactly.
        // Payee scripts are rebuilt from the address, and change scripts come from the addresses
        // the device reported before signing.
        for ((i, output) in tx.outputs.withIndex()) {
            // The change lookup cannot miss, because the change map was built from every output
            // that has a changePath.
            val expected = output.address?.let { BtcScript.forAddress(params, it) }
                ?: change[output.changePath!!]!!
            if (!done.outputs[i].script.contentEquals(expected) || done.outputs[i].amount != output.amountSats) {
                throw mismatch("output $i differs")
            }
        }

        val signatures = ArrayList<EcdsaSig>()
        for ((i, input) in tx.inputs.withIndex()) {
            val din = done.inputs[i]
            // Each input must point at the same outpoint with the same sequence as requested,
            // which rules out reordering or substitution by the device.
            if (Hex.enc(din.prevHash) != input.txid.lowercase() ||
                din.prevIndex != input.vout.toLong() ||
                din.sequence != input.sequence
            ) {
                throw mismatch("input $i differs")
            }

            // This lookup cannot fail, because sign() stored every input's previous transaction
            // under this key and checked that the vout exists.
            val prevOut = previous[input.txid.lowercase()]!!.outputs[input.vout]

            // Pull the signature and pubkey out of the scriptSig (or the witness).
            val sig: ByteArray
            val pub: ByteArray
            // A segwit input must carry exactly two witness items and an empty scriptSig. A legacy
            // input must carry exactly two pushes. In both cases item 0 is the signature and item
            // 1 the public key.
            if (params.segwit) {
                val wit = done.witnesses.getOrNull(i)
                    ?: throw mismatch("input $i has no witness")
                if (wit.size != 2 || din.scriptSig.isNotEmpty()) {
                    throw mismatch("input $i witness shape")
                }
                sig = wit[0]
                pub = wit[1]
            } else {
                // Any parse failure, of whatever type, becomes a mismatch.
                val items = try {
                    BtcScript.scriptSigPushes(din.scriptSig)
                } catch (e: Exception) {
                    throw mismatch("input $i scriptSig")
                }
                if (items.size != 2) throw mismatch("input $i scriptSig shape")
                sig = items[0]
                pub = items[1]
            }

            // The signing key must own the output being spent.
            val hash = Crypto.hash160(pub)
            // Only P2WPKH or P2PKH prevouts can pass this check. For example, a P2SH prevout never
            // equals either rebuilt script and is rejected.
            val expectedScript = if (params.segwit) BtcScript.p2wpkh(hash) else BtcScript.p2pkh(hash)
            if (!expectedScript.contentEquals(prevOut.script)) {
                throw mismatch("input $i is not owned by the signing key")
            }

            // The signature must carry the sighash type we expect.
            if (sig.last().toInt() and 0xff != params.sighash) {
                // The last signature byte is masked to 0..255 before the comparison, so a byte of
                // 0x81 compares as 129 rather than -127.
                throw mismatch("input $i sighash type")
            }

            // Dropping the trailing sighash byte leaves the DER-encoded signature.
            val der = sig.copyOf(sig.size - 1)
            val (r, s) = Crypto.parseDer(der)

            // The segwit flag is checked first, so a coin with both flags set uses bip143 without
            // an explicit sighash. Legacy digests use the spent output's script as the script
            // code.
            val digest = when {
                params.segwit -> BtcScript.bip143(done, i, pub, input.amountSats)
                params.forkId -> BtcScript.bip143(done, i, pub, input.amountSats, params.sighash)
                else -> BtcScript.legacy(done, i, prevOut.script)
            }

            // Verification runs against the pubkey that the ownership check already tied to the
            // spent output.
            if (!Crypto.ecdsaVerify(digest, r, s, pub)) {
                throw mismatch("input $i signature does not verify")
            }

            // Only low-S signatures are accepted.
            if (s > Crypto.N.shiftRight(1)) throw mismatch("input $i high-S signature")

            // A recovery id is derived for every verified signature and stored with r and s.
            signatures.add(EcdsaSig(r, s, Crypto.recIdFor(digest, r, s, pub)))
        }

        val stripped = ParsedTx.serializeLegacy(done.version, done.inputs, done.outputs, done.lockTime)
        // Weight is three times the stripped size plus the full size, and adding 3 before dividing
        // by 4 rounds up. With stripped 200 and raw 301: (600 + 301 + 3) / 4 = 226. For a legacy
        // result where both sizes are n, this gives n.
        val vsize = (stripped.size * 3 + raw.size + 3) / 4

        // The raw bytes the device streamed are returned unchanged, together with the txid of the
        // re-parsed result.
        return SignedTx(params.coin.chain, raw, done.txid, signatures, vsize)
    }
}
