/*
 * Builds and signs TON wallet_v4r2 transfers, and serializes cells to and from bag-of-cells bytes.
 * Fields feeds signingCell, which wraps internalMsg; sign hashes that cell, signs the hash and
 * passes the signature to externalMsg and compact. Cell hashes are computed lazily and cached; the
 * BoC writer and parser both rely on every reference pointing to a later cell index. The embedded
 * code cell is parsed once and checked against a fixed hash, and walletHash builds the stateInit
 * around it. Addresses are parsed from raw "wc:hex" or 48-character base64 text, and formatted
 * back with a CRC-16 checksum.
 */
package network.minutes.hardline.crypto

import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64

/**
 * TON wallet_v4r2 single-message compact builder.
 */
object TonWallet {

    const val WALLET_ID = 698983191L
    const val SEND_MODE = 3
    const val SEND_ALL_MODE = 128 + 2
    const val MEMO_MAX = 120
    const val STATE_INIT_BITS = "00110"
    const val ADDR_NONE = "00"

    /** wallet_v4r2 code cell (BoC, base64). */
    private const val V4R2_CODE_B64 =
        "te6cckECFAEAAtQAART/APSkE/S88sgLAQIBIAIPAgFIAwYC5tAB0NMDIXGwkl8E4CLXScEgkl8E" +
        "4ALTHyGCEHBsdWe9IoIQZHN0cr2wkl8F4AP6QDAg+kQByMoHy//J0O1E0IEBQNch9AQwXIEBCPQK" +
        "b6Exs5JfB+AF0z/IJYIQcGx1Z7qSODDjDQOCEGRzdHK6kl8G4w0EBQB4AfoA9AQw+CdvIjBQCqEh" +
        "vvLgUIIQcGx1Z4MesXCAGFAEywUmzxZY+gIZ9ADLaRfLH1Jgyz8gyYBA+wAGAIpQBIEBCPRZMO1E" +
        "0IEBQNcgyAHPFvQAye1UAXKwjiOCEGRzdHKDHrFwgBhQBcsFUAPPFiP6AhPLassfyz/JgED7AJJf" +
        "A+ICASAHDgIBIAgNAgFYCQoAPbKd+1E0IEBQNch9AQwAsjKB8v/ydABgQEI9ApvoTGACASALDAAZ" +
        "rc52omhAIGuQ64X/wAAZrx32omhAEGuQ64WPwAARuMl+1E0NcLH4AFm9JCtvaiaECAoGuQ+gIYRw" +
        "1AgIR6STfSmRDOaQPp/5g3gSgBt4EBSJhxWfMYQE+PKDCNcYINMf0x/THwL4I7vyZO1E0NMf0x/T" +
        "//QE0VFDuvKhUVG68qIF+QFUEGT5EPKj+AAkpMjLH1JAyx9SMMv/UhD0AMntVPgPAdMHIcAAn2xR" +
        "kyDXSpbTB9QC+wDoMOAhwAHjACHAAuMAAcADkTDjDQOkyMsfEssfy/8QERITAG7SB/oA1NQi+QAF" +
        "yMoHFcv/ydB3dIAYyMsFywIizxZQBfoCFMtrEszMyXP7AMhAFIEBCPRR8qcCAHCBAQjXGPoA0z/I" +
        "VCBHgQEI9FHyp4IQbm90ZXB0gBjIywXLAlAGzxZQBPoCFMtqEssfyz/Jc/sAAgBsgQEI1xj6ANM/" +
        "MFIkgQEI9Fnyp4IQZHN0cnB0gBjIywXLAlAFzxZQA/oCE8tqyx8Syz/Jc/sAAAr0AMntVAj45Sg="

    /** Canonical v4r2 code hash — pins the embedded cell's byte-exactness. */
    const val V4R2_CODE_HASH = "feb5ff6820e2ff0d9483e7e0d62c817d846789fb4ae580c878866d959dabd5c0"

    /**
     * Decoded on first use; the hash check makes any change to the base64 text fail here rather
     * than produce a different wallet address.
     */
    val V4R2_CODE: Cell by lazy {
        val c = fromBoc(Base64.getDecoder().decode(V4R2_CODE_B64))
        require(hex(c.hash) == V4R2_CODE_HASH) { "v4R2 code hash mismatch" }
        c
    }

