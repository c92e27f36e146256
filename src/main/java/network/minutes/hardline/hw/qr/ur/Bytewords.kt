/*
 * Converts byte arrays to and from Bytewords text in three styles: words separated by spaces,
 * words separated by hyphens, or a minimal form of two letters per byte. Each byte selects a
 * four-letter slice of the word table. encode appends a big-endian CRC-32 of the data before
 * mapping. decode maps the text back through one of two lookup tables, both built once from that
 * same table, then checks and strips the four CRC bytes. Bad length, unknown words and checksum
 * mismatches all throw UrException.
 */
package network.minutes.hardline.hw.qr.ur

import java.util.zip.CRC32

/**
 * Bytewords coding: each byte maps to a four-letter word from a fixed
 * 256-entry list, and the encoded text carries a trailing CRC-32 of the data.
 * The minimal form keeps only the first and last letter of each word.
 */
internal object Bytewords {
    // Word table, indexed by byte value.
    private val WORDS = (
        "ableacidalsoapexaquaarchatomauntawayaxisbackbaldbarnbeltbetabiasbluebody" +
        "bragbrewbulbbuzzcalmcashcatschefcityclawcodecolacookcostcruxcurlcuspcyan" +
        "darkdatadaysdelidicedietdoordowndrawdropdrumdulldutyeacheasyechoedgeepic" +
        "evenexamexiteyesfactfairfernfigsfilmfishfizzflapflewfluxfoxyfreefrogfuel" +
        "fundgalagamegeargemsgiftgirlglowgoodgraygrimgurugushgyrohalfhanghardhawk" +
        "heathelphighhillholyhopehornhutsicedideaidleinchinkyintoirisironitemjade" +
        "jazzjoinjoltjowljudojugsjumpjunkjurykeepkenokeptkeyskickkilnkingkitekiwi" +
        "knoblamblavalazyleaflegsliarlimplionlistlogoloudloveluaulucklungmainmany" +
        "mathmazememomenumeowmildmintmissmonknailnavyneednewsnextnoonnotenumbobey" +
        "oboeomitonyxopenovalowlspaidpartpeckplaypluspoempoolposepuffpumapurrquad" +
        "quizraceramprealredorichroadrockroofrubyruinrunsrustsafesagascarsetssilk" +
        "skewslotsoapsolosongstubsurfswantacotasktaxitenttiedtimetinytoiltombtoys" +
        "triptunatwinuglyundouniturgeuservastveryvetovialvibeviewvisavoidvowswall" +
        "wandwarmwaspwavewaxywebswhatwhenwhizwolfworkyankyawnyellyogayurtzapszero" +
        "zestzinczonezoom"  // exactly 1024 characters: 256 four-letter words
    )

    /**
     * Byte value b (0..255) selects characters 4b to 4b+3, so b = 3 gives substring(12, 16);
     * callers must pass the unsigned value.
     */
    private fun word(byte: Int): String {
        val i = byte * 4
        return WORDS.substring(i, i + 4)
    }

    /** first*26 + last → byte, for the minimal (two letters per byte) form; -1 if unused. */
    private val minimalIndex = IntArray(26 * 26) { -1 }.also { ix ->
        for (byte in 0..255) {
            // The key packs the first and last letters into 0..675, so a word starting with 'c'
            // and ending with 'e' lands at 2*26+4 = 56.
            val w = word(byte)
            val first = w[0] - 'a'
            val last = w[3] - 'a'
            ix[first * 26 + last] = byte
        }
    }

    /**
     * Reverse lookup for the whole-word styles, giving each word's byte value.
     */
    private val fullIndex: Map<String, Int> =
        (0..255).associateBy { word(it) }

    fun crc32(data: ByteArray): Long {
        val c = CRC32()
        c.update(data)
        return c.value
    }

    /**
     * Splits the CRC into four bytes with the most significant first, so 0x12345678 becomes 12 34
     * 56 78.
     */
    fun crc32Bytes(data: ByteArray): ByteArray {
        val crc = crc32(data)
        return byteArrayOf(
            (crc ushr 24).toByte(), (crc ushr 16).toByte(),
            (crc ushr 8).toByte(), crc.toByte(),
        )
    }

    enum class Style { STANDARD, URI, MINIMAL }

    /** Encode data plus its four CRC bytes. */
    fun encode(style: Style, data: ByteArray): String {
        val withCrc = data + crc32Bytes(data)
        return when (style) {
            // toUByte turns a signed byte such as -1 into 255 before it indexes the word table.
            Style.STANDARD -> withCrc.joinToString(" ") { word(it.toUByte().toInt()) }
            Style.URI -> withCrc.joinToString("-") { word(it.toUByte().toInt()) }
            Style.MINIMAL -> buildString(withCrc.size * 2) {
                for (b in withCrc) {
                    val w = word(b.toUByte().toInt())
                    append(w[0]); append(w[3])
                }
            }
        }
    }

    /** Decode and verify the trailing CRC-32; returns the data without it. */
    fun decode(style: Style, text: String): ByteArray {
        val t = text.lowercase()
        val all = when (style) {
            Style.STANDARD, Style.URI -> {
                val sep = if (style == Style.STANDARD) ' ' else '-'
                t.split(sep).map {
                    fullIndex[it] ?: throw UrException("invalid byteword")
                }.let { ByteArray(it.size) { i -> it[i].toByte() } }
            }
            Style.MINIMAL -> {
                // Each byte takes exactly two letters, so a text of odd length cannot be split
                // into bytes.
                if (t.length % 2 != 0) throw UrException("invalid minimal bytewords length")
                ByteArray(t.length / 2) { i ->
                    val a = t[i * 2] - 'a'
                    val b = t[i * 2 + 1] - 'a'
                    // Characters outside a to z would fall outside the 26-by-26 index, so they are
                    // rejected before the lookup.
                    if (a !in 0..25 || b !in 0..25) throw UrException("invalid byteword")
                    val byte = minimalIndex[a * 26 + b]
                    if (byte < 0) throw UrException("invalid byteword")
                    byte.toByte()
                }
            }
        }
        // At least one data byte plus the four CRC bytes is required; the last four bytes are then
        // compared with a CRC freshly computed over the rest.
        if (all.size < 5) throw UrException("bytewords too short")
        val body = all.copyOfRange(0, all.size - 4)
        val check = all.copyOfRange(all.size - 4, all.size)
        if (!crc32Bytes(body).contentEquals(check))
            throw UrException("bytewords checksum mismatch")
        return body
    }
}
