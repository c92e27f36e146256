package network.minutes.hardline.line

import android.content.Context
import android.telecom.TelecomManager
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.security.MessageDigest
import java.security.SecureRandom
import network.minutes.hardline.contract.ContractRead
import network.minutes.hardline.crypto.Ada
import network.minutes.hardline.crypto.Atom
import network.minutes.hardline.crypto.BtcTx
import network.minutes.hardline.crypto.Eip712
import network.minutes.hardline.crypto.Keccak
import network.minutes.hardline.crypto.Leb128
import network.minutes.hardline.crypto.MidnightNative
import network.minutes.hardline.crypto.Near
import network.minutes.hardline.crypto.PrevTx
import network.minutes.hardline.crypto.RlpDecode
import network.minutes.hardline.crypto.Secp
import network.minutes.hardline.crypto.TonWallet
import network.minutes.hardline.crypto.UserOp
import network.minutes.hardline.crypto.Xlm
import network.minutes.hardline.crypto.Xtz
import network.minutes.hardline.hlp.AcctChains
import network.minutes.hardline.hlp.BalanceFrame
import network.minutes.hardline.hlp.Bch
import network.minutes.hardline.hlp.DialPlanSig
import network.minutes.hardline.hlp.CompactUtxo
import network.minutes.hardline.hlp.EvmChains
import network.minutes.hardline.hlp.EvmReplace
import network.minutes.hardline.hlp.FlashCliCodec
import network.minutes.hardline.hlp.FullStateFlashRequestFrame
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.Midnight
import network.minutes.hardline.hlp.Nano
import network.minutes.hardline.hlp.TokenRegistry
import network.minutes.hardline.hlp.TopUpCall
import network.minutes.hardline.hlp.TxIds
import network.minutes.hardline.hw.ledger.crypto.Hashes
import network.minutes.hardline.swap.CompactSwap
import network.minutes.hardline.swap.QuoteReply
import network.minutes.hardline.swap.QuoteRequest
import network.minutes.hardline.swap.SwapChains
import network.minutes.hardline.swap.SwapFee
import network.minutes.hardline.swap.SwapIntent
import network.minutes.hardline.swap.SwapMath
import network.minutes.hardline.swap.SwapTokens
import network.minutes.hardline.swap.TokenRef
import network.minutes.hardline.swap.Wire
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the line, the telephone server that answers the app's calls (a server that
 * commands other machines, so not rebuilt). Under Robolectric it takes the last call the app
 * placed (ShadowTelecomManager records placeCall), reads the frame keyed after the line's number,
 * checks its CRC with the app's own Hlp.crc16, and calls back as the line does: [callBack]
 * (ScreeningService.intake, the app's entry for a call back) gets the reply digits in
 * FlashCliCodec's formats. It holds a balance per
 * address (a non-hex one as its balance request carries it), the ERC-20 balances and decimals that
 * a token balance request (90, 91, 93) answers in, and the next nonce per chain and address with one
 * fee tier; a signed EVM transaction is "included" with its hash mod 10^6 and advances its sender's
 * nonce (one included before is included again; another nonce below the one held is answered
 * "nonce fixed" with it; an approval records its allowance), a
 * Bitcoin, Litecoin or Dogecoin spend with its txid (sha256d without the witness; a compact one
 * rebuilt by CompactUtxo on the coins held, with the key its signature recovers), another chain's
 * signed transaction (raw or compact) with its chain's transaction id mod 10^6 (a Tezos or NEAR
 * compact rebuilt on the branch or block hash it holds by level or height, a Nano or Midnight
 * compact on the account or coins it holds, and a Nano or Midnight frame it can't place "not read");
 * a frame whose CRC fails is "not read, CRC". Swaps: a quote
 * request (89) is priced from [prices] and answered by a series of calls (QuoteReply's blob,
 * format 5); a compact swap frame (17) is rebuilt with the app's CompactSwap, a wrap or swap
 * answered "swapped" with the amount out (or "not swapped" below its minimum), an approval
 * "included"; a quote reports the allowance recorded for its token, owner and router. A
 * full-state sync request (98, FullStateFlashRequestFrame) is answered by a series
 * carrying the state FlashStateCodec reads: the coins it holds per address for BTC, LTC and DOGE
 * (format 3 with each coin's previous transaction when asked) and for BCH (Bch's state), and the
 * Nano account it holds per address (Nano.encodeState), Midnight's coins per address (its book),
 * the ATOM, XLM, TON, XTZ or NEAR account it holds per address (AcctChains' state, with the
 * payee's bits from the account it holds for the payee named, and the block it hands out kept for
 * the compact that names it); Cardano's coins with its parameter set [adaParams], and the XRP,
 * Tron and Solana [accounts] it holds (with the payee's, when the request names one) on XRP's last
 * ledger, Tron's head block and Solana's durable nonces. Top-ups: a signed payment to
 * TopUpCall.DEPOSIT (ETH at [prices], or the chain's USDC) is held for its chain once included, and
 * a top-up request (87) naming that chain is answered "credited" with it in cents (8003), or
 * refused when no payment came. A smart account's user operation (14) is relayed and "included"
 * under its userOpHash when it recovers to the account's owner in [accountOwners]; an ERC-2612
 * permit (13) is submitted to its token, which grants the allowance when it recovers to the owner
 * under the token's domain in [permitDomains] and the owner's next permit nonce. A contract read
 * (88, ContractRead) is answered as eth_call would, by a series (format 6): balanceOf from
 * [tokenBalances], any other function reverted, an address holding no token "no contract".
 * A line-numbers request (94, DialPlan.requestFrame) is answered by a series (format 4) carrying
 * the plan it holds for the country asked ([planNumbers], [planVersion], [planCaps]) in
 * DialPlanEcho's layout, signed over the request's token with a key of its own: not the line's,
 * so the app refuses it.
 */
class Line(private val callBack: (Context, String) -> Any) {

    /** Balances in whole coins, by address. */
    val balances = HashMap<String, BigDecimal>()

    /** Next nonce by chain id and address (0 when not held), and the fee tier every sync reply carries. */
    val nonces = HashMap<Pair<Long, String>, Long>()
    var tier = 2

    /** Prices in dollars per whole coin, by symbol: a swap converts at their ratio less the pool
     *  fee; a pair without both prices has no pool. */
    val prices = HashMap<String, BigDecimal>()

    /** Payments heard at the deposit address and not yet credited, in cents by chain. */
    val deposits = HashMap<Long, Int>()
    /** Coins by address (BTC, LTC, DOGE, BCH, Cardano; Midnight's by intent hash and output number),
     *  and the fee rate in sat/vB every UTXO state carries; Cardano's carries its protocol-parameter
     *  set instead (AdaParams' id). */
    val coins = HashMap<String, List<Coin>>()
    var feeRate = 10L
    var adaParams = 1L

    /** XRP, Tron and Solana accounts by address (an address not held has none): the balance in drops,
     *  sun or lamports, XRP's next sequence, objects owned and flags (XrpReserve's), the token held
     *  (Tron USDT, Solana USDC; null without a token account), Tron's energy, Solana's durable nonce
     *  (null before its setup). XRP's last validated ledger and fee in drops; Tron's head block id
     *  (its first 8 bytes the height) and its energy and bandwidth prices in sun. */
    class Account(val balance: Long, val sequence: Long = 0, val owned: Long = 0, val flags: Int = 0,
        val token: Long? = null, val energy: Long = 0, val nonce: ByteArray? = null)
    val accounts = HashMap<String, Account>()
    var ledger = 90_000_000L
    var xrpFee = 12L
    var tronBlock = ByteArray(32) { it.toByte() }
    var tronPrices = 210L to 1_000L

    /** Nano accounts by address. */
    val nano = HashMap<String, Nano.State>()

    /** ATOM, XLM, TON, XTZ and NEAR accounts by address, as the chain reports them. */
    val acctStates = HashMap<String, AcctChains.State>()

    /** Smart accounts by address, each with the owner whose signature its validation accepts. */
    val accountOwners = HashMap<String, String>()

    /** Permit tokens' EIP-712 domains (name, version) by contract; the permit nonces by "token owner";
     *  the allowances permits granted, by "token owner spender". */
    val permitDomains = HashMap<String, Pair<String, String>>()
    val permitNonces = HashMap<String, Long>()
    val allowances = HashMap<String, BigInteger>()

    /** ERC-20 balances by "token holder" in the token's units, which a token balance request and a
     *  contract read's balanceOf answer; a token's decimals by contract, as its decimals() holds them
     *  (TokenRegistry's for a listed token not held here). */
    val tokenBalances = HashMap<String, BigInteger>()
    val tokenDecimals = HashMap<String, Int>()

    /** The EVM transactions it included, by txid: one heard again is included again. */
    private val includedTxids = HashSet<String>()

    /** Block hashes by height (NEAR) and branches by level (Tezos): what a compact frame's height names. */
    val blocks = HashMap<Long, ByteArray>()

    /** The plan of line numbers it hands out: numbers by country, its version and capabilities. */
    val planNumbers = HashMap<String, List<String>>()
    var planVersion = 2
    var planCaps = 7
    private val planKey = Ed25519PrivateKeyParameters(SecureRandom())

    class Coin(val txid: String, val vout: Int, val value: Long, val prevHex: String? = null)

    /** The frames of the calls answered so far. */
    val heard = ArrayList<String>()

    /** The frame of the app's last call: what follows the line's number and pauses, up to its '#'. */
    fun lastFrame(c: Context): String? {
        val call = shadowOf(c.getSystemService(TelecomManager::class.java)).lastOutgoingCall ?: return null
        val dial = call.address.schemeSpecificPart ?: return null
        return dial.substringAfter(",").trimStart(',').substringBefore('#', "").removePrefix("*").takeIf { it.isNotEmpty() }
    }

    /** Answers the app's last call; returns the (last) reply digits it called back with. */
    fun answer(c: Context): String? {
        val frame = lastFrame(c) ?: return null
        heard += frame
        val replies = replies(frame)
        for (r in replies) callBack(c.applicationContext, r)
        return replies.last()
    }

    /** The calls back answering one frame: a quote or full-state request gets a series, anything else one. */
    fun replies(frame: String): List<String> = when {
        !crcOk(frame) -> listOf(reply(frame))
        frame.startsWith(QuoteRequest.CC) -> series(quote(frame), QuoteReply.FMT_VER)
        frame.startsWith("98") -> fullState(frame.dropLast(5))
        frame.startsWith(ContractRead.CC) -> series(contractRead(frame), ContractRead.FMT_VER)
        frame.startsWith("94") -> series(plan(frame.dropLast(5)), FlashCliCodec.FLASH2_FMT_DIALPLAN)
        else -> listOf(reply(frame))
    }

    private fun crcOk(frame: String) =
        frame.length >= 7 && Hlp.crc16(frame.dropLast(5)).toString().padStart(5, '0') == frame.takeLast(5)

    /** The reply to one frame (code, body and 5-digit CRC, without '*' and '#'). */
    fun reply(frame: String): String {
        val body = frame.dropLast(5)
        if (!crcOk(frame))
            return FlashCliCodec.REQUEST_NOT_READ_MARKER + FlashCliCodec.NOT_READ_CRC + "000000"
        val code = body.take(2)
        return when {
            code == "96" || code == "97" || code == "85" -> {
                val nonce = nonceIn(body, body.substring(if (code == "85") 3 else 2).take(7).toLong())
                FlashCliCodec.FLASH_DID + "%06d".format(nonce) + tier
            }
            code == "90" || code == "91" || code == "93" -> tokenBalance(code, body.substring(2))
            // A user operation (activity 4) or a permit (activity 3) on an EVM chain.
            (code == "14" || code == "13") && EvmChains.ALL.any { it.code == body.substring(2, 4) } ->
                if (code == "14") userOp(frame) else permit(frame)
            // A Bitcoin, Litecoin or Dogecoin spend: refused when its coins or signature don't hold.
            code[0] == '1' && body.substring(2, 4) in listOf("01", "13", "14") -> chainTxid(frame)?.let(::inclusion) ?: refused
            // A non-EVM chain's signed transaction, raw or compact: included under its chain's id.
            code[0] == '1' && chainTxid(frame) != null -> inclusion(chainTxid(frame)!!)
            code[0] == '1' && body.drop(2).take(2) in setOf(Nano.CODE, Midnight.CODE) -> refused
            // "1" + activity 0 + 2-digit chain + 3-digit byte count + the raw transaction.
            code == "10" -> FlashCliCodec.digitsToBytes(body.substring(4)).let { evmIncluded(it) { deposit(it) } }
            // The same with activity 7: a compact swap, wrap or approval (CompactSwap).
            code == "17" -> SwapChains.ALL.first { it.code == body.substring(2, 4) }.let { chain ->
                FlashCliCodec.digitsToBytes(body.substring(4)).let { evmIncluded(CompactSwap.rebuild(it, chain), swapped(chain, it)) } }
            code == TopUpCall.CC -> topUp(body)
            else -> FlashCliCodec.BALANCE_MARKER + expDigits(addressIn(body, balances.keys)?.let { balances[it] } ?: BigDecimal.ZERO)
        }
    }

    private val refused = FlashCliCodec.REQUEST_NOT_READ_MARKER + FlashCliCodec.NOT_READ_UNKNOWN + "000000"

    /** The 20-byte address that signed [digest] with the 65-byte r, s, v [sig]. */
    private fun signer(digest: ByteArray, sig: ByteArray) = Secp.recover(digest,
        BigInteger(1, sig.copyOfRange(0, 32)), BigInteger(1, sig.copyOfRange(32, 64)), sig[64] - 27)

    /** A user operation (Hlp.userOpPayload): relayed when the account's owner signed its hash. */
    private fun userOp(frame: String): String {
        val (cc, p) = TxIds.payloadOf(frame)!!
        var at = 21
        fun word() = BigInteger(1, p.copyOfRange(at, at + 32)).also { at += 32 }
        fun framed(): ByteArray {
            val n = ((p[at].toInt() and 0xff) shl 8) or (p[at + 1].toInt() and 0xff)
            at += 2 + n
            return p.copyOfRange(at - n, at)
        }
        val op = UserOp.Op(sender = p.copyOfRange(1, 21), nonce = word(), callGasLimit = word(),
            verificationGasLimit = word(), preVerificationGas = word(), maxFeePerGas = word(),
            maxPriorityFeePerGas = word(), initCode = framed(), callData = framed(), paymasterAndData = framed())
        val hash = UserOp.userOpHash(op, Hlp.hex(UserOp.ENTRYPOINT_V06), EvmChains.ALL.first { it.code == cc }.chainId)
        val by = signer(Keccak.k256("\u0019Ethereum Signed Message:\n32".toByteArray() + hash), framed())
        if (by == null || !Hlp.toHex(by).equals(accountOwners[Hlp.toHex(op.sender)], true)) return refused
        return inclusion(Hlp.toHex(hash))
    }

    /** A permit (Hlp.permitAuthPayload) as the token's permit() checks it: its deadline, then the owner's signature. */
    private fun permit(frame: String): String {
        val (cc, p) = TxIds.payloadOf(frame)!!
        fun hex(at: Int) = Hlp.toHex(p.copyOfRange(at, at + 20))
        fun word(at: Int) = BigInteger(1, p.copyOfRange(at, at + 32))
        val (name, version) = permitDomains[hex(1)] ?: return refused
        val key = hex(1) + " " + hex(21)
        val nonce = permitNonces[key] ?: 0L
        val digest = Eip712.permitDigest(name, version, EvmChains.ALL.first { it.code == cc }.chainId, p.copyOfRange(1, 21),
            p.copyOfRange(21, 41), p.copyOfRange(41, 61), word(61), BigInteger.valueOf(nonce), word(93))
        if (word(93) < BigInteger.valueOf(System.currentTimeMillis() / 1000) ||
            signer(digest, p.copyOfRange(126, 190) + p[125])?.let(Hlp::toHex) != hex(21)) return refused
        permitNonces[key] = nonce + 1
        allowances[key + " " + hex(41)] = word(61)
        return inclusion(Hlp.toHex(digest))
    }

    /** The reply blob to a contract read (ContractRead's layout): flags, the request's tag, the
     *  returned data (head bytes, then each word as a length and its minimal bytes), and the
     *  prep (gas in thousands, nonce, tier) when it asks to prepare a call. */
    private fun contractRead(frame: String): ByteArray {
        val body = frame.dropLast(5)
        val tag = frame.takeLast(5).toInt()
        val i = if (body[3] == '0') 4 else 6 + body.substring(4, 6).toInt()
        val to = "0x" + BigInteger(body.substring(i + 3, i + 52)).toString(16).padStart(40, '0')
        val n = body.substring(i + 52, i + 56).toInt()
        val data = FlashCliCodec.digitsToBytes(body.substring(i + 56, i + 56 + n))
        val out = ByteArrayOutputStream()
        // balanceOf(address): the holder in the low 20 bytes of the first word.
        val balance = if (data.size == 36 && Hlp.toHex(data.copyOfRange(0, 4)) == "0x70a08231")
            tokenBalances["$to ${Hlp.toHex(data.copyOfRange(16, 36))}"] ?: BigInteger.ZERO else null
        val flags = if (tokenBalances.keys.none { it.startsWith(to) }) 3 else if (balance == null) 1 else 0
        out.write(flags); out.write(tag shr 8); out.write(tag)
        if (flags == 3) return out.toByteArray()
        out.write(Wire.varint(BigInteger.valueOf(if (balance == null) 0L else 32L)))
        balance?.toByteArray()?.dropWhile { it == 0.toByte() }?.let { out.write(it.size); out.write(it.toByteArray()) }
        if (body[i] == '1') {
            out.write(Wire.varint(BigInteger.valueOf(60)))
            out.write(Wire.varint(BigInteger.valueOf(nonceIn(body, EvmChains.ALL.first { it.code == body.substring(i + 1, i + 3) }.chainId))))
            out.write(tier)
        }
        return out.toByteArray()
    }

    /** Holds a payment to the deposit address for the top-up request that names its chain. */
    private fun deposit(raw: ByteArray) {
        val tx = EvmReplace.decode(raw) ?: return
        val net = TopUpCall.net(tx.chainId) ?: return
        val cents = when {
            Hlp.toHex(tx.to).equals(TopUpCall.DEPOSIT, true) ->
                prices["ETH"]?.let { BigDecimal(tx.value).movePointLeft(16).multiply(it).toInt() }
            // transfer(address, uint256): the selector, the payee in the first word, the amount (6 decimals).
            Hlp.toHex(tx.to).equals(net.usdc, true) && tx.data.size == 68 &&
                Hlp.toHex(tx.data.copyOfRange(16, 36)).equals(TopUpCall.DEPOSIT, true) ->
                BigInteger(1, tx.data.copyOfRange(36, 68)).divide(BigInteger.valueOf(10_000)).toInt()
            else -> null
        } ?: return
        deposits[tx.chainId] = (deposits[tx.chainId] ?: 0) + cents
    }

    /** A top-up request: the callback number's field, the 7-digit chain, then the address. */
    private fun topUp(body: String): String {
        val i = if (body[2] == '1') 5 + body.substring(3, 5).toInt() else 3
        val cents = deposits.remove(body.substring(i, i + 7).toLong())
            ?: return TopUpCall.MARKER + "2" + "000000"
        return TopUpCall.MARKER + "1" + "%06d".format(cents)
    }

    private fun refOf(raw: ByteArray, mod: BigInteger) = BigInteger(Hlp.evmTxid(raw).removePrefix("0x"), 16).mod(mod)

    private fun included(raw: ByteArray) = inclusion(Hlp.evmTxid(raw))

    /** The next nonce held for an address in [body] on [chainId]. */
    private fun nonceIn(body: String, chainId: Long) =
        addressIn(body, nonces.keys.filter { it.first == chainId }.map { it.second }.toSet())?.let { nonces[chainId to it] } ?: 0L

    /**
     * A signed EVM transaction: [reply] when included, which advances its sender's nonce on its chain
     * past it, records an approval's allowance by "token owner spender" and runs [onIncluded]; one it
     * included before gets [reply] again; another nonce below the one held is not included, and the
     * reply carries the held one (nonce fixed).
     */
    private fun evmIncluded(raw: ByteArray, reply: String = included(raw), onIncluded: () -> Unit = {}): String {
        val txid = Hlp.evmTxid(raw)
        if (txid in includedTxids) return reply
        val tx = EvmReplace.decode(raw) ?: return reply
        val sig = RlpDecode.decodeList(raw, 1).map { RlpDecode.asBigInteger(it) }
        val from = Hlp.toHex(Secp.recover(EvmReplace.unsigned(tx).digest, sig[10], sig[11], sig[9].toInt()) ?: return refused)
        val key = nonces.keys.firstOrNull { it.first == tx.chainId && it.second.equals(from, true) } ?: (tx.chainId to from)
        val next = nonces[key] ?: 0L
        if (tx.nonce < next) return FlashCliCodec.CONFIRM_MARKER + FlashCliCodec.CONF_SUBTYPE_NONCE_FIX + "%06d".format(next)
        nonces[key] = tx.nonce + 1
        includedTxids += txid
        onIncluded()
        // approve(spender, amount): the spender in the first word, the amount in the second.
        if (tx.data.size == 68 && Hlp.toHex(tx.data.copyOfRange(0, 4)) == "0x095ea7b3")
            allowances["${Hlp.toHex(tx.to)} $from ${Hlp.toHex(tx.data.copyOfRange(16, 36))}"] = BigInteger(1, tx.data.copyOfRange(36, 68))
        return reply
    }

    /** A token balance request (BalanceFrame): Base USDC's (90) names the holder, a Base token's (91) the
     *  contract and holder, another chain's (93) its chain code, then the contract and holder. */
    private fun tokenBalance(code: String, rest: String): String {
        val chainId = if (code == "93") EvmChains.ALL.first { it.code == rest.take(2) }.chainId else 8453L
        val b = FlashCliCodec.digitsToBytes(if (code == "93") rest.drop(2) else rest)
        val token = if (code == "90") TokenRegistry.forChain(chainId).first { it.symbol == "USDC" }.contract else Hlp.toHex(b.copyOfRange(0, 20))
        val holder = Hlp.toHex(b.copyOfRange(b.size - 20, b.size))
        val held = tokenBalances.entries.firstOrNull { it.key.equals("$token $holder", true) }?.value
        val decimals = tokenDecimals.entries.firstOrNull { it.key.equals(token, true) }?.value
            ?: TokenRegistry.forChain(chainId).firstOrNull { it.contract.equals(token, true) }?.decimals ?: 18
        return FlashCliCodec.BALANCE_MARKER + expDigits(BigDecimal(held ?: BigInteger.ZERO).movePointLeft(decimals))
    }

    private fun inclusion(txidHex: String) = FlashCliCodec.CONFIRM_MARKER + FlashCliCodec.CONF_SUBTYPE_INCLUSION +
        "%06d".format(BigInteger(txidHex.removePrefix("0x"), 16).mod(FlashCliCodec.CONF_REF_MOD))

    /**
     * The id a non-EVM chain gives the signed transaction in [frame] ("1" + activity + chain code
     * + payload), or null for an EVM chain: Solana's signature (raw: after the signature count;
     * compact: after the kind byte and the signer key), Cardano's BLAKE2b-256 of the body (the
     * first item of the transaction's CBOR array), the others as the app's TxIds derives them.
     */
    private fun chainTxid(frame: String): String? {
        val (cc, tx) = TxIds.payloadOf(frame) ?: return null
        return when (cc) {
            "10" -> Hlp.toHex(if (frame[1] == '0') tx.copyOfRange(1, 65) else tx.copyOfRange(33, 97))
            "16" -> Hlp.toHex(Ada.txBodyHash(tx.copyOfRange(1, cborEnd(tx, 1))))
            // Bitcoin, Litecoin and Dogecoin: sha256d of the transaction without its witness.
            "01", "13", "14" -> PrevTx.txid(PrevTx.stripWitness(if (frame[1] == '0') tx else utxoRebuilt(cc, tx) ?: return null))
            // Tezos and NEAR compacts (Xtz.compact, Near.compact): the operation rebuilt on the branch
            // or block hash at the level or height the frame names.
            "21" -> if (frame[1] != '8') TxIds.forFrame(frame) else Leb128.Reader(tx).run {
                val reveal = u8() == 1; val pub = bytes(32); val branch = blocks[varintLong()]!!
                val rv = if (reveal) Triple(varintLong(), varintLong(), varintLong()) else null
                Hlp.toHex(Xtz.opHashBytes(Xtz.forgeGroup(pub, branch, rv, varint(), varintLong(), varintLong(),
                    varintLong(), varintLong(), bytes(21)) + bytes(64)))
            }
            "22" -> if (frame[1] != '8') TxIds.forFrame(frame) else Leb128.Reader(tx).run {
                u8(); val pub = bytes(32); val nonce = varint().toLong()
                val to = when (u8()) { 0 -> Hlp.toHex(bytes(32)).drop(2); 1 -> String(bytes(u8())); else -> Hlp.toHex(bytes(20)) }
                Hlp.toHex(MessageDigest.getInstance("SHA-256").digest(Near.serializeTransfer(Hlp.toHex(pub).drop(2),
                    pub, nonce, to, blocks[varintLong()]!!, varint())))
            }
            // Nano's last block, Midnight's intent hash (the library's), a compact's rebuilt on what the line holds.
            "52" -> runCatching { Hlp.toHex(Nano.blockHash((if (frame[1] == '0') Nano.parseRaw(tx) else nanoBlocks(tx)).last())) }.getOrNull()
            "53" -> runCatching { midnightIntent(frame[1] == '0', tx) }.getOrNull()
            // The other chains from the frame alone: the line holds none of the frames the app emitted.
            else -> { AcctChains.clearFrameCache(); TxIds.forFrame(frame) }
        }
    }

    /** The blocks a Nano compact (Nano.sign's layout) stands for, planned on the account the line holds. */
    private fun nanoBlocks(c: ByteArray): List<Nano.Block> = Leb128.Reader(c).run {
        val kind = u8().let { k -> Nano.Kind.entries.first { it.code == k } }
        val flags = u8(); val pub = bytes(32)
        val st = nano.entries.first { Nano.pubOf(it.key)?.contentEquals(pub) == true }.value
        require(bytes(4).contentEquals(if (st.opened) st.frontier.copyOfRange(0, 4) else ByteArray(4)))
        if (flags and Nano.COMPACT_FLAG_PRIOR != 0) Nano.readDvar(this)
        val receive = if (kind != Nano.Kind.RECEIVE && kind != Nano.Kind.RECEIVE_SEND) emptyList()
            else List(u8()) { bytes(4).let { p -> st.pending.first { it.hash.copyOfRange(0, 4).contentEquals(p) }.hash } }
        val sends = kind == Nano.Kind.SEND || kind == Nano.Kind.RECEIVE_SEND
        val payee = if (sends) bytes(32) else null
        val amount = if (sends) Nano.readDvar(this) else null
        Nano.plan(st, kind, receive, payee, amount, if (flags and 1 != 0) bytes(32) else null, pub)
    }

    /** The Midnight coins the line holds for a 32-byte address. */
    private fun midnightCoins(addr: ByteArray) =
        coins.entries.firstOrNull { Midnight.decodeAddress(it.key)?.second?.contentEquals(addr) == true }?.value ?: emptyList()

    /** A Midnight transaction's intent hash as the library plans it: a raw one's request is all but its
     *  signature; a compact one's (Midnight.encodeCompact, key and mainnet) is rebuilt on the coins held. */
    private fun midnightIntent(raw: Boolean, tx: ByteArray): String? {
        val req = if (raw) tx.copyOfRange(0, tx.size - 64) else Leb128.Reader(tx).run {
            val h = u8()
            if (h and 5 != 1) return null
            val vk = bytes(32)
            val held = midnightCoins(Midnight.addressBytes(vk))
            val ins = List(((h shr 3) and 7) + 1) {
                val prefix = Hlp.toHex(bytes(6)).drop(2); val no = varintLong()
                held.first { it.txid.startsWith(prefix, true) && it.vout.toLong() == no }.let { Midnight.Coin(it.txid, no, it.value) }
            }
            Midnight.encodeReq("mainnet", vk, ins, bytes(32), varintLong(), h and 2 != 0, BigInteger(1, bytes(4)).toLong(), bytes(32))
        }
        return MidnightNative.buildOrNull(req)?.copyOfRange(0, 32)?.let(Hlp::toHex)
    }

    /** An account's address as a sync request names it (AcctChains.syncAddressBytes); TON's by its wallet hash. */
    private fun acctKey(s: AcctChains.State): ByteArray? = when (s.chain) {
        AcctChains.Chain.ATOM -> Atom.accountHash(s.address)
        AcctChains.Chain.XLM -> Xlm.pubOf(s.address)
        AcctChains.Chain.NEAR -> runCatching { Hlp.hex(s.address) }.getOrNull()
        AcctChains.Chain.XTZ -> Xtz.addr21(s.address)
        AcctChains.Chain.TON -> TonWallet.parseAddress(s.address)?.hash
    }

    /**
     * A compact Bitcoin, Litecoin or Dogecoin spend (CompactUtxo) rebuilt on the coins it names from
     * those held: the signer's key is recovered from the first signature over its input's sighash
     * (BIP-143 on the segwit chains, the legacy one on Dogecoin), then CompactUtxo.rebuild puts the
     * transaction back; null when a coin isn't held or the key doesn't hash to the payload's.
     */
    private fun utxoRebuilt(cc: String, payload: ByteArray): ByteArray? {
        val coin = BtcTx.Coin.entries.first { CompactUtxo.chainCode(it) == cc }
        val d = CompactUtxo.decode(payload)
        val held = d.refs.map { (ref, vout) ->
            coins.values.flatten().firstOrNull { it.txid.startsWith(ref, true) && it.vout.toLong() == vout } ?: return null }
        fun le(v: Long, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }
        val own = byteArrayOf(0x76, 0xa9.toByte(), 0x14) + d.ownPkh + byteArrayOf(0x88.toByte(), 0xac.toByte())
        val h = d.payeeHash
        val payee = when (d.payeeType) {
            0, 1 -> byteArrayOf(0, h.size.toByte()) + h
            2 -> own.copyOf(3) + h + own.copyOfRange(23, 25)
            3 -> byteArrayOf(0xa9.toByte(), 0x14) + h + 0x87.toByte()
            4 -> byteArrayOf(0x51, 0x20) + h
            else -> byteArrayOf(0xaa.toByte(), 0x20) + h + 0x87.toByte()
        }
        val change = held.sumOf { it.value } - d.amount - d.fee
        val outs = listOf(d.amount to payee) +
            if (d.change) listOf(change to (if (coin.segwit) byteArrayOf(0, 0x14) + d.ownPkh else own)) else emptyList()
        val outBlob = outs.fold(ByteArray(0)) { a, (v, s) -> a + le(v, 8) + s.size.toByte() + s }
        val seq = le(if (d.rbf) 0xFFFFFFFDL else 0xFFFFFFFFL, 4)
        val points = held.map { Hlp.hex(it.txid).reversedArray() + le(it.vout.toLong(), 4) }
        val digest = Hashes.dsha256(le(d.txVersion, 4) + if (coin.segwit) Hashes.dsha256(points.reduce(ByteArray::plus)) +
            Hashes.dsha256(points.fold(ByteArray(0)) { a, _ -> a + seq }) + points[0] + 25.toByte() + own + le(held[0].value, 8) +
            seq + Hashes.dsha256(outBlob) + le(0, 4) + le(1, 4)
        else byteArrayOf(points.size.toByte()) + points.mapIndexed { i, p -> p + (if (i == 0) byteArrayOf(25) + own else byteArrayOf(0)) + seq }
            .reduce(ByteArray::plus) + outs.size.toByte() + outBlob + le(0, 4) + le(1, 4))
        val pub = Secp.recoverCompressed(digest, BigInteger(1, d.sigs[0].copyOfRange(0, 32)),
            BigInteger(1, d.sigs[0].copyOfRange(32, 64)), d.recIds[0]) ?: return null
        return CompactUtxo.rebuild(coin, payload, held.map { CompactUtxo.Coin(it.txid, it.vout.toLong(), it.value) }, pub)?.let(Hlp::hex)
    }

    /** Where the CBOR item at [at] ends (definite lengths, as the app writes them). */
    private fun cborEnd(b: ByteArray, at: Int): Int {
        val major = (b[at].toInt() and 0xff) shr 5
        val info = b[at].toInt() and 0x1f
        val w = if (info < 24) 0 else 1 shl (info - 24)
        var n = 0L
        for (i in 1..w) n = (n shl 8) or (b[at + i].toLong() and 0xff)
        if (info < 24) n = info.toLong()
        var p = at + 1 + w
        return when (major) {
            2, 3 -> p + n.toInt()
            4 -> { repeat(n.toInt()) { p = cborEnd(b, p) }; p }
            5 -> { repeat(2 * n.toInt()) { p = cborEnd(b, p) }; p }
            6 -> cborEnd(b, p)
            else -> p
        }
    }

    /** A compact frame's outcome: a wrap or swap "swapped" with what came out, an approval "included". */
    private fun swapped(chain: SwapChains.Chain, payload: ByteArray): String {
        val raw = CompactSwap.rebuild(payload, chain)
        val got = when (val i = CompactSwap.decode(payload, chain).intent) {
            is SwapIntent.Approve -> return included(raw)
            is SwapIntent.Wrap -> BigDecimal(i.amount).movePointLeft(18)
            is SwapIntent.Swap -> {
                val out = convert(chain, i.listVersion, i.tokenIn, i.tokenOut, i.amountIn, i.fee1)
                if (out == null || out < i.minGross) return FlashCliCodec.CONFIRM_MARKER +
                    FlashCliCodec.CONF_SUBTYPE_NOT_SWAPPED + "1" + "%05d".format(refOf(raw, BigInteger.valueOf(100_000)))
                BigDecimal(SwapMath.expectedNet(out, SwapFee.entry(i.feeVer)?.bips ?: 0))
                    .movePointLeft(coin(chain, i.listVersion, i.tokenOut)!!.second)
            }
        }
        return FlashCliCodec.CONFIRM_MARKER + FlashCliCodec.CONF_SUBTYPE_SWAPPED + expDigits(got, 7, 5)
    }

    /** Symbol and decimals of a listed or native coin. */
    private fun coin(chain: SwapChains.Chain, lv: Int, r: TokenRef): Pair<String, Int>? = when (r) {
        TokenRef.Native -> chain.nativeSymbol to 18
        is TokenRef.Listed -> SwapTokens.byIndex(lv, chain.chainId, r.index)?.let { it.symbol to it.decimals }
        else -> null
    }

    /** [amount] of one coin in the other at the [prices] ratio, less the pool fee; null with no pool. */
    private fun convert(chain: SwapChains.Chain, lv: Int, tin: TokenRef, tout: TokenRef, amount: BigInteger, fee: Int): BigInteger? {
        val (a, ad) = coin(chain, lv, tin) ?: return null
        val (b, bd) = coin(chain, lv, tout) ?: return null
        val pa = prices[a] ?: return null
        val pb = prices[b] ?: return null
        return BigDecimal(amount).movePointLeft(ad).multiply(pa).divide(pb, MathContext.DECIMAL64)
            .multiply(BigDecimal.ONE - BigDecimal(fee).movePointLeft(6)).movePointRight(bd).toBigInteger()
    }

    /** The reply blob to a quote request in QuoteRequest's layout: a price, or a refusal (status, tag). */
    private fun quote(frame: String): ByteArray {
        val body = frame.dropLast(5)
        val tag = frame.takeLast(5).toInt()
        val tagBytes = byteArrayOf((tag shr 8).toByte(), tag.toByte())
        var i = 3 // code and version
        i += if (body[i] == '1') 3 + body.substring(i + 1, i + 3).toInt() else 1 // callback number
        val chain = SwapChains.ALL.firstOrNull { it.code == body.substring(i, i + 2) }
        val lv = body.substring(i + 2, i + 4).toInt()
        i += 4
        fun ref(): TokenRef = when (body[i]) {
            '0' -> TokenRef.Native.also { i += 1 }
            '1' -> TokenRef.Listed(body.substring(i + 1, i + 4).toInt()).also { i += 4 }
            else -> TokenRef.Custom(FlashCliCodec.digitsToBytes("020" + body.substring(i + 1, i + 50))).also { i += 50 }
        }
        val tin = ref()
        val tout = ref()
        val n = body.substring(i, i + 2).toInt()
        val amount = BigInteger(body.substring(i + 2, i + 2 + n))
        i += 2 + n
        val fee = if ((body[i] - '0') and 1 != 0) QuoteRequest.FEE_TIERS[body[i + 1] - '1'] else 3000
        if (chain == null) return byteArrayOf(4) + tagBytes
        val wrap = setOf(tin, tout) == setOf(TokenRef.Native, TokenRef.Listed(SwapTokens.wrappedIndex(lv, chain.chainId)))
        var m = (if (wrap) amount else convert(chain, lv, tin, tout, amount, fee)) ?: return byteArrayOf(1) + tagBytes
        var exp = 0
        while (m >= BigInteger.valueOf(1_000_000_000)) { m /= BigInteger.TEN; exp++ }
        val feeIdx = if (wrap) 0 else QuoteRequest.FEE_TIERS.indexOf(fee)
        // Allowance bits: 3 not needed (native coin or wrap), else what the owner allowed the router: 2 enough, 1 part, 0 none.
        val token = when (tin) { is TokenRef.Listed -> SwapTokens.byIndex(lv, chain.chainId, tin.index)?.address; is TokenRef.Custom -> Hlp.toHex(tin.address); else -> null }
        val given = allowances.entries.firstOrNull { (k, _) -> k.split(" ").let { it[0].equals(token, true) &&
            it[2].equals(chain.router, true) && body.contains(Hlp.bytesToDigits(Hlp.hex(it[1]))) } }?.value ?: BigInteger.ZERO
        val allow = if (wrap || tin == TokenRef.Native) 3 else if (given >= amount) 2 else if (given.signum() > 0) 1 else 0
        val route = feeIdx or (if (wrap) 0x20 else 0) or (allow shl 6)
        val have = addressIn(body, balances.keys)?.let { balances[it] } ?: BigDecimal.ZERO
        val balanceOk = tin != TokenRef.Native || BigDecimal(amount).movePointLeft(18) <= have
        val nonce = nonceIn(body, chain.chainId)
        return byteArrayOf(0) + tagBytes + byteArrayOf(route.toByte(), ((tier shl 4) or (if (balanceOk) 1 else 0)).toByte()) +
            Wire.varint(m) + byteArrayOf(exp.toByte()) + Wire.varint(BigInteger.ZERO) +
            Wire.varint(BigInteger.valueOf(if (wrap) 30L else 150L)) + Wire.varint(BigInteger.valueOf(nonce))
    }

    /** The signed plan (DialPlanEcho's layout, then the signature over the token) for a line-numbers
     *  request's body: K, the call-back number when K is 1, the country's two character codes, the token. */
    private fun plan(body: String): ByteArray {
        val at = if (body[2] == '1') 5 + body.substring(3, 5).toInt() else 3
        val country = body.substring(at, at + 4).chunked(2).map { it.toInt().toChar() }.joinToString("")
        val numbers = planNumbers[country] ?: emptyList()
        val out = ByteArrayOutputStream()
        out.write(planVersion shr 8); out.write(planVersion); out.write(country.toByteArray())
        out.write(planCaps shr 8); out.write(planCaps); out.write(numbers.size)
        for (n in numbers) { out.write(n.length); out.write(n.toByteArray()) }
        out.write(0); out.write(0) // no balance line, no latest version
        val signer = Ed25519Signer().apply { init(true, planKey) }
        val msg = DialPlanSig.message(body.substring(at + 4), out.toByteArray())
        signer.update(msg, 0, msg.size)
        return out.toByteArray() + signer.generateSignature()
    }

    /** The series answering a full-state request (body without its CRC) in the format it asks for. */
    private fun fullState(body: String): List<String> {
        val code = body.substring(2, 4)
        val kind = body[4] - '0'
        var at = 5
        fun field(): String { val n = body.substring(at, at + 2).toInt(); at += 2 + n; return body.substring(at - n, at) }
        if (kind == 3 || kind == 5) field() // the call-back number
        field() // the amount: every coin is listed
        val option = if (kind >= 4) FlashCliCodec.digitsToBytes(field()) else ByteArray(0)
        val own = body.substring(at)
        val prev = option.contentEquals(byteArrayOf(Bch.OPT_PREV.toByte()))
        val out = ByteArrayOutputStream()
        fun varint(v: Long) = out.write(Leb128.write(v))
        fun prevTxs(list: List<Coin>) = list.forEach { varint(it.prevHex!!.length / 2L); out.write(Hlp.hex(it.prevHex)) }
        fun held(digits: String) = accounts.entries.firstOrNull { FullStateFlashRequestFrame.own(code, it.key) == digits }?.value
        val payee = if (option.isEmpty()) null else Hlp.bytesToDigits(option)
        val fmt = when (code) {
            "01", "13", "14", "16" -> {
                val list = coins.entries.firstOrNull { FullStateFlashRequestFrame.own(code, it.key) == own }?.value ?: emptyList()
                varint((if (code == "16") adaParams else feeRate) shl 5 or list.size.toLong())
                for (u in list) {
                    out.write(Hlp.hex(u.txid))
                    if (u.vout < 255) out.write(u.vout) else { out.write(0xFF); varint(u.vout.toLong()) }
                    varint(u.value)
                }
                // BTC and LTC mark the previous transactions plain (mode 0); DOGE has no mode byte.
                if (prev && code != "14") out.write(0)
                if (prev) prevTxs(list)
                if (prev) 3 else 2
            }
            "15" -> {
                val list = coins.entries.firstOrNull { Bch.ownPkh(it.key)?.let(Hlp::bytesToDigits) == own }?.value ?: emptyList()
                out.write(1); out.write(if (prev) Bch.OPT_PREV else 0)
                varint(feeRate * 1000); varint(list.size.toLong())
                for (u in list) { out.write(Hlp.hex(u.txid)); varint(u.vout.toLong()); varint(u.value) }
                if (prev) { out.write(0); prevTxs(list) }
                2
            }
            "52" -> {
                // An address it holds nothing for is an account that has not received yet.
                val st = nano.entries.firstOrNull { Nano.pubOf(it.key)?.let(Hlp::bytesToDigits) == own }?.value
                    ?: Nano.State("", false, false, ByteArray(32), BigInteger.ZERO, ByteArray(32), emptyList())
                // At most the pending blocks asked for; the rest are marked as more.
                val max = option.firstOrNull()?.toInt() ?: st.pending.size
                out.write(Nano.encodeState(if (st.pending.size <= max) st
                    else Nano.State(st.address, st.opened, true, st.frontier, st.balance, st.rep, st.pending.take(max))))
                2
            }
            "53" -> {
                // Midnight's book: the largest coins a send can take.
                val list = midnightCoins(FlashCliCodec.digitsToBytes(own)).sortedByDescending { it.value }.take(Midnight.MAX_INPUTS)
                out.write(1); out.write(list.size)
                for (u in list) { out.write(Hlp.hex(u.txid)); varint(u.vout.toLong()); varint(u.value) }
                2
            }
            "18", "19", "20", "21", "22" -> {
                val chain = AcctChains.Chain.ofCode(code)!!
                val key = FlashCliCodec.digitsToBytes(own).let { if (chain == AcctChains.Chain.TON) TonWallet.walletHash(it) else it }
                val s = acctStates.values.firstOrNull { it.chain == chain && acctKey(it)?.contentEquals(key) == true } ?: return listOf(refused)
                // The payee named (its sync bytes) is checked; it is there when the line holds its account.
                val to = acctStates.values.firstOrNull { it.chain == chain && option.isNotEmpty() &&
                    AcctChains.parsePayee(chain, it.address)?.syncBytes?.contentEquals(option) == true }
                val checked = option.isNotEmpty()
                fun big(v: BigInteger) = out.write(Leb128.write(v))
                fun bits(vararg b: Boolean) = out.write(b.foldIndexed(0) { i, f, x -> if (x) f or (1 shl i) else f })
                val now = System.currentTimeMillis() / 1000
                out.write(1)
                when (s) {
                    is AcctChains.AtomState -> { bits(s.exists, s.pubOnChain); big(s.accountNumber); big(s.sequence); big(s.balance)
                        varint(s.gas); big(s.fee); out.write(s.chainId.length); out.write(s.chainId.toByteArray()) }
                    is AcctChains.XlmState -> { bits(s.exists, checked, (to as? AcctChains.XlmState)?.exists == true)
                        big(s.seq); varint(s.feeBid); big(s.balance); big(s.minBalance); big(s.baseReserve); varint(now) }
                    is AcctChains.TonState -> { val d = to as? AcctChains.TonState
                        bits(s.deployed, s.hasBalance, s.frozen, s.unsupported, checked, d?.deployed == true,
                            d?.deployed == false, checked && d == null)
                        varint(s.seqno); big(s.balance); big(s.feeReserve); varint(now) }
                    is AcctChains.XtzState -> { bits(s.revealed, s.allocated, checked, (to as? AcctChains.XtzState)?.allocated == true)
                        big(s.counter); out.write(s.branch); varint(s.level); big(s.balance); varint(s.fee); varint(s.gas); varint(s.storage)
                        if (!s.revealed) { varint(s.revealFee!!); varint(s.revealGas!!) }
                        blocks[s.level] = s.branch }
                    is AcctChains.NearState -> { bits(s.exists, s.fullAccess, checked, (to as? AcctChains.NearState)?.exists == true)
                        big(s.nonce); out.write(s.blockHash); big(s.height); big(s.balance); big(s.storageUsage); big(s.gasPrice)
                        blocks[s.height.toLong()] = s.blockHash }
                }
                2
            }
            "12" -> {
                val a = held(own) ?: Account(0)
                // The sequence, the last ledger the payment may land in (20 on), the fee.
                varint(a.sequence); varint(ledger + 20); varint(xrpFee)
                // With the payee: the balance, objects owned, and the payee's state (1 an account,
                // 2 none yet) with its flags.
                if (payee != null) {
                    varint(a.balance); varint(a.owned)
                    out.write(held(payee)?.let { 1 or (it.flags shl 2) } ?: 2)
                }
                if (payee == null) 2 else 3
            }
            "11" -> {
                // The reference block: the head's height bytes 6-8 and its id's bytes 8-16.
                out.write(tronBlock, 6, 10)
                // With the payee: balances, the daily free bandwidth, energy, prices, and the payee's state (1 an account,
                // 2 none yet), 4 when it holds USDT, 8 when the own account isn't activated.
                if (payee != null) {
                    val a = held(own); val p = held(payee)
                    listOf(a?.balance ?: 0, a?.token ?: 0, 600L, a?.energy ?: 0, tronPrices.first, tronPrices.second).forEach { varint(it) }
                    out.write((if (p == null) 2 else 1) or (if (p?.token != null) 4 else 0) or (if (a == null) 8 else 0))
                }
                if (payee == null) 2 else 3
            }
            "10" -> {
                // The source (0 its durable nonce, 3 none set up), then the lamports; with the payee the
                // USDC section (0x04), and a token account's rent when the payee has none (0x08).
                val a = held(own)
                val open = payee != null && held(payee)?.token == null
                out.write((if (a?.nonce != null) 0 else 3) or (if (payee != null) 4 else 0) or (if (open) 8 else 0))
                a?.nonce?.let { out.write(it) }
                varint(a?.balance ?: 0)
                if (payee != null) varint(a?.token ?: 0)
                if (open) varint(2_039_280)
                2
            }
            else -> return listOf(FlashCliCodec.REQUEST_NOT_READ_MARKER + FlashCliCodec.NOT_READ_UNKNOWN + "000000")
        }
        return series(out.toByteArray(), fmt)
    }

    /** A v2 series (FlashCliCodec): a header call with the digit count, CRC and format, then one
     *  call per ten digits, its first digit told by the prefix and a wrapping sequence digit. */
    private fun series(blob: ByteArray, fmt: Int): List<String> {
        val digits = Hlp.bytesToDigits(blob)
        val head = FlashCliCodec.FLASH2_HEADER_PREFIX + fmt + "%04d".format(digits.length) + "%05d".format(Hlp.crc16(digits))
        return listOf(head) + digits.chunked(FlashCliCodec.FLASH2_DATA_WIDTH).mapIndexed { k, d ->
            val p = d.padEnd(FlashCliCodec.FLASH2_DATA_WIDTH, '0')
            FlashCliCodec.FLASH2_DATA_PREFIXES[p[0] - '0'] + (k % 10) + p.substring(1)
        }
    }

    /** The held address whose digits stand in the frame: a hex address's bytes (Hlp.bytesToDigits), another
     *  as its balance request carries it (BalanceFrame: a Litecoin, Dogecoin or Cardano key hash, a Midnight
     *  address, a Bitcoin witness program). */
    private fun addressIn(body: String, held: Set<String>): String? = held.firstOrNull { a ->
        (runCatching { Hlp.bytesToDigits(Hlp.hex(a)) }.getOrNull()
            ?: listOf("Litecoin", "Dogecoin", "Cardano", "Midnight").firstNotNullOfOrNull { BalanceFrame.altPayload(it, a)?.drop(3) }
            ?: runCatching { Hlp.bytesToDigits(BtcTx.addressToScriptPubKey(BtcTx.Coin.BITCOIN, a).copyOfRange(2, 22)) }.getOrNull())
            ?.let { body.contains(it) } == true
    }

    /** exp(1) + mantissa([width] digits), value = mantissa x 10^(exp - [bias]). */
    private fun expDigits(v: BigDecimal, bias: Int = 6, width: Int = 6): String {
        for (exp in 0..9) {
            val m = v.scaleByPowerOfTen(bias - exp)
            if (m.signum() == 0) return "0".repeat(width + 1)
            if (m < BigDecimal.TEN.pow(width)) return "$exp" + m.toBigInteger().toString().padStart(width, '0')
        }
        return "9".repeat(width + 1)
    }
}