    // ---- hashing / crc ----------------------------------------------------------

    class Cell(val bits: String, val refs: List<Cell> = emptyList()) {
        init {
            // A cell holds at most 1023 data bits and 4 references; every builder below depends on
            // this check to reject oversized layouts.
            require(bits.length <= 1023 && refs.size <= 4) { "cell overflow" }
        }

        /**
         * Returns the refs count, the bit-length descriptor and the padded data bytes, as used by
         * both the hash and the BoC writer.
         */
        fun descriptor(): Triple<Int, Int, ByteArray> {
            var b = bits
            if (b.length % 8 != 0) {
                // An incomplete last byte gets a "1" followed by zeros: 5 bits "10110" become
                // "10110100".
                b += "1" + "0".repeat(7 - b.length % 8)
            }
            val d1 = refs.size
            // This is floor plus ceiling of bits/8, so it is odd exactly when the last byte is
            // padded: 5 bits give 0+1=1, while 8 bits give 1+1=2.
            val d2 = (bits.length / 8) + ((bits.length + 7) / 8)
            val out = ByteArray(b.length / 8)
            for (i in out.indices) {
                out[i] = b.substring(i * 8, i * 8 + 8).toInt(2).toByte()
            }
            return Triple(d1, d2, out)
        }

        val depth: Int by lazy {
            // A leaf has depth 0 and every other cell has 1 + its deepest child; the value is
            // cached and feeds the parent hash.
            if (refs.isEmpty()) 0 else 1 + refs.maxOf { it.depth }
        }

        /**
         * SHA-256 over both descriptor bytes, the data, each ref's depth as two big-endian bytes,
         * then each ref's hash, in ref order.
         */
        val hash: ByteArray by lazy {
            val (d1, d2, data) = descriptor()
            val md = MessageDigest.getInstance("SHA-256")
            md.update(d1.toByte())
            md.update(d2.toByte())
            md.update(data)
            for (r in refs) {
                md.update(((r.depth ushr 8) and 0xff).toByte())
                md.update((r.depth and 0xff).toByte())
            }
            for (r in refs) md.update(r.hash)
            md.digest()
        }
    }

    /**
     * Bitwise CRC-16 with polynomial 0x1021, zero start value, most significant bit first; the
     * result stays within 16 bits.
     */
    fun crc16(data: ByteArray): Int {
        var crc = 0
        for (b in data) {
            crc = crc xor ((b.toInt() and 0xff) shl 8)
            for (i in 0 until 8) {
                crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
                crc = crc and 0xffff
            }
        }
        return crc
    }

    /**
     * Lookup table for the reflected CRC-32C polynomial, one entry per byte value.
     */
    private val CRC32C: IntArray = IntArray(256) { idx ->
        var c = idx
        repeat(8) { c = if (c and 1 == 1) (c ushr 1) xor 0x82f63b78.toInt() else c ushr 1 }
        c
    }

    fun crc32c(b: ByteArray): Int {
        // Starts at all ones and inverts the result, as CRC-32C requires.
        var crc = 0xffffffff.toInt()
        for (x in b) {
            crc = CRC32C[(crc xor (x.toInt() and 0xff)) and 0xff] xor (crc ushr 8)
        }
        return crc xor 0xffffffff.toInt()
    }

    /**
     * Writes the low `bytes` bytes of n in big-endian order, dropping higher bytes: n=258 with
     * bytes=2 gives 01 02.
     */
    private fun beN(n: Long, bytes: Int): ByteArray {
        val out = ByteArray(bytes)
        var x = n
        for (i in bytes - 1 downTo 0) {
            out[i] = (x and 0xff).toByte()
            x = x ushr 8
        }
        return out
    }

    private fun bytesFor(n: Long): Int {
        var s = 1
        // Smallest byte count whose range exceeds n: 255 needs 1 byte and 256 needs 2.
        while (n >= 1L shl (8 * s)) s++
        return s
    }

    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    private fun unhex(s: String): ByteArray {
        val n = s.length / 2
        val out = ByteArray(n)
        for (i in 0 until n) {
            out[i] = ((s[i * 2].digitToInt(16) shl 4) or s[i * 2 + 1].digitToInt(16)).toByte()
        }
        return out
    }

    // ---- BoC serializer -----------------------------------------------------------

