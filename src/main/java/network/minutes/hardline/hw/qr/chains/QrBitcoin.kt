package network.minutes.hardline.hw.qr.chains

import network.minutes.hardline.hw.core.AirGapPurpose
import network.minutes.hardline.hw.core.EcdsaSig
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.SignedTx
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.core.UtxoCoin
import network.minutes.hardline.hw.qr.QrDevice
import network.minutes.hardline.hw.qr.QrSigner
import network.minutes.hardline.hw.qr.UrReceiver
import network.minutes.hardline.hw.qr.btc.BtcCoin
import network.minutes.hardline.hw.qr.btc.BtcScript
import network.minutes.hardline.hw.qr.btc.BtcTransaction
import network.minutes.hardline.hw.qr.btc.ByteArrayKey
import network.minutes.hardline.hw.qr.btc.Psbt
import network.minutes.hardline.hw.qr.btc.TxIn
import network.minutes.hardline.hw.qr.btc.TxOut
import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.registry.CryptoPsbt
import network.minutes.hardline.hw.qr.registry.CryptoPsbtExtend
import network.minutes.hardline.hw.qr.ur.Ur
import network.minutes.hardline.hw.qr.util.Crypto
import network.minutes.hardline.hw.qr.util.Hex

/**
 * Bitcoin and its relatives over `crypto-psbt` / `crypto-psbt-extend`.
 *
 * The signer returns a PSBT whose inputs each carry a partial signature (or a
 * finalized witness) for the one key in that input, keyed by the public key we
 * sent it.
 */
internal object QrBitcoin {

