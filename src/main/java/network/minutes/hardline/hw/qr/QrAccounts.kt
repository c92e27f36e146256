package network.minutes.hardline.hw.qr

import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.HwAccount
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.HwPaths
import network.minutes.hardline.hw.core.UtxoCoin
import network.minutes.hardline.hw.qr.ada.Cardano
import network.minutes.hardline.hw.qr.btc.BtcCoin
import network.minutes.hardline.hw.qr.chains.EvmAddress
import network.minutes.hardline.hw.qr.chains.TronCodec
import network.minutes.hardline.hw.qr.chains.XrpCodec
import network.minutes.hardline.hw.qr.util.Base58

// ── Accounts from a key bundle ──────────────────────────────────────────────────

/** The accounts a [QrKeyBundle] yields at a path. */
internal object QrAccounts {

    /** The [HwAccount] for [chain] at [path], derived from [b]'s keys; null if [b] lacks a needed key or [chain] isn't handled. */
    fun account(b: QrKeyBundle, chain: HwChain, path: HdPath): HwAccount? = when (chain) {
        // first() throws if UtxoCoin has no entry for this chain, so each of these three chains
        // needs one.
        HwChain.BITCOIN, HwChain.LITECOIN, HwChain.DOGECOIN ->
            b.secpKey(path)?.let { pub -> HwAccount(chain, path, BtcCoin.of(UtxoCoin.entries.first { it.chain == chain }).addressOf(pub), pub) }
        HwChain.EVM -> b.secpKey(path)?.let { pub -> HwAccount(chain, path, EvmAddress.of(pub), pub) }
        HwChain.XRP -> b.secpKey(path)?.let { pub -> HwAccount(chain, path, XrpCodec.address(pub), pub) }
        HwChain.TRON -> b.secpKey(path)?.let { pub -> HwAccount(chain, path, TronCodec.address(pub), pub) }
        // The address is the raw ed25519 public key in base58.
        HwChain.SOLANA -> b.ed25519Key(path)?.let { pub -> HwAccount(chain, path, Base58.btc.encode(pub), pub) }
        HwChain.CARDANO -> {
            // The account index is indices[2] with the hardened bit cleared, so 0x80000003 gives
            // 3. A path shorter than three indices throws here.
            val stakePath = HwPaths.cardanoStake((path.indices[2] and 0x7FFFFFFFL))
            val pay = b.ed25519Key(path)
            val stake = b.ed25519Key(stakePath)
            // Both the payment and stake keys are required; if either is missing, this returns
            // null. The account carries the payment key.
            if (pay != null && stake != null) HwAccount(chain, path, Cardano.bech32(
                Cardano.baseAddress(pay, stake)), pay)
            else null
        }
        else -> null
    }

    /** The address for [chain] from [pub]: BTC-family, EVM, XRP, TRON, or a base58 ed25519 key. */
    fun addressOf(chain: HwChain, pub: ByteArray): String? = when (chain) {
        HwChain.BITCOIN  -> BtcCoin.BITCOIN.addressOf(pub)
        HwChain.LITECOIN -> BtcCoin.LITECOIN.addressOf(pub)
        HwChain.DOGECOIN -> BtcCoin.DOGECOIN.addressOf(pub)
        HwChain.EVM      -> EvmAddress.of(pub)
        HwChain.XRP      -> XrpCodec.address(pub)
        HwChain.TRON     -> TronCodec.address(pub)
        HwChain.SOLANA   -> Base58.btc.encode(pub)
        // CARDANO is derived by QrAccounts.account, not here.
        else -> null
    }
}
