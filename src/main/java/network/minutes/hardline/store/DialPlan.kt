/*
 * Decides which phone numbers ("lines") the app dials for each country. It starts from a bundled
 * raw JSON plan, which a signed reply stored in Prefs can override when that reply's version is
 * higher. Telephony facts (SIM and network country, ready SIM count, roaming) are read into
 * volatile caches, often on a background thread, and later read without a Context by dialForm and
 * the small getters. Every pool lookup drops premium, never-dial and retired numbers, and the
 * pickers fall back from the recommended country to the plan's default. Signed data flows from
 * requestFrame through applySigned into applyReply, which classifies the version before anything
 * is stored.
 */
package network.minutes.hardline.store

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import java.security.SecureRandom
import network.minutes.hardline.R
import network.minutes.hardline.hlp.DialPlanEcho
import network.minutes.hardline.hlp.DialPlanRule
import network.minutes.hardline.hlp.DialPlanRule.Outcome
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hlp.NumberPlan
import network.minutes.hardline.hlp.RequestLine
import org.json.JSONObject

object DialPlan {

    /**
     * Parsed plan kept after the first read, so the raw resource is parsed at most once in the
     * usual case.
     */
    private var cached: JSONObject? = null

    @Volatile
    private var simCountryCache: String? = null

    @Volatile
    private var simIsoCache: String? = null

    @Volatile
    private var netIsoCache: String? = null

    @Volatile
    private var roamingCache: Boolean = false

    /**
     * -1 means the count is unknown, either because telephony has not been read yet or because
     * counting failed.
     */
    @Volatile
    private var simsReadyCache: Int = -1

    /**
     * The plan JSON is expected to hold "pools", "default" and "balance", with an optional
     * "version".
     */
    private fun plan(ctx: Context): JSONObject {
        cached?.let { return it }
        val text = ctx.resources.openRawResource(R.raw.dialplan).bufferedReader().use { it.readText() }
        return JSONObject(text).also { cached = it }
    }

    fun countries(ctx: Context): List<Pair<String, Int>> {
        val pools = plan(ctx).getJSONObject("pools")
        // Countries are sorted by code, and each size is counted after filtering, so it may come
        // from the signed pool.
        return pools.keys().asSequence().map { it to pool(ctx, it).size }.sortedBy { it.first }.toList()
    }

    fun pool(ctx: Context, country: String): List<String> {
        val arr = plan(ctx).getJSONObject("pools").optJSONArray(country)
        val bundled = if (arr == null) emptyList() else (0 until arr.length()).map { arr.getString(it) }
        // The signed pool wins only when the trusted version is strictly newer, so trusted 7
        // against bundled 7 keeps the bundled list. A null signed entry falls back to the bundled
        // one.
        val signed = if (trustedVersion(ctx) > bundledVersion(ctx)) Prefs.dialPlanPool(ctx, country) else null
        return (signed ?: bundled).filter {
            !NumberPlan.isPremium(it) && !RequestLine.neverDial(it) && it !in Prefs.RETIRED_NUMBERS
        }
    }

    private fun bundledPool(ctx: Context, country: String): List<String> {
        val arr = plan(ctx).getJSONObject("pools").optJSONArray(country) ?: return emptyList()
        return (0 until arr.length()).map { arr.getString(it) }.filter {
            !NumberPlan.isPremium(it) && !RequestLine.neverDial(it) && it !in Prefs.RETIRED_NUMBERS
        }
    }

    fun hasLocalLine(ctx: Context, country: String): Boolean {
        // Only two-character codes are looked up, and they are uppercased first, so "us" matches
        // "US".
        if (country.length != 2) return false
        return hasPool(ctx, country.uppercase())
    }

    fun requestLine(ctx: Context): String {
        val local = localCountry(ctx)
        val def = plan(ctx).getString("default")
        // The local pool is empty when there is no local country. The default pool falls back to
        // the bundled default, and the fixed number is used when choose returns null.
        return RequestLine.choose(
            if (local != null) pool(ctx, local) else emptyList(),
            balance(ctx),
            pool(ctx, def).ifEmpty { bundledPool(ctx, def) },
        ) { n -> SecureRandom().nextInt(n) } ?: "+15555550123"
    }

    // National format is only used when SIM and network country agree and exactly one SIM is ready.
    fun dialForm(number: String): String {
        // Only international "+" numbers are converted, and only if NumberPlan.national returns a
        // value.
        if (number.startsWith("+")) {
            val sim = simIsoCache
            val net = netIsoCache
            if (sim != null && net != null && sim.isNotEmpty() && sim == net && simsReadyCache == 1) {
                NumberPlan.national(number, sim)?.let { return it }
            }
        }
        return number
    }