    fun sign(s: QrSigner, tx: UnsignedTx.Utxo): SignedTx {
        val coin = BtcCoin.of(tx.coin)
        val chain = tx.coin.chain
        // Coins other than Bitcoin are accepted only on KEYSTONE_3_PRO.
        if (tx.coin != UtxoCoin.BITCOIN &&
            s.device != QrDevice.KEYSTONE_3_PRO) {
            throw HardwareWalletException.UnsupportedChain(
                s.vendor, chain, "only Bitcoin over crypto-psbt on ${s.modelName}",
            )
        }

        // Each input's key sits at the same index as its input and is passed to finish, which
        // relies on that order.
        val inPubs: List<ByteArray> = tx.inputs.map { i ->
            s.account(chain, i.path).publicKey
                ?: throw HardwareWalletException.InvalidData(s.vendor, "no public key for ${i.path}")
        }

        val outs = tx.outputs.map { o ->
            val script = when {
                o.address != null ->
                    try { BtcScript.forAddress(coin, o.address!!) }
                    catch (e: Exception) {
                        throw HardwareWalletException.InvalidData(
                            s.vendor, "payee address: ${e.message}",
                        )
                    }
                // A change output pays our own key at its change path.
                else -> coin.ownScript(
                    s.account(chain, o.changePath!!).publicKey!!,
                )
            }
            TxOut(o.amountSats, script)
        }
        // PSBT v0 requires the unsigned transaction to carry empty scriptSigs and no witnesses.
        val unsigned = BtcTransaction(
            version = tx.version,
            inputs = tx.inputs.map { TxIn(Hex.dec(it.txid), it.vout.toLong(), ByteArray(0), it.sequence) },
            outputs = outs,
            lockTime = tx.lockTime,
        )

        // PSBT v0 (BIP-174), the form crypto-psbt carries.
        val inMaps = tx.inputs.mapIndexed { i, inp ->
            val m = LinkedHashMap<Psbt.Key, ByteArray>()
            // Each input is taken to pay this account's own script for the key at its path.
            val spk = coin.ownScript(inPubs[i])

            // When the previous transaction is known, check it against the input
            // and hand it to the signer.
            val prevTx = inp.prevTx
            if (prevTx != null) {
                val prev = try { BtcTransaction.parse(prevTx) }
                catch (e: Exception) {
                    throw HardwareWalletException.InvalidData(
                        s.vendor, "previous transaction unreadable: ${e.message}",
                    )
                }
                // The same transaction without witnesses, which is what its txid covers.
                val stripped = BtcTransaction(prev.version, prev.inputs, prev.outputs, prev.lockTime)
                val prevHash = stripped.txid
                // The txid is compared as hex, so the input's txid is lowercased to match the
                // computed one.
                if (prevHash != inp.txid.lowercase()) {
                    throw HardwareWalletException.InvalidData(
                        s.vendor, "previous transaction does not match input ${inp.txid}",
                    )
                }
                // The spent output must carry the input's value and pay this account's key.
                val out = prev.outputs.getOrNull(inp.vout) ?: throw HardwareWalletException.InvalidData(
                    s.vendor, "previous transaction has no output ${inp.vout}",
                )
                // For segwit the amount is part of the BIP-143 digest, so a previous output of a
                // different value would have the signer sign for a value other than the one spent.
                if (out.amount != inp.amountSats || !out.script.contentEquals(spk)) {
                    throw HardwareWalletException.InvalidData(
                        s.vendor, "input ${inp.txid}:${inp.vout} is not this account's coin of that value",
                    )
                }
                // PSBT_IN_NON_WITNESS_UTXO
                m[Psbt.Key(0)] = stripped.serializeLegacy()
            } else if (!coin.segwit) {
                // Without segwit the signer needs the whole previous transaction.
                throw HardwareWalletException.InvalidData(
                    s.vendor, "Dogecoin inputs need their previous transaction",
                )
            }

            // The witness UTXO uses the input's stated amount even when no previous transaction
            // was supplied.
            if (coin.segwit) {
                // PSBT_IN_WITNESS_UTXO: the spent output's value and our own script.
                m[Psbt.Key(1)] =
                    Psbt.witnessUtxo(inp.amountSats, spk)
            }

            // PSBT_IN_BIP32_DERIVATION: tells the signer which of its keys signs this input.
            m[Psbt.Key(6, inPubs[i])] =
                Psbt.derivationValue(s.masterFingerprint, inp.path)
            m
        }
        // There is one map per output, empty for payees, so the map count always equals the output
        // count.
        val outMaps = tx.outputs.map { o ->
            if (o.changePath == null) emptyMap() else {
                val pub = s.account(chain, o.changePath!!).publicKey!!
                mapOf(
                    // PSBT_OUT_BIP32_DERIVATION
                    Psbt.Key(2, pub)
                        to Psbt.derivationValue(s.masterFingerprint, o.changePath!!),
                )
            }
        }
        val psbt = Psbt(unsigned, inMaps, outMaps)

        val cryptoPsbt = when (tx.coin) {
            UtxoCoin.BITCOIN -> Ur(
                "crypto-psbt", CryptoPsbt.toCbor(psbt.serialize()).encode(),
            )
            // crypto-psbt-extend also carries the coin type: 2 for Litecoin, 3 otherwise.
            else -> {
                val coinType = if (tx.coin == UtxoCoin.LITECOIN) 2L else 3L
                Ur("crypto-psbt-extend", CryptoPsbtExtend(psbt.serialize(), coinType).toCbor().encode())
            }
        }

        // Serialized once, so every scanned answer is compared against the same bytes.
        val unsignedBytes = unsigned.serializeLegacy()
        val signedPsbt = s.roundTrip(
            AirGapPurpose.SIGN_TRANSACTION, chain, s.animation(cryptoPsbt),
            UrReceiver(
                setOf("crypto-psbt", "crypto-psbt-extend", "psbt", "bytes"),
                { answer: Ur ->
                    // crypto-psbt-extend wraps the PSBT together with the coin type;
                    // every other accepted type decodes to the PSBT bytes directly.
                    when (answer.type) {
                        "crypto-psbt-extend" ->
                            CryptoPsbtExtend.fromCbor(Cbor.decode(answer.cbor)).psbt
                        else -> Cbor.decode(answer.cbor).asBytes()
                    }.let { psbt -> Psbt.parse(psbt) }.let { r ->
                        // The returned PSBT must be for the transaction we sent.
                        if (!r.unsignedTx.serializeLegacy().contentEquals(unsignedBytes))
                            UrReceiver.Outcome.Wrong(
                                "That code is for a different transaction. " +
                                "Scan the one your ${s.modelName} shows for this send.",
                            )
                        else UrReceiver.Outcome.Ok(r)
                    }
                },
            ),
        )

        return finish(s, coin, tx, unsigned, inPubs, signedPsbt)
    }