    private fun toBocKey(cell: Cell): String =
        cell.hash.joinToString("") { "%02x".format(it) }

    /**
     * Depth-first, parent before children, with cells deduplicated by hash, so a shared subtree is
     * stored once and the root gets index 0.
     */
    private fun toBocVisit(pos: HashMap<String, Int>, list: ArrayList<Cell>, cell: Cell) {
        val key = toBocKey(cell)
        if (pos.containsKey(key)) return
        pos[key] = list.size
        list.add(cell)
        for (r in cell.refs) toBocVisit(pos, list, r)
    }

    fun toBoc(root: Cell): ByteArray {
        val cells = ArrayList<Cell>()
        val pos = HashMap<String, Int>()
        toBocVisit(pos, cells, root)
        for (c in cells) {
            // The layout needs every reference to point to a later index; the parser below
            // enforces the same rule.
            for (r in c.refs) require(pos[toBocKey(r)]!! > pos[toBocKey(c)]!!) { "non-forward ref" }
        }
        val refSize = bytesFor(cells.size.toLong())
        val recs = ArrayList<ByteArray>()
        for (c in cells) {
            val (d1, d2, data) = c.descriptor()
            // Each record is d1, d2, the data bytes and then each ref's index in refSize bytes.
            var buf = byteArrayOf(d1.toByte(), d2.toByte()) + data
            for (r in c.refs) buf += beN(pos[toBocKey(r)]!!.toLong(), refSize)
            recs.add(buf)
        }
        val total = recs.sumOf { it.size }.toLong()
        val offSize = bytesFor(total)
        // BoC magic prefix, then a flags byte with 0x40 for the trailing CRC, plus the width of
        // cell indices.
        var out = byteArrayOf(0xb5.toByte(), 0xee.toByte(), 0x9c.toByte(), 0x72)
        out += (0x40 or refSize).toByte()
        out += offSize.toByte()
        out += beN(cells.size.toLong(), refSize)
        out += beN(1, refSize)                   // roots
        out += beN(0, refSize)                   // absent
        out += beN(total, offSize)
        out += beN(0, refSize)                   // root index
        for (r in recs) out += r
        // The CRC covers every byte before it and is appended little-endian.
        val crc = crc32c(out)
        out += byteArrayOf(
            (crc and 0xff).toByte(), ((crc ushr 8) and 0xff).toByte(),
            ((crc ushr 16) and 0xff).toByte(), ((crc ushr 24) and 0xff).toByte(),
        )
        return out
    }

    // ---- BoC parser ------------------------------------------------------------------

    private fun fromBocRd(r: Leb128.Reader, n: Int): Int {
        var v = 0
        // Reads n bytes as a big-endian number; four bytes can wrap into a negative Int, which is
        // why the magic check below compares against a wrapped constant too.
        for (i in 0 until n) v = v * 256 + r.u8()
        return v
    }

