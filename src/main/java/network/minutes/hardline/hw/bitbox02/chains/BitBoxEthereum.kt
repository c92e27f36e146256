/*
 * Drives a BitBox02 session for EVM accounts: it reads addresses, derives public keys, and signs
 * transactions and EIP-191 messages, with every device exchange wrapped in the ETH envelope by
 * eth(). publicKey fetches the account xpub once, caches it, derives the child key locally and
 * cross-checks it against the device's address. Both signing paths call publicKey before the
 * signing request, so the recovered signer can be compared with it afterwards. Signing first sends
 * a commitment to a fresh host nonce and, for long data, answers the device's data requests with
 * slices of tx.data. antiKleptoSignature then reveals the nonce, validates r, s and v, and checks
 * the anti-klepto proof before any SignedTx or SignedMessage is built.
 */
package network.minutes.hardline.hw.bitbox02.chains

import java.math.BigInteger

import network.minutes.hardline.hw.bitbox02.BitBoxSession
import network.minutes.hardline.hw.bitbox02.BitBoxSupport
import network.minutes.hardline.hw.bitbox02.proto.BitBoxMsg
import network.minutes.hardline.hw.bitbox02.proto.PbMessage
import network.minutes.hardline.hw.bitbox02.proto.PbWriter
import network.minutes.hardline.hw.bitbox02.util.Crypto
import network.minutes.hardline.hw.bitbox02.util.ExtendedPublicKey
import network.minutes.hardline.hw.bitbox02.util.toMinimalBytes
import network.minutes.hardline.hw.core.EcdsaSig
import network.minutes.hardline.hw.core.EvmTxCodec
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
 * BitBox02 Ethereum: addresses, public keys, transaction and EIP-191 message signing. Contract
 * `data` goes inline up to [MAX_INLINE_DATA] bytes, or is streamed in chunks on device request
 * when the firmware supports it.
 *
 * Every signature is checked with anti-klepto and recovered against the account key before it
 * is returned. Only `m/44'/60'/0'/0/<0-99>` paths are accepted.
 */