    fun recommended(ctx: Context): String {
        val pick = Prefs.preferCountry(ctx)
        val sim = cachedSimCountry()
        // The user's preference is tried first, then the SIM country, then the plan default. Each
        // of the first two counts only if its filtered pool is non-empty.
        if (pick != null && hasPool(ctx, pick)) return pick
        if (sim != null && hasPool(ctx, sim)) return sim
        return plan(ctx).getString("default")
    }

    fun recordOutcome(ctx: Context, num: String, ok: Boolean) {
        if (num.isBlank()) return
        if (ok) Prefs.recordGatewayOk(ctx, num) else Prefs.recordGatewayBad(ctx, num)
    }

    fun pick(ctx: Context): String {
        var list = pool(ctx, recommended(ctx))
        if (list.isEmpty()) list = pool(ctx, plan(ctx).getString("default"))
        if (list.isEmpty()) list = bundledPool(ctx, plan(ctx).getString("default"))
        // The bundled default pool must have at least one dialable number, because nextInt(0)
        // throws.
        return list[SecureRandom().nextInt(list.size)]
    }

    fun pickBest(ctx: Context, exclude: List<String> = emptyList()): String? {
        val country = recommended(ctx)
        val list = pool(ctx, country).filter { it !in exclude }
        if (list.isEmpty()) return null
        // The score is ok minus bad, and ties are broken at random. For example, A (3 ok, 1 bad)
        // and B (2 ok, 0 bad) both score 2 and beat C at 0.
        val topScore = list.maxOf { gatewayScore(ctx, it) }
        val best = list.filter { gatewayScore(ctx, it) == topScore }
        return best[SecureRandom().nextInt(best.size)]
    }

    private fun gatewayScore(ctx: Context, n: String) = Prefs.gatewayOk(ctx, n) - Prefs.gatewayBad(ctx, n)

    private fun hasPool(ctx: Context, country: String): Boolean {
        return pool(ctx, country).isNotEmpty()
    }

    fun localCountry(ctx: Context): String? =
        RequestLine.localCountry(Prefs.preferCountry(ctx), cachedSimCountry(), simIsoCache) { hasPool(ctx, it) }

    private fun cachedSimCountry(): String? = simCountryCache

    /**
     * The network ISO is preferred over the SIM ISO, so SIM "de" with network "fr" gives "FR".
     * When both are empty or telephony throws, the result is "US", and that result is cached as
     * well.
     */
    fun simCountry(ctx: Context): String {
        simCountryCache?.let { return it }
        val derived = runCatching {
            val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val sim = tm.simCountryIso.orEmpty().uppercase()
            simIsoCache = sim
            val net = tm.networkCountryIso.orEmpty().uppercase()
            netIsoCache = net
            // The nested runCatching calls let a failed SIM count or roaming query keep the ISO
            // values already read.
            simsReadyCache = runCatching { tm.countReady() }.getOrDefault(-1)
            roamingCache = runCatching { tm.isNetworkRoaming == true }.getOrDefault(false)
            net.ifEmpty { sim }
        }.getOrDefault("")
        val country = derived.ifEmpty { "US" }
        simCountryCache = country
        return country
    }

    fun simIso(): String = simIsoCache ?: ""

    fun netIso(): String = netIsoCache ?: ""

    fun roaming(): Boolean = roamingCache

    fun readySimCount(): Int = simsReadyCache

    /**
     * API 30 and above counts active modems; earlier versions count phone slots. Only slots in
     * SIM_STATE_READY are counted.
     */
    private fun TelephonyManager.countReady(): Int =
        (0 until if (Build.VERSION.SDK_INT >= 30) activeModemCount else phoneCount)
            .count { getSimState(it) == TelephonyManager.SIM_STATE_READY }

    /**
     * The cache is cleared before the re-read on a new thread, so cachedSimCountry returns null
     * until that thread finishes.
     */
    fun refreshTelephony(ctx: Context) {
        val app = ctx.applicationContext
        Thread {
            runCatching {
                simCountryCache = null
                simCountry(app)
            }
        }.start()
    }

    fun refreshCountry(ctx: Context): String {
        val c = cachedSimCountry()
        // The cached code is returned only if it is exactly two letters A to Z; otherwise the
        // recommended country is used.
        if (c != null && c.length == 2 && c.all { it in 'A'..'Z' }) return c
        return recommended(ctx)
    }

    fun warmSimCountry(ctx: Context) {
        if (simCountryCache != null) return
        val app = ctx.applicationContext
        Thread { runCatching { simCountry(app) } }.start()
    }

    /**
     * The version is treated as 0 unless the stored plan is marked signed.
     */
    fun trustedVersion(ctx: Context): Int = if (Prefs.dialPlanSigned(ctx)) Prefs.dialPlanVersion(ctx) else 0