    fun fromBoc(buf: ByteArray): Cell {
        val r = Leb128.Reader(buf)
        require(fromBocRd(r, 4) == 0xb5ee9c72.toInt()) { "not a BoC" }
        val fl = r.u8()
        // Flag bit 0x80 marks an offset index, which is skipped; 0x40 marks a trailing CRC; the
        // low 3 bits give the index width.
        val hasIdx = fl and 0x80 != 0
        val hasCrc = fl and 0x40 != 0
        val sizeB = fl and 0x07
        require(fl and 0x20 == 0 && sizeB in 1..4) { "unsupported BoC" }
        val offB = r.u8()
        val cCount = fromBocRd(r, sizeB)
        val rCount = fromBocRd(r, sizeB)
        fromBocRd(r, sizeB) // absent
        val totalSize = fromBocRd(r, offB)
        require(rCount == 1) { "one root expected" }
        val root = fromBocRd(r, sizeB)
        if (hasIdx) r.bytes(offB * cCount)
        val start = r.pos

        val raw = ArrayList<Pair<String, IntArray>>()
        for (i in 0 until cCount) {
            val d1 = r.u8()
            val d2 = r.u8()
            // Only ordinary cells are accepted: the 0x08 bit and any level bits above bit 4 are
            // rejected.
            require(d1 and 0x08 == 0 && (d1 ushr 5) == 0) { "exotic or levelled cell" }
            // An odd descriptor means a padded last byte, so d2=1 reads one byte and d2=2 also
            // reads one.
            val byteLen = (d2 + 1) / 2
            val buf2 = r.bytes(byteLen)
            var bits = bBytes(buf2)
            // Removes the last "1" and everything after it, undoing the padding added by
            // descriptor.
            if (d2 % 2 == 1) { // trim the completion tag
                val j = bits.lastIndexOf('1')
                require(j >= 0) { "bad completion tag" }
                bits = bits.substring(0, j)
            }
            val ns = IntArray(d1 and 0x07) { fromBocRd(r, sizeB) }
            raw.add(Pair(bits, ns))
        }
        // The records must take exactly the number of bytes declared in the header.
        require(r.pos - start == totalSize) { "BoC size mismatch" }
        if (hasCrc) {
            val body = r.pos
            val crc = r.bytes(4)
            val calc = crc32c(buf.copyOfRange(0, body))
            require(crc.contentEquals(
                byteArrayOf(
                    (calc and 0xff).toByte(), ((calc ushr 8) and 0xff).toByte(),
                    ((calc ushr 16) and 0xff).toByte(), ((calc ushr 24) and 0xff).toByte(),
                )
            )) { "BoC CRC" }
        }
        r.end("BoC")
        val cells = arrayOfNulls<Cell>(cCount)
        // Built from the last index backwards, so every ref, which must have a higher index,
        // already exists when its parent is made.
        for (i in cCount - 1 downTo 0) {
            val (bits, ns) = raw[i]
            val refs = ns.map { idx ->
                require(idx > i)
                cells[idx]!!
            }
            cells[i] = Cell(bits, refs)
        }
        return cells[root]!!
    }

    /**
     * The account address hash is the hash of the stateInit for this public key.
     */
    fun walletHash(pub32: ByteArray): ByteArray {
        return stateInit(pub32).hash
    }

    // ---- message construction ----------------------------------------------------

    private fun commentCell(comment: String): Cell =
        Cell(bUint(0L, 32) + bBytes(comment.toByteArray()))

    /** The wallet's account stateInit cell (code + data). */
    fun stateInit(pub32: ByteArray): Cell =
        Cell(STATE_INIT_BITS, listOf(V4R2_CODE, dataCell(pub32)))

    /** wallet_v4r2 data cell: seqno 0, walletId, pubkey, plugins-dict empty (0). */
    fun dataCell(pub32: ByteArray): Cell =
        Cell(bUint(0L, 32) + bUint(WALLET_ID, 32) + bBytes(pub32) + "0")

    fun internalMsg(f: Fields): Cell {
        // Bit 0 opens an internal message; then ihr_disabled is set to 1, the bounce flag follows,
        // bounced is 0 and the source is addr_none.
        val hdr = "01" + (if (f.bounce) "1" else "0") + "000"
        val dest = bAddrStd(f.destWc, f.destHash)
        val value = bCoins(f.amount)
        // Empty extra-currency bit, zero ihr and forward fees, and zero logical time and creation
        // time.
        val tail = "0" + bCoins(BigInteger.ZERO) + bCoins(BigInteger.ZERO) + bUint(0L, 64) + bUint(0L, 32)
        val full = hdr + dest + value + tail
        // The memo goes into a cell that starts with 32 zero bits followed by its UTF-8 bytes.
        val comment = if (f.memo.isNotEmpty()) commentCell(f.memo) else Cell("")
        // no init, then the body either inline ("0") or as a ref ("1")
        return if (1021 - full.length >= comment.bits.length && comment.refs.isEmpty()) {
            // Two bits remain reserved for "no init" and "body inline", which is why the free room
            // is 1021 bits rather than 1023.
            Cell(full + "00" + comment.bits)
        } else {
            Cell(full + "01", listOf(comment))
        }
    }

    /** The cell whose hash the wallet key signs. */
    fun signingCell(f: Fields): Cell {
        // Only the two send modes defined above are allowed, and compact encodes the choice
        // between them as one flag bit.
        require(f.mode == SEND_MODE || f.mode == SEND_ALL_MODE) { "mode" }
        // 120 bytes give 32+960=992 comment bits, so the comment cell stays under the 1023-bit
        // limit.
        require(f.memo.toByteArray().size <= MEMO_MAX) { "comment too long" }
        // Wallet id, expiry, seqno and a zero op byte take 104 bits; the mode adds 8 more, and the
        // internal message goes in the only ref.
        val body = Cell(
            bUint(WALLET_ID, 32) +
            bUint(f.validUntil, 32) +
            bUint(f.seqno, 32) +
            bUint(0, 8) +
            bUint(f.mode.toLong(), 8),
            listOf(internalMsg(f)),
        )
        return body
    }