internal class BitBoxEthereum(
    private val s: BitBoxSession,
    private val ui: HwUi,
) {
    companion object {
        /** Max `data` bytes the firmware accepts inline in a single request. */
        const val MAX_INLINE_DATA = 6144
    }

    /** Cache of the account xpub. */
    private var xpub: ExtendedPublicKey? = null

    private val vendor = HwVendor.BITBOX
    /**
     * Every request made through eth() and every returned SignedTx or SignedMessage is tagged with
     * this chain.
     */
    private val chain = HwChain.EVM

    /**
     * Held as a Long so that OR-ing it into an index gives 2^31 + n as a positive value rather
     * than a negative Int.
     */
    private val hardenedOffset = 0x80000000L
    /**
     * These are the four fixed indices of m/44'/60'/0'/0; for example, 44 or hardenedOffset =
     * 2147483692. checkPath compares the start of every path with this array, and publicKey
     * requests the xpub at exactly this path.
     */
    private val account = longArrayOf(44L or hardenedOffset, 60L or hardenedOffset, hardenedOffset, 0L)

    /**
     * Every device exchange in this class goes through here: the given writer is nested under the
     * ETH request field, and an ETH response is expected back.
     */
    private fun eth(writer: PbWriter): PbMessage = s.request(
        PbWriter().message(BitBoxMsg.Req.ETH, writer),
        BitBoxMsg.Resp.ETH,
        chain,
    )

    /** Address at an EVM `m/44'/60'/0'/0/<0-99>` path. */
    fun address(path: HdPath, display: Boolean): String {
        checkPath(path)
        if (display) ui.onConfirmOnDevice(HwPrompt.ADDRESS)

        // Field 4 carries the display flag, so the device shows the address only when asked.
        // publicKey builds the same keypath but sets field 3 to 1 instead of 0.
        val keypath = PbWriter().packedUints(1, path.indices).uint(2, 0).uint(3, 0)
        val out = eth(
            PbWriter()
                .message(1, keypath.bool(4, display).uint(6, 1))
        ).message(1)
        // A missing response message and a missing string field both surface as a DeviceError
        // rather than a null address.
        return out?.string(1) ?: throw HardwareWalletException.DeviceError(vendor, "empty address")
    }

    /**
     * The public key at `path`, derived from the cached account xpub and checked against the
     * address the device reports for that path.
     */
    fun publicKey(path: HdPath, expectedAddress: String? = null): ByteArray {
        checkPath(path)
        // The xpub is fetched once per instance. Later calls for any index from 0 to 99 derive the
        // key locally, but they still query the address unless expectedAddress is given.
        val accountXpub = xpub ?: run {
            val keypath = PbWriter().packedUints(1, account).uint(2, 0).uint(3, 1)
            val out = eth(
                PbWriter()
                    .message(1, keypath.bool(4, false).uint(6, 0))
            )
            try {
                // A missing xpub string is passed to parse as an empty string rather than null.
                // The cache is filled only when parsing succeeds.
                ExtendedPublicKey.parse(out.message(1)?.string(1) ?: "").also { xpub = it }
            } catch (e: IllegalArgumentException) {
                // Only IllegalArgumentException is turned into a DeviceError; any other exception
                // from parse propagates unchanged.
                throw HardwareWalletException.DeviceError(vendor, "unreadable xpub: ${e.message}")
            }
        }

        // Index 4 is the plain address index. checkPath has already guaranteed that the path has
        // five indices and that this one is in 0..99.
        val pub = accountXpub.child(path.indices[4]).publicKey
        // Cross-check the key derived from the xpub against the device's address.
        val expected = expectedAddress ?: address(path, display = false)
        // The comparison ignores case, so a lowercase expectedAddress from a caller still matches
        // the EIP-55 checksummed form.
        if (!Crypto.eip55(Crypto.ethAddress(pub)).equals(expected, ignoreCase = true)) {
            throw HardwareWalletException.SignatureMismatch(
                vendor,
                "derived key does not match the device's address at $path",
            )
        }
        return pub
    }

    fun sign(tx: UnsignedTx.Evm, path: HdPath, supportsStreaming: Boolean): SignedTx {
        checkPath(path)
        // A null recipient means contract creation, which is rejected before any device traffic.
        val to = tx.to ?: throw HardwareWalletException.InvalidData(
            vendor,
            "BitBox02 cannot sign contract creation",
        )
        val nonce = tx.nonce.toMinimalBytes()
        val gasLimit = tx.gasLimit.toMinimalBytes()
        val value = tx.value.toMinimalBytes()
        // The limits are in bytes: nonce and gas limit may use at most 16, value at most 32. They
        // are checked before the device is contacted, so oversize numbers never reach the
        // firmware.
        if (nonce.size > 16 || gasLimit.size > 16 || value.size > 32) {
            throw HardwareWalletException.InvalidData(vendor, "number too large for BitBox02")
        }

        // Data at or under the inline cap rides in this request; over it, the device pulls the
        // chunks through data requests.
        val streams = tx.data.size > MAX_INLINE_DATA
        // For example, 6144 bytes of data stay inline, while 6145 bytes must stream and therefore
        // need supportsStreaming.
        if (streams && !supportsStreaming) {
            throw HardwareWalletException.InvalidData(
                vendor,
                "contract data over $MAX_INLINE_DATA bytes needs BitBox02 firmware " +
                        "${BitBoxSupport.ETH_STREAMING_SINCE} or newer",
            )
        }

        // The key is fetched before the signing request, so the xpub and address queries finish
        // before that exchange starts. The 20-byte address is kept for comparison with the
        // recovered signer.
        val accountAddress = Crypto.ethAddress(publicKey(path))
        // Anti-klepto: send a commitment to a host nonce that the device must mix into its
        // signing nonce.
        val hostNonce = AntiKlepto.hostNonce()

        // Only the tagged hash of the nonce goes out now. The nonce itself is revealed in
        // antiKleptoSignature, after the device has returned its signer commitment.
        val ethereum = PbWriter().bytes(1, AntiKlepto.hostCommit(hostNonce))

        // When streaming, the inline field is empty and field 12 carries the total data length so
        // the device can ask for slices. Otherwise field 12 is 0.
        val inline = if (streams) ByteArray(0) else tx.data
        val streamed = if (streams) tx.data.size else 0
        // EIP-1559 and legacy requests sit under different outer fields, 7 and 2. EIP-1559 puts
        // the chain id in field 1, while legacy writes 0 there and puts the chain id in field 10.
        val body = when (val fee = tx.fee) {
            is UnsignedTx.EvmFee.Eip1559 -> {
                val priority = fee.maxPriorityFeePerGas.toMinimalBytes()
                val max = fee.maxFeePerGas.toMinimalBytes()
                if (priority.size > 16 || max.size > 16) {
                    throw HardwareWalletException.InvalidData(vendor, "fee too large for BitBox02")
                }
                PbWriter().message(
                    7,
                    PbWriter()
                        .uint(1, tx.chainId)
                        .packedUints(2, path.indices)
                        .bytes(3, nonce)
                        .bytes(4, priority)
                        .bytes(5, max)
                        .bytes(6, gasLimit)
                        .bytes(7, to)
                        .bytes(8, value)
                        .bytes(9, inline)
                        .message(10, ethereum)
                        .uint(11, 0)
                        .uint(12, streamed),
                )
            }
            is UnsignedTx.EvmFee.Legacy -> {
                val gasPrice = fee.gasPrice.toMinimalBytes()
                if (gasPrice.size > 16) {
                    throw HardwareWalletException.InvalidData(vendor, "gas price too large for BitBox02")
                }
                PbWriter().message(
                    2,
                    PbWriter()
                        .uint(1, 0)
                        .packedUints(2, path.indices)
                        .bytes(3, nonce)
                        .bytes(4, gasPrice)
                        .bytes(5, gasLimit)
                        .bytes(6, to)
                        .bytes(7, value)
                        .bytes(8, inline)
                        .message(9, ethereum)
                        .uint(10, tx.chainId)
                        .uint(11, 0)
                        .uint(12, streamed),
                )
            }
        }

        ui.onConfirmOnDevice(HwPrompt.TRANSACTION)
        // This first response is either a data request or, once no data is pending, the signer
        // commitment read by antiKleptoSignature.
        var response = eth(body)

        // While the device needs more data it sends data_request instead of a signature;
        // `response` asks for bytes at offset, our reply returns them, and at the end we get
        // the signature.
        while (response.has(5 /* data_request */)) {
            val request = response.message(5)!!
            // Missing fields default to 0, and a zero length is rejected below, so an empty
            // request ends the exchange with an error.
            val offset = (request.uint(1) ?: 0L).toInt()
            val length = (request.uint(2) ?: 0L).toInt()
            // For example, with 10000 bytes of data, offset 9000 with length 1000 is accepted, but
            // length 1001 is rejected.
            if (offset < 0 || length <= 0 || offset + length > tx.data.size) {
                throw HardwareWalletException.DeviceError(vendor, "bad data request $offset+$length")
            }
            // Only the requested slice is sent. The loop ends when a response arrives without
            // field 5.
            response = eth(
                PbWriter().message(
                    8,
                    PbWriter().bytes(1, tx.data.copyOfRange(offset, offset + length)),
                ),
            )
        }

        // The response passed here is the one that ended the data loop.
        val (r, s, v) = antiKleptoSignature(response, hostNonce)

        // Recover the signer and require it to be the account.
        val hash = EvmTxCodec.sighash(tx)
        // Recovery uses v in 0..1 against the host-computed sighash. Matching the 20-byte address
        // shows that the account key signed the transaction the host built.
        val recovered = Crypto.recover(hash, r, s, v)?.let(Crypto::ethAddress)
        if (recovered == null || !recovered.contentEquals(accountAddress)) {
            throw HardwareWalletException.SignatureMismatch(vendor, "signer is not the account")
        }

        // v is still in 0..1 when it is passed to signedRaw.
        val raw = EvmTxCodec.signedRaw(tx, v, r, s)
        return SignedTx(
            chain,
            raw,
            EvmTxCodec.txHash(raw),
            listOf(EcdsaSig(r, s, v)),
        )
    }

    fun signMessage(path: HdPath, message: ByteArray): SignedMessage {
        checkPath(path)
        // Messages longer than 9999 bytes are refused before the device is contacted.
        if (message.size > 9999) throw HardwareWalletException.InvalidData(vendor, "message too long")

        // The full public key is kept, and recovery below compares against the whole key rather
        // than an address.
        val pub = publicKey(path)
        val hostNonce = AntiKlepto.hostNonce()
        ui.onConfirmOnDevice(HwPrompt.OTHER)

        // The request carries only the nonce commitment in field 4; antiKleptoSignature then
        // reveals the nonce in a second request.
        val (r, s, v) = antiKleptoSignature(
            response = eth(
                PbWriter().message(
                    3,
                    PbWriter()
                        .uint(1, 0)
                        .packedUints(2, path.indices)
                        .bytes(3, message)
                        .message(4, PbWriter().bytes(1, AntiKlepto.hostCommit(hostNonce)))
                        .uint(5, 1),
                ),
            ),
            hostNonce = hostNonce,
        )

        // Recover the signer and require it to be the account key.
        val digest = Crypto.keccak(
            "\u0019Ethereum Signed Message:\n${message.size}".toByteArray(Charsets.US_ASCII) + message,
        )
        // The digest is Keccak over the EIP-191 prefix, which includes the decimal byte count,
        // followed by the message; for a 5-byte message, the prefix ends in ":\n5".
        val recovered = Crypto.recover(digest, r, s, v)
        if (recovered == null || !recovered.contentEquals(pub)) {
            throw HardwareWalletException.SignatureMismatch(
                vendor,
                "message signature does not recover the account key",
            )
        }

        // The 65-byte signature is be32 of r, then be32 of s, then v shifted to 27 or 28. The
        // message is copied, so later changes by the caller do not alter the result.
        return SignedMessage(
            chain,
            MessageFormat.EIP191,
            message.copyOf(),
            Crypto.be32(r) + Crypto.be32(s) + byteArrayOf((v + 27).toByte()),
            pub,
        )
    }

    private fun checkPath(path: HdPath) {
        val indices = path.indices
        // Example: m/44'/60'/0'/0/7 passes; m/44'/60'/1'/0/7 fails on the third index, and
        // m/44'/60'/0'/0/100 fails on the range check.
        val atAccount = indices.size == 5 &&
                indices.copyOf(4).contentEquals(account) &&
                indices[4] in 0L..99L
        if (!atAccount) {
            throw HardwareWalletException.InvalidData(
                vendor,
                "BitBox02 signs EVM only at m/44'/60'/0'/0/<0-99>, not $path",
            )
        }
    }

    /**
     * Returns `(r, s, v)` with `v` in 0..1. Enforces low-S, rejects r <= 0 or r >= the curve
     * order, and confirms the device signed with the host nonce.
     */
    private fun antiKleptoSignature(response: PbMessage, hostNonce: ByteArray): Triple<BigInteger, BigInteger, Int> {
        // The commitment is read from the earlier response, before the next request reveals the
        // host nonce, which keeps the commit-then-reveal order.
        val signerCommitment = response.message(3)?.bytes(1)
            ?: throw HardwareWalletException.DeviceError(vendor, "no signer commitment")
        // This second request sends the raw host nonce, and its response must carry the 65-byte
        // signature.
        val sig = eth(PbWriter().message(4, PbWriter().bytes(1, hostNonce))).message(2)?.bytes(1)
            ?: throw HardwareWalletException.DeviceError(vendor, "no signature")
        if (sig.size != 65) throw HardwareWalletException.SignatureMismatch(vendor, "signature length ${sig.size}")

        // Bytes 0–31 are r and bytes 32–63 are s, both read as unsigned; byte 64 is the recovery
        // id.
        val r = BigInteger(1, sig.copyOf(32))
        val s = BigInteger(1, sig.copyOfRange(32, 64))
        val v = sig[64].toInt()
        if (v !in 0..1) throw HardwareWalletException.SignatureMismatch(vendor, "unexpected recovery id $v")
        // r must lie in 1..N-1 and s must be low-S. These checks reject bad values before the
        // commitment point is used.
        if (!Crypto.isLowS(s) || r.signum() <= 0 || r >= Crypto.N) {
            throw HardwareWalletException.SignatureMismatch(vendor, "malformed or high-S signature")
        }

        // verify recomputes the expected r from the commitment point and the host nonce. It
        // returns false on any decoding error as well as on a mismatch.
        if (!AntiKlepto.verify(hostNonce, signerCommitment, r)) {
            throw HardwareWalletException.SignatureMismatch(vendor, "device did not use the host nonce (anti-klepto)")
        }
        return Triple(r, s, v)
    }
}
