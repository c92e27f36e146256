/*
 * Gets EVM addresses and public keys from a Trezor and signs transactions whose result it checks
 * locally. sign derives the account address from the device key, then sends a legacy or EIP-1559
 * request carrying at most the first 1024 data bytes. It answers each device data request with the
 * next slice until a reply carries a signature. The recovery id is derived from v, and the
 * signature is kept only if it recovers to that address over the locally computed sighash and has
 * low S; EvmTxCodec then builds the raw transaction and its hash.
 */
package network.minutes.hardline.hw.trezor.chains

import java.math.BigInteger
import network.minutes.hardline.hw.core.EcdsaSig
import network.minutes.hardline.hw.core.EvmTxCodec
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.SignedTx
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.trezor.TrezorSession
import network.minutes.hardline.hw.trezor.proto.MsgType
import network.minutes.hardline.hw.trezor.proto.PbMessage
import network.minutes.hardline.hw.trezor.proto.PbWriter
import network.minutes.hardline.hw.trezor.util.Crypto
import network.minutes.hardline.hw.trezor.util.Hex
import network.minutes.hardline.hw.trezor.util.toMinimalBytes

/**
 * Ethereum/EVM signing. The device hashes and signs the transaction itself:
 * we describe it, stream its `data` when the device asks, and receive `(v, r, s)`.
 */
class TrezorEthereum(private val s: TrezorSession) {
    private val vendor = s.vendor
    private val chain = HwChain.EVM

    /**
     * The address string comes from field 2 of the reply; if it is missing, a DeviceError is
     * raised.
     */
    fun address(path: HdPath, display: Boolean): String =
        (s.call(MsgType.EthereumGetAddress,
            PbWriter().path(1, path.indices).bool(2, display).toByteArray(),
            intArrayOf(MsgType.EthereumAddress), chain).second as PbMessage)
            .string(2) ?: throw HardwareWalletException.DeviceError(vendor, "empty address")

    /** Public key bytes for the given path. */
    fun publicKey(path: HdPath): ByteArray =
        (s.call(MsgType.EthereumGetPublicKey, PbWriter().path(1, path.indices).toByteArray(),
            intArrayOf(MsgType.EthereumPublicKey), chain).second as PbMessage)
            .message(1)?.bytes(6) ?: throw HardwareWalletException.DeviceError(vendor, "no public key")

    fun sign(tx: UnsignedTx.Evm, path: HdPath): SignedTx {
        // The expected signer address comes from the device key for the same path and is compared
        // later with the recovered address.
        val signer = Crypto.ethAddress(publicKey(path))
        // At most 1024 data bytes go in the first request; with 3000 bytes, 1024 are sent now and
        // the other 1976 through data requests.
        val first = tx.data.copyOf(minOf(1024, tx.data.size))
        // A null recipient is sent as an empty string.
        val to = tx.to?.let { "0x" + Hex.enc(it) } ?: ""

        // Legacy and EIP-1559 requests use different message types and field numbers; the field
        // after the first chunk declares the full data length, so the device knows how much more
        // to ask for.
        val (type, req) = when (val fee = tx.fee) {
            is UnsignedTx.EvmFee.Legacy -> MsgType.EthereumSignTx to PbWriter()
                .path(1, path.indices)
                .bytes(2, tx.nonce.toMinimalBytes())
                .bytes(3, fee.gasPrice.toMinimalBytes())
                .bytes(4, tx.gasLimit.toMinimalBytes())
                .string(11, to)
                .bytes(6, tx.value.toMinimalBytes())
                .bytes(7, first)
                .uint(8, tx.data.size.toLong())
                .uint(9, tx.chainId)
            is UnsignedTx.EvmFee.Eip1559 -> MsgType.EthereumSignTxEIP1559 to PbWriter()
                .path(1, path.indices)
                .bytes(2, tx.nonce.toMinimalBytes())
                .bytes(3, fee.maxFeePerGas.toMinimalBytes())
                .bytes(4, fee.maxPriorityFeePerGas.toMinimalBytes())
                .bytes(5, tx.gasLimit.toMinimalBytes())
                .string(6, to)
                .bytes(7, tx.value.toMinimalBytes())
                .bytes(8, first)
                .uint(9, tx.data.size.toLong())
                .uint(10, tx.chainId)
        }

        // Holds the offset of the next unsent data byte, not only the first chunk's size.
        var sentFirstChunk = first.size
        var pbs = s.call(type, req.toByteArray(), intArrayOf(MsgType.EthereumTxRequest), chain).second as PbMessage

        // The device requests further `data` chunks until it emits a signature.
        while (pbs.bytes(3) == null) {
            // Field 1 gives the requested length. Zero, negative or overrunning requests are
            // rejected: with 3000 bytes at offset 2048, a request for 1000 fails because 3048
            // exceeds 3000.
            val len = pbs.uint(1)?.toInt()
                ?: throw HardwareWalletException.DeviceError(vendor, "no signature and no data request")
            if (len <= 0 || sentFirstChunk + len > tx.data.size)
                throw HardwareWalletException.DeviceError(vendor, "bad data request $len")
            val chunk = tx.data.copyOfRange(sentFirstChunk, sentFirstChunk + len)
            sentFirstChunk += len
            pbs = s.call(MsgType.EthereumTxAck,
                PbWriter().bytes(1, chunk).toByteArray(),
                intArrayOf(MsgType.EthereumTxRequest), chain).second as PbMessage
        }

        val v = pbs.uint(2) ?: throw HardwareWalletException.DeviceError(vendor, "no signature v")
        val r = BigInteger(1, pbs.requireBytes(3, "signature r", vendor))
        val sig = BigInteger(1, pbs.requireBytes(4, "signature s", vendor))
        // For EIP-1559, v is already 0 or 1. For legacy, v is 27/28, a raw 0/1, or recid + 35 + 2
        // * chainId, so chainId 1 with v 38 gives 1.
        val recid = when {
            tx.fee is UnsignedTx.EvmFee.Eip1559 -> v.toInt()
            v == 27L || v == 28L -> (v - 27).toInt()
            v <= 1 -> v.toInt()
            else -> (v - 35 - tx.chainId * 2).toInt()
        }
        // Any other result, such as a v computed for a different chain id, is rejected.
        if (recid !in 0..1) throw HardwareWalletException.SignatureMismatch(vendor, "unexpected v $v")

        // Check the signature is over our sighash, by our account, with low S.
        val digest = EvmTxCodec.sighash(tx)
        // Recovery runs over the sighash computed here, so a signature over different fields does
        // not recover the account address.
        val recovered = Crypto.recover(digest, r, sig, recid)?.let { Crypto.ethAddress(it) }
        if (recovered == null || !recovered.contentEquals(signer))
            throw HardwareWalletException.SignatureMismatch(vendor, "signer is not the account")
        // An S above half the curve order N is rejected rather than normalised.
        if (sig > Crypto.N.shiftRight(1))
            throw HardwareWalletException.SignatureMismatch(vendor, "high-S signature")

        // The raw transaction and its hash are built from the same recid, r and s that passed the
        // checks.
        val raw = EvmTxCodec.signedRaw(tx, recid, r, sig)
        return SignedTx(chain, raw, EvmTxCodec.txHash(raw), listOf(EcdsaSig(r, sig, recid)))
    }
}