    /** External message carrying `sig64` (64 bytes) over the signing cell. */
    fun externalMsg(f: Fields, sig64: ByteArray): Cell {
        val body = signingCell(f)
        // External inbound header with addr_none source, the wallet's own workchain-0 address as
        // destination, and a zero import fee: 4+267+4 = 275 bits.
        val head = "1000" + bAddrStd(0, walletHash(f.pub)) + bCoins(BigInteger.ZERO)
        // The signing cell is inlined: 512 signature bits followed by its 112 bits, making 624
        // bits.
        val msgData = bBytes(sig64) + body.bits
        val refs = ArrayList<Cell>()
        val bits: String
        if (f.withInit) {
            // Init and body selector bits add 8 bits in total, so header plus data must be at most
            // 1015 bits; 275+624 = 899 fits.
            require(1020 - head.length >= msgData.length + 5) { "init does not fit inline" }
            // init present, stored inline
            bits = head + "1" + "0" + STATE_INIT_BITS
            // The same code and data refs as stateInit, placed after the inline stateInit bits.
            refs.add(V4R2_CODE)
            refs.add(dataCell(f.pub))
        } else {
            bits = head + "0"
        }
        // body: Either left (inline) — bit "0" + signature and signing-cell bits.
        if (1022 - bits.length >= msgData.length && refs.size + body.refs.size <= 4) {
            refs.addAll(body.refs)
            return Cell(bits + "0" + msgData, refs)
        }
        throw IllegalArgumentException("body does not fit inline")
    }

    // ---- signed output -----------------------------------------------------------

    class Signed(val boc: ByteArray, val compact: ByteArray, val hash: ByteArray)

    fun sign(priv32: ByteArray, f: Fields): Signed {
        /**
         * Signing is refused unless the private key derives the public key in Fields, since that
         * key also sets the wallet address.
         */
        require(Ed25519Hd.publicKey(priv32).contentEquals(f.pub)) { "key mismatch" }
        val signing = signingCell(f)
        /**
         * The signature covers the signing cell's hash, not the external message, so the same
         * signature goes into both the BoC and the compact form.
         */
        val sig = Ed25519Hd.sign(priv32, signing.hash)
        val ext = externalMsg(f, sig)
        return Signed(toBoc(ext), compact(f, sig), ext.hash)
    }

    /**
     * Compact wallet blob: version byte, public key, flags, destination hash,
     * LEB128 amount / seqno / validUntil, length-prefixed memo and the signature.
     */
    fun compact(f: Fields, sig64: ByteArray): ByteArray {
        val memo = f.memo.toByteArray()
        // Bit 0 is bounce, bit 1 is withInit, bit 2 is workchain -1 and bit 3 is the send-all
        // mode; any other mode is encoded as the default.
        val flags = (if (f.bounce) 1 else 0) or (if (f.withInit) 2 else 0) or
            (if (f.destWc == -1) 4 else 0) or (if (f.mode == SEND_ALL_MODE) 8 else 0)
        var out = byteArrayOf(1) + f.pub + byteArrayOf(flags.toByte()) + f.destHash
        out += Leb128.write(f.amount)
        out += Leb128.write(f.seqno)
        out += Leb128.write(f.validUntil)
        // One length byte; signingCell's 120-byte limit keeps it in range.
        out += byteArrayOf(memo.size.toByte())
        out += memo
        out += sig64
        return out
    }

    class Fields(
        val pub: ByteArray,
        val seqno: Long,
        val validUntil: Long,
        val mode: Int,
        val withInit: Boolean,
        val bounce: Boolean,
        val destWc: Int,
        val destHash: ByteArray,
        val amount: BigInteger,
        val memo: String,
    )

    // ---- bit encoders ------------------------------------------------------------

    fun bBytes(b: ByteArray): String = buildString(b.size * 8) {
        for (x in b) append(Integer.toBinaryString(x.toInt() and 0xff).padStart(8, '0'))
    }

