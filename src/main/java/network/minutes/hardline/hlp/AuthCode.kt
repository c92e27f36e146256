package network.minutes.hardline.hlp

import java.util.Locale

/**
 * Parses and judges an authenticity code against the installed app.
 *
 * Code: TELRPC-AUTH:v1:<cert-sha256>:<apk-sha256>:<version>
 */
object AuthCode {
    /** SHA-256 of the publisher's current signing certificate. */
    const val TELRPC_CERT = "a0fa861735834c0cd218bcef5dc750b22abc26de46fb169ddd9b217d040b4f2d"

    /** SHA-256 of the publisher's previous signing certificate. A code naming
     *  it only counts through an [ownHistory] that ends at the current
     *  certificate — see [Result.viaHistory]. */
    const val PREVIOUS_CERT = "97c8627bd627ced2cc2e2e40b8dd2187e70f91d51f8bcca1954bd1d904fde269"

    private val HEX64 = Regex("^[0-9a-fA-F]{64}$")
    private val VERSION = Regex("^[0-9A-Za-z.\\-+]{1,32}$")

    data class Code(val cert: String, val apk: String, val version: String)
    data class Parsed(val code: Code?, val error: String?)

    /**
     * Null, any case, and colon- or space-separated input are all accepted.
     */
    @JvmStatic
    fun isTelrpcCert(s: String?): Boolean = norm(s ?: "") == TELRPC_CERT

    /** Parse a code string as shown on the website. */
    @JvmStatic
    fun parse(input: String?): Parsed {
        // Splitting on ":" means the version field can never contain a colon, and colon-separated
        // hashes are rejected.
        val parts = (input ?: "").trim().split(":")
        if (parts.size != 5 || parts[0] != "TELRPC-AUTH") {
            return Parsed(null, "This is not a Larkspur authenticity code.")
        }
        if (parts[1] != "v1") {
            return Parsed(
                null,
                "This code is for a newer format. Update from larkspur.example/wallet and try again.",
            )
        }
        val cert = parts[2]; val apk = parts[3]; val version = parts[4]
        if (!HEX64.matches(cert) || !HEX64.matches(apk) || !VERSION.matches(version)) {
            return Parsed(null, "This is not a Larkspur authenticity code.")
        }
        // Hashes are lowercased so they equal norm() output, which compare checks them against.
        return Parsed(Code(cert.lowercase(), apk.lowercase(), version), null)
    }

    data class Result(
        val genuine: Boolean,
        val headline: String,
        val ownCert: String,
        val codeCert: String,
        val versionSame: Boolean,
        val versionLine: String,
        val fileLine: String?,
        /** True when the code matched only because it names an earlier key in
         *  the installed app's signing lineage, and that lineage ends at the
         *  app's current certificate. */
        val viaHistory: Boolean = false,
    )

    /**
     * Judge an installed app against a parsed code. [ownCert] / [apkHash] are
     * the hex SHA-256 signing-certificate and APK hashes of the installed app.
     *
     * [ownHistory] is the signing-lineage chain of the installed app, old to
     * new, each link hex SHA-256.
     */
    @JvmStatic
    @JvmOverloads
    fun compare(
        ownCert: String,
        apkHash: String?,
        ownVersion: String,
        code: Code,
        ownHistory: List<String> = emptyList(),
    ): Result {
        val own = norm(ownCert)
        /**
         * An empty or separator-only ownCert is never genuine, even if a hand-built Code carries
         * an empty cert.
         */
        val direct = own.isNotEmpty() && own == code.cert
        // A history match needs both: the code's cert appears in the lineage,
        // and the lineage ends at the current certificate.
        val viaHistory = !direct && own.isNotEmpty() &&
            ownHistory.map { norm(it) }.let { hist ->
                code.cert in hist && hist.lastOrNull() == own
            }
        /**
         * Genuineness rests on the certificate alone. A version or file mismatch does not change
         * it.
         */
        val genuine = direct || viaHistory

        val normVersion = baseVersion(ownVersion)
        /**
         * The comparison is exact and case-sensitive. parse keeps the version's case as given.
         */
        val versionSame = normVersion == code.version
        val versionLine = if (versionSame) MSG_VERSION_SAME
                          else "The website lists version ${code.version}; this phone has $normVersion."

        val apk = apkHash?.let { norm(it) }
        /**
         * A file line appears only when the versions match and the APK hash is known and equal. A
         * null apkHash leaves it null.
         */
        val fileLine = if (versionSame && apk != null && apk == code.apk) MSG_FILE_SAME else null

        return Result(
            genuine = genuine,
            headline = if (genuine) MSG_GENUINE else MSG_NOT_GENUINE,
            ownCert = own,
            codeCert = code.cert,
            versionSame = versionSame,
            versionLine = versionLine,
            fileLine = fileLine,
            viaHistory = viaHistory,
        )
    }

    /** Strip the installed app's "-telrpc" and "-qa" suffixes so such builds
     *  compare against the published release. */
    @JvmStatic
    fun baseVersion(v: String): String {
        val t = v.trim()
        // Each substringBefore leaves the string whole when its marker is absent.
        // "2.4.1-qa-telrpc" and "2.4.1-telrpc-qa" both become "2.4.1".
        return t.substringBefore("-telrpc").substringBefore("-qa")
    }

    @JvmStatic
    fun norm(hex: String): String =
        hex.replace(":", "").replace(" ", "").trim().lowercase()

    /** Pretty form for a SHA-256 — colon-separated uppercase byte pairs, eight
     *  per line. Anything that is not 64 hex digits comes back normalized only. */
    @JvmStatic
    fun pretty(hex: String): String {
        val h = norm(hex)
        if (h.length != 64) return h
        // 64 digits make 32 pairs, laid out as four lines of eight.
        return h.uppercase().chunked(2).chunked(8).joinToString("\n") { it.joinToString(":") }
    }

    // User-facing strings.
    const val ERR_NOT_CODE =
        "This is not a Larkspur authenticity code."
    const val ERR_NEWER =
        "This code is for a newer format. Update from larkspur.example/wallet and try again."
    const val MSG_GENUINE =
        "Genuine. Signed by Larkspur."
    const val MSG_NOT_GENUINE =
        "Do not use this copy. Its signature is not Larkspur's."
    const val MSG_VERSION_SAME =
        "This is the version on larkspur.example."
    const val MSG_FILE_SAME =
        "File identical to the published download."
    const val MSG_VIA_HISTORY =
        "This code names Larkspur's previous key. Android confirms that key handed this app to Larkspur's current key."
}