    fun bundledVersion(ctx: Context): Int = plan(ctx).optInt("version", 0)

    fun heldVersion(ctx: Context): Int = maxOf(trustedVersion(ctx), bundledVersion(ctx))

    fun resetToBuiltIn(ctx: Context) = Prefs.clearDialPlan(ctx)

    /**
     * The line-numbers request for [country]'s plan, signed over the numeric [token]
     * ([applySigned]): `*94` K [LL number] country token CRC5 `#`. K is 1 with the call-back
     * number (Prefs.flashCallbackNumber) after its two-digit length, else 0; the country is its
     * two letters' character codes ("US" is 8583); CRC5 is Hlp.crc16 over "94" and the body.
     */
    fun requestFrame(ctx: Context, country: String, token: String): String {
        // For example, with no call-back number, "US" and token "42", the body is "940858342", and
        // the frame is "*940858342" followed by its five-digit CRC and "#".
        val number = Prefs.flashCallbackNumber(ctx)
        val body = "94" + (if (number.isEmpty()) "0" else "1" + "%02d".format(number.length) + number) +
            country.uppercase().map { it.code }.joinToString("") + token
        return "*$body${"%05d".format(Hlp.crc16(body))}#"
    }

    fun applyReply(
        ctx: Context,
        version: Int,
        country: String,
        numbers: List<String>,
        balance: String?,
    ): Outcome {
        // The classification uses the trusted, bundled and incoming versions together with how
        // many numbers arrived.
        val outcome = DialPlanRule.classify(trustedVersion(ctx), bundledVersion(ctx), version, numbers.size)
        when (outcome) {
            Outcome.CURRENT -> Prefs.setDialPlan(ctx, version, country, numbers, balance)
            Outcome.NEW_POOL -> Prefs.setDialPlan(ctx, version, country, numbers, balance)
            // An extra flag is passed that is true unless the reply's country is the plan default,
            // compared without regard to case.
            Outcome.NO_POOL -> Prefs.setDialPlan(ctx, version, country, numbers, balance, !country.equals(plan(ctx).getString("default"), ignoreCase = true))
            // TOO_FAR and STALE outcomes store nothing.
            Outcome.TOO_FAR -> {}
            Outcome.STALE -> {}
        }
        return outcome
    }

    fun applySigned(ctx: Context, country: String, blob: ByteArray): String? {
        // Returns null when no request is pending or when decodeV3 rejects the blob under the
        // fixed hex-decoded bytes.
        val req = Prefs.dialPlanRequest(ctx) ?: return null
        val reply = DialPlanEcho.decodeV3(
            blob, country, req, Hlp.hex("bd009f31756d97f8b1f2dddaa8f8ffbc8d50588ef930396eda4bc05463d8ecba"),
        ) ?: return null
        val outcome = applyReply(ctx, reply.version, reply.country, reply.numbers, reply.balanceLine)
        // TOO_FAR returns before caps, notices and clearing the request, so the request stays
        // pending. STALE continues to those steps.
        if (outcome == Outcome.TOO_FAR) return null
        Prefs.setGridCaps(ctx, reply.caps)
        reply.latest?.let { Notices.setLatest(ctx, it.latestCode, it.name, it.belowMinimum) }
        Prefs.setDialPlanRequest(ctx, null)
        // For example, version 12 with five numbers gives "DP:12:5".
        return "DP:${reply.version}:${reply.numbers.size}"
    }

    fun balance(ctx: Context): String {
        val virtuous = Prefs.dialPlanBalance(ctx)
        // A signed balance line is used only when the signed plan is newer and the line passes the
        // same filters as pool numbers.
        if (virtuous != null && trustedVersion(ctx) > bundledVersion(ctx) &&
            virtuous !in Prefs.RETIRED_NUMBERS && !NumberPlan.isPremium(virtuous) && !RequestLine.neverDial(virtuous)) return virtuous
        val line = plan(ctx).getString("balance")
        // The bundled balance line is replaced by the fixed number when it is never-dial.
        return if (RequestLine.neverDial(line)) "+15555550123" else line
    }

    fun isGridNumber(ctx: Context, number: String): Boolean {
        // Numbers are compared by their last ten digits, so "+1 (555) 010-9999" becomes
        // "5550109999". Fewer than seven digits never match.
        val tail = number.filter { it.isDigit() }.takeLast(10)
        if (tail.length < 7) return false
        if (RequestLine.neverDial(number)) return false
        if (balance(ctx).filter { it.isDigit() }.takeLast(10) == tail) return true
        // Every country's filtered pool is scanned, so the cost grows with the number of countries
        // and pool sizes.
        for ((country, _) in countries(ctx)) {
            if (pool(ctx, country).any { it.filter { c -> c.isDigit() }.takeLast(10) == tail }) return true
        }
        return false
    }
}