    /**
     * n=0 is accepted only for zero; otherwise the value must be non-negative and fit in n bits.
     */
    fun bUint(v: BigInteger, n: Int): String {
        require(v.signum() >= 0 && v.bitLength() <= n) { "uint$n range" }
        if (n == 0) return ""
        return v.toString(2).padStart(n, '0')
    }

    fun bInt(v: Long, n: Int): String {
        val big = BigInteger.valueOf(v)
        val mod = BigInteger.ONE.shiftLeft(n)
        // Masks to n bits as two's complement: -1 in 8 bits becomes 255, so the result is
        // "11111111".
        val norm = big.and(mod.subtract(BigInteger.ONE))
        return bUint(norm, n)
    }

    fun bUint(v: Long, n: Int): String = bUint(v.toBigInteger(), n)

    /**
     * addr_std tag "10", no anycast "0", an 8-bit signed workchain and the 256-bit hash, 267 bits
     * in all.
     */
    fun bAddrStd(wc: Int, hash32: ByteArray): String = "100" + bInt(wc.toLong(), 8) + bBytes(hash32)

    fun bCoins(v: BigInteger): String {
        require(v.signum() >= 0) { "negative coins" }
        if (v.signum() == 0) return "0000"
        // Byte length comes from the hex digits: 1e9 is "3b9aca00", so 4 bytes, and 256 is "100",
        // so 2 bytes.
        val hb = (v.toString(16).length + 1) / 2
        // The length has only 4 bits, so amounts must fit in 15 bytes; zero is written as a zero
        // length with no value bytes.
        require(hb < 16) { "coins overflow" }
        return bUint(hb.toLong(), 4) + bUint(v, hb * 8)
    }

    // ---- friendly addresses ------------------------------------------------------

    /**
     * Friendly form: flags(0x11|0x51 [+0x80 test]), workchain byte, hash32,
     * crc16(first 34 bytes), base64url.
     */
    fun friendly(wc: Int, hash32: ByteArray, bounceable: Boolean, testnet: Boolean = false): String {
        // 0x11 marks a bounceable address and 0x51 a non-bounceable one, and 0x80 is added for
        // testnet.
        val flags = (if (bounceable) 0x11 else 0x51) or (if (testnet) 0x80 else 0)
        val raw = byteArrayOf(flags.toByte(), wc.toByte()) + hash32
        val crc = crc16(raw)
        // The CRC is appended big-endian, making 36 bytes that encode to 48 base64 characters
        // without padding.
        val all = raw + byteArrayOf(((crc ushr 8) and 0xff).toByte(), (crc and 0xff).toByte())
        return Base64.getUrlEncoder().encodeToString(all)
    }

    class Address(val wc: Int, val hash: ByteArray, val bounceable: Boolean, val testnet: Boolean)

    fun parseAddress(a: String): Address? {
        try {
            // A raw "workchain:64 hex" address carries no flags, so it is treated as bounceable
            // and mainnet.
            val m = Regex("^(-?\\d+):([0-9a-fA-F]{64})$").matchEntire(a)
            if (m != null) {
                val wc = m.groupValues[1].toInt()
                require(wc == 0 || wc == -1)
                return Address(wc, unhex(m.groupValues[2]), true, false)
            }
            require(a.length == 48)
            // URL-safe characters are mapped to the standard alphabet, so both base64 variants are
            // accepted.
            val raw = Base64.getDecoder().decode(a.replace('-', '+').replace('_', '/'))
            require(raw.size == 36)
            val crc = crc16(raw.copyOfRange(0, 34))
            // Both CRC bytes must match the CRC-16 of the first 34 bytes, high byte first.
            require(raw[34].toInt() and 0xff == (crc ushr 8) && raw[35].toInt() and 0xff == (crc and 0xff))
            val flags = raw[0].toInt() and 0xff
            // The testnet bit is masked off before checking the tag, and then reported separately.
            val tag = flags and 0x7f
            require(tag == 0x11 || tag == 0x51)
            val wc = raw[1].toInt() and 0xff
            val wcs = when (wc) {
                0x00 -> 0
                0xff -> -1
                else -> throw IllegalArgumentException("workchain")
            }
            return Address(wcs, raw.copyOfRange(2, 34), tag == 0x11, flags and 0x80 != 0)
        } catch (e: Exception) {
            return null
        }
    }
}