    /**
     * Take a signed PSBT apart down to the transaction to broadcast.
     *
     * Every signature is checked against the transaction we built; anything
     * missing, malformed or not verifying is reported through [QrSigner.mismatch].
     */
    internal fun finish(
        s: QrSigner, coin: BtcCoin, tx: UnsignedTx.Utxo,
        unsigned: BtcTransaction, inPubs: List<ByteArray>, signed: Psbt,
    ): SignedTx {
        val sigs = ArrayList<EcdsaSig>()
        val witnesses = ArrayList<List<ByteArray>>()
        val scriptSigs = ArrayList<ByteArray>()

        // sigs, witnesses and scriptSigs each get exactly one entry per input, in input order.
        for ((i, inp) in tx.inputs.withIndex()) {
            // Looks for a partial signature under the exact public key sent for this input, then
            // for one inside a finalized input.
            val raw = signed.partialSigs(i)[ByteArrayKey(inPubs[i])]
                ?: signed.fromFinal(i, inPubs[i])
                ?: throw s.mismatch("input $i was not signed by its account key")

            // SIGHASH_ALL only.
            if (raw.last().toInt() and 0xFF != 0x01) {
                throw s.mismatch("input $i: sighash type is not ALL")
            }
            // Drops the trailing sighash byte before DER parsing.
            val sig = try { Crypto.parseDer(raw.copyOf(raw.size - 1)) }
            catch (e: Exception) {
                throw s.mismatch("input $i: unreadable signature")
            }
            val (r, sYield) = sig

            // Verify against the transaction we handed over.
            val digest = if (coin.segwit) {
                BtcScript.bip143(unsigned, i, inPubs[i], inp.amountSats)
            } else {
                BtcScript.legacy(unsigned, i, coin.ownScript(inPubs[i]))
            }
            // Verification uses s exactly as the signer returned it.
            if (!Crypto.ecdsaVerify(digest, r, sYield, inPubs[i])) {
                throw s.mismatch("input $i: signature does not verify for this transaction")
            }

            // Both s and n - s verify the same digest, so the low-S form is taken only after
            // verifying. The recovery id is computed afterwards because negating s changes which
            // id recovers the key.
            val s0 = if (Crypto.isLowS(sYield)) sYield else Crypto.n - sYield
            val rec = Crypto.recIdFor(digest, r, s0, inPubs[i])
            // A negative id means no recovery id yields this input's key.
            if (rec < 0) throw s.mismatch("input $i: no recovery id")
            sigs.add(EcdsaSig(r, s0, rec))

            // Re-encodes with the normalized s and appends SIGHASH_ALL (0x01).
            val der = Crypto.der(r, s0) + byteArrayOf(1)
            if (coin.segwit) {
                witnesses.add(listOf(der, inPubs[i]))
                // The signature and key go into the witness, and a segwit input's scriptSig stays
                // empty.
                scriptSigs.add(ByteArray(0))
            } else {
                scriptSigs.add(BtcScript.push(der) + BtcScript.push(inPubs[i]))
                // The empty per-input witnesses keep the indices aligned, and the whole list is
                // dropped for non-segwit coins.
                witnesses.add(emptyList())
            }
        }

        // The unsigned transaction with the assembled scriptSigs and witnesses.
        val tx = BtcTransaction(
            unsigned.version,
            unsigned.inputs.mapIndexed { i, inp ->
                TxIn(inp.prevHash, inp.prevIndex, scriptSigs[i], inp.sequence)
            },
            unsigned.outputs,
            unsigned.lockTime,
            witnesses = if (coin.segwit) witnesses else emptyList(),
        )

        return SignedTx(
            chain = coin.coin.chain,
            raw = tx.serialize(),
            txId = tx.txid,
            ecdsa = sigs,
            vbytes = tx.vbytes,
        )
    }

    // A signer that finalized the input returns the signature inside the final
    // witness or scriptSig instead of under partial_sig; pick it out when the
    // input holds exactly the signature and our key.
    private fun Psbt.fromFinal(i: Int, pubkey: ByteArray): ByteArray? {
        val w = finalWitness(i)
        // The witness must hold exactly [signature+sighash, our key], so w[0] still ends in the
        // sighash byte.
        if (w != null && w.size == 2 && w[1].contentEquals(pubkey)) return w[0]

        val s = finalScriptSig(i) ?: return null
        val pushes = pushes(s) ?: return null
        // The scriptSig must hold the same two pushes, in the same order, as the witness.
        return if (pushes.size == 2 && pushes[1].contentEquals(pubkey)) pushes[0] else null
    }

    /** Split a scriptSig into its data pushes; null if it holds anything else. */
    private fun pushes(script: ByteArray): List<ByteArray>? {
        val out = ArrayList<ByteArray>()
        var i = 0
        while (i < script.size) {
            // Lengths 0x01–0x4B are direct pushes and 0x4C (OP_PUSHDATA1) takes a one-byte length.
            // Any other opcode, including OP_0, makes the script unsplittable.
            var len = script[i].toInt() and 0xFF
            i++
            if (len == 0x4C) {
                if (i >= script.size) return null
                len = script[i].toInt() and 0xFF
                i++
            } else if (len !in 0x01..0x4B) return null
            // A push that runs past the end of the script gives null rather than a short slice.
            // For example, 0x47 followed by 71 bytes and then 0x21 followed by 33 bytes splits
            // into two pushes.
            if (i + len > script.size) return null
            out.add(script.copyOfRange(i, i + len))
            i += len
        }
        return out
    }
}
