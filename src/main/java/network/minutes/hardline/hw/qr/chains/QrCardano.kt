/*
 * Builds a Cardano transaction body locally, sends it with the value, key path and address of
 * every input as a `cardano-sign-request`, and reads a `cardano-signature` reply. The reply must
 * carry the request id that was sent. Its witness set is decoded, and each distinct payment key of
 * this account must have a witness that verifies over the body hash. Only those witnesses are put
 * into the signed transaction, and the body hash is returned as the transaction id.
 */
package network.minutes.hardline.hw.qr.chains

import network.minutes.hardline.hw.core.AirGapPurpose
import network.minutes.hardline.hw.core.CardanoOutput
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.HwPaths
import network.minutes.hardline.hw.core.SignedTx
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.qr.QrSigner
import network.minutes.hardline.hw.qr.UrReceiver
import network.minutes.hardline.hw.qr.ada.Cardano
import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.registry.CardanoSignRequest
import network.minutes.hardline.hw.qr.registry.CardanoSignature
import network.minutes.hardline.hw.qr.registry.CardanoUtxo
import network.minutes.hardline.hw.qr.ur.Ur
import network.minutes.hardline.hw.qr.util.Crypto
import network.minutes.hardline.hw.qr.util.Hex

// ADA over QR: the body rides as a `cardano-sign-request`, the returned `cardano-signature`
// witnesses are checked against the body hash, which is also the tx id.
internal object QrCardano {

    // Change goes back to this account: its stake path must be the account's own stake key.
    private fun changeAddress(s: QrSigner, out: CardanoOutput): ByteArray {
        val payment = out.changePaymentPath!!
        val stake = out.changeStakePath!!
        // The third payment index with its hardened bit cleared is the account number, so
        // 0x80000001 becomes 1, and the change stake path must equal the stake path built from
        // that number.
        if (stake != HwPaths.cardanoStake(payment.indices[2].toLong() and 0x7fffffffL)) {
            throw HardwareWalletException.InvalidData(
                s.vendor, "Cardano change must use the account's own stake key")
        }
        return Cardano.addressBytes(s.account(HwChain.CARDANO, payment).address)
    }

    fun sign(s: QrSigner, tx: UnsignedTx.Cardano): SignedTx {
        // Accounts are resolved in input order, so `accounts[i]` below belongs to input i.
        val accounts = tx.inputs.map { s.account(HwChain.CARDANO, it.path) }
        val body = Cardano.body(tx) { changeAddress(s, it) }
        val utxos = tx.inputs.mapIndexed { i, input ->
            val lovelace = input.lovelace ?: throw HardwareWalletException.InvalidData(
                s.vendor, "Cardano inputs need their value for the ${s.modelName}")
            CardanoUtxo(
                Hex.dec(input.txHash), input.index.toLong(), lovelace, s.keypath(input.path), accounts[i].address,
            )
        }
        val id = s.newRequestId()
        val request = CardanoSignRequest(id, Cardano.unsignedTx(body), utxos)
        // The reply is accepted only if its request id matches `id`; its witness set bytes are
        // returned.
        val witnessSet: ByteArray = s.roundTrip(AirGapPurpose.SIGN_TRANSACTION, HwChain.CARDANO,
            s.animation(Ur("cardano-sign-request", request.toCbor().encode())),
            UrReceiver(setOf("cardano-signature"), { ur ->
                val signature = CardanoSignature.fromCbor(Cbor.decode(ur.cbor))
                s.idMatches(id, signature.requestId, signature.witnessSet)
            }))

        val witnesses: List<Pair<ByteArray, ByteArray>> = try {
            // Entry 0 of the witness set map holds the key witnesses, possibly wrapped in tag 258,
            // as [key, signature] pairs. If the entry is absent the list is empty, and the loop
            // below then fails for the first account. Any decode or shape error becomes a
            // mismatch.
            Cbor.decode(witnessSet).asMap()[0L]?.untagOptional(258L)?.asArray()
                ?.map { it.asArray().let { w -> w[0].asBytes() to w[1].asBytes() } }
                ?: emptyList()
        } catch (e: Exception) {
            throw s.mismatch("Cardano: unreadable witness set")
        }
        val bodyHash = Cardano.bodyHash(body)
        // Keys are made distinct by their hex form, so an account spending several inputs is
        // checked once.
        for (acct in accounts.map { it.publicKey!! }.distinctBy { Hex.enc(it) }) {
            val mine = witnesses.firstOrNull { it.first.contentEquals(acct) }
                ?: throw s.mismatch("Cardano: no witness from this account's payment key")
            if (!Crypto.ed25519Verify(acct, bodyHash, mine.second)) {
                throw s.mismatch("Cardano: witness does not verify for this transaction")
            }
        }
        // The presence of each key's witness was proven above, so `first` finds one. Witnesses
        // from other keys are left out, and the order follows the first appearance of each key.
        val raw = Cardano.signedTx(body, accounts.map { it.publicKey!! }.distinctBy { Hex.enc(it) }.map { key ->
            witnesses.first { it.first.contentEquals(key) }
        })
        return SignedTx(HwChain.CARDANO, raw, Hex.enc(bodyHash))
    }
}
