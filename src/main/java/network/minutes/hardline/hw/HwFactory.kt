/*
 * Maps each vendor name to a factory in HwVendors that turns a connected device and UI callback
 * into an open signer. Trezor, BitBox02 and Ledger talk over USB using the UsbManager from the
 * application context captured in install, while Keystone, Passport and Jade share one air-gap
 * factory built on HwQr. BitBox02 pairing keys survive restarts through SealedBitBoxStore, which
 * stores them in Vault as JSON of hex strings.
 */
package network.minutes.hardline.hw

import android.app.Application
import android.content.Context
import android.hardware.usb.UsbManager
import network.minutes.hardline.hw.bitbox02.BitBoxPairing
import network.minutes.hardline.hw.bitbox02.BitBoxPairingStore
import network.minutes.hardline.hw.bitbox02.BitBoxSigner
import network.minutes.hardline.hw.bitbox02.transport.UsbBitBoxTransport
import network.minutes.hardline.hw.ledger.LedgerSigner
import network.minutes.hardline.hw.ledger.transport.LedgerUsb
import network.minutes.hardline.hw.trezor.TrezorSigner
import network.minutes.hardline.hw.trezor.transport.UsbTrezorTransport
import network.minutes.hardline.store.Vault
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers the USB and air-gap hardware-wallet backends with [HwVendors].
 *
 * BitBox02 pairing data is kept in [Vault] via [SealedBitBoxStore].
 */
object HwFactory {

    fun install(app: Application) {
        val ctx = app.applicationContext
        HwVendors.register("trezor") { _, dev, ui ->
            TrezorSigner.open(UsbTrezorTransport(ctx.getSystemService(UsbManager::class.java), dev), ui)
        }
        HwVendors.register("bitbox02") { _, dev, ui ->
            val signer = BitBoxSigner.open(UsbBitBoxTransport(ctx.getSystemService(UsbManager::class.java), dev),
                ui, SealedBitBoxStore(ctx))
            // Only a Multi edition is accepted; a BTC-only edition is closed and rejected right after opening.
            if (!signer.info.product.multi) {
                // A failure while closing is ignored, so the caller sees the edition error below.
                try { signer.close() } catch (e: Exception) {}
                throw HwFailure(HwFailure.Kind.BTC_ONLY_EDITION, signer.modelName)
            }
            signer
        }
        // Keystone / Passport / Jade: air-gapped QR signers.
        listOf("keystone", "passport", "jade").forEach { v ->
            HwVendors.registerAirGap(v) { dev, ui -> HwQr.restore(dev, ui) }
        }
        HwVendors.register("ledger") { _, dev, ui -> LedgerSigner(LedgerUsb.open(ctx, dev), LedgerUsb.modelName(dev), ui) }
    }

    /** Stores the BitBox02 pairing in [Vault] as JSON with hex-encoded keys. */
    class SealedBitBoxStore(private val ctx: Context) : BitBoxPairingStore {
        /**
         * Each byte becomes two lowercase hex digits: byte -1 gives "ff" and byte 10 gives "0a".
         */
        private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
        /**
         * Reads two characters per byte, so "0aff" gives bytes 10 and -1; a trailing odd character
         * is dropped because the length is halved with truncation.
         */
        private fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
        /**
         * Malformed JSON, a missing "k" or "d" key or bad hex all return null, the same result as
         * having no saved pairing.
         */
        override fun load(): BitBoxPairing? = try {
            Vault.loadBitBoxPairing(ctx)?.let { json ->
                val o = JSONObject(json)
                val rp = o.getJSONArray("d"); val pairs = (0 until rp.length()).map { unhex(rp.getString(it)) }
                BitBoxPairing(unhex(o.getString("k")), pairs)
            }
        } catch (e: Exception) {
            null
        }
        override fun save(pairing: BitBoxPairing) {
            // Save errors are ignored, so a pairing that fails to persist is simply missing on the
            // next load.
            try {
                val o = JSONObject().put("k", hex(pairing.appStaticPrivateKey))
                    .put("d", JSONArray(pairing.deviceStaticPublicKeys.map { hex(it) }))
                Vault.saveBitBoxPairing(ctx, o.toString())
            } catch (e: Exception) {}
        }
    }
}
