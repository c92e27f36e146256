package network.minutes.hardline.store

import android.content.Context
import android.content.SharedPreferences
import network.minutes.hardline.hlp.GridCaps

object Prefs {
    const val DEFAULT_GRID = "+12025550101"
    const val DEFAULT_BALANCE = "+12025550102"

    // Numbers that are never accepted as the grid or balance line, even
    // when one of them is stored.
    @JvmField
    val RETIRED_NUMBERS: Set<String> = setOf(
        "+12025550103",
        "+12025550104",
        "+12025550105",
        "+12025550106",
    )

    /**
     * The store is resolved on every call, so the store used depends on HiddenStore's state at
     * that moment.
     */
    private fun prefs(ctx: Context) = HiddenStore.prefs(ctx)

    /**
     * The key goes through Wallets.key, so each result is tied to whatever scope that call yields.
     */
    fun address(ctx: Context): String? = prefs(ctx).getString(Wallets.key(ctx, "address"), null)
    fun setAddress(ctx: Context, a: String) = prefs(ctx).edit().putString(Wallets.key(ctx, "address"), a).apply()

    // Which account of the seed is active. Index 0 is the original address.
    fun accountIndex(ctx: Context): Long =
        prefs(ctx).getLong(Wallets.key(ctx, "acct"), 0)
    fun setAccountIndex(ctx: Context, i: Long) =
        prefs(ctx).edit().putLong(Wallets.key(ctx, "acct"), i).apply()

    // Highest account index ever stored; it never goes down.
    fun maxIndex(ctx: Context): Long =
        prefs(ctx).getLong(Wallets.key(ctx, "acctmax"), 0)
    fun setMaxIndex(ctx: Context, i: Long) =
        prefs(ctx).edit().putLong(Wallets.key(ctx, "acctmax"), maxOf(i, maxIndex(ctx))).apply()

    fun accountLabel(ctx: Context, i: Long): String =
        prefs(ctx).getString(Wallets.key(ctx, "acct_label_$i"), "") ?: ""
    fun setAccountLabel(ctx: Context, i: Long, label: String) =
        prefs(ctx).edit().putString(Wallets.key(ctx, "acct_label_$i"), label.trim().take(32)).apply()

    fun accountHidden(ctx: Context, i: Long): Boolean =
        prefs(ctx).getBoolean(Wallets.key(ctx, "acct_hidden_$i"), false)
    fun setAccountHidden(ctx: Context, i: Long, hidden: Boolean) =
        prefs(ctx).edit().putBoolean(Wallets.key(ctx, "acct_hidden_$i"), hidden).apply()

    /**
     * Keyed through Wallets.phraseKey, so the value changes when that key changes.
     */
    fun backupDone(ctx: Context): Boolean =
        prefs(ctx).getBoolean(Wallets.phraseKey(ctx, "backup_done"), false)
    fun setBackupDone(ctx: Context, done: Boolean) =
        prefs(ctx).edit().putBoolean(Wallets.phraseKey(ctx, "backup_done"), done).apply()

    // The user skipped the phrase backup; keyed per phrase.
    fun backupSkipped(ctx: Context): Boolean =
        prefs(ctx).getBoolean(Wallets.phraseKey(ctx, "backup_skipped"), false)
    fun setBackupSkipped(ctx: Context, skipped: Boolean) =
        prefs(ctx).edit().putBoolean(Wallets.phraseKey(ctx, "backup_skipped"), skipped).apply()

    // The user hid the backup reminder; keyed per phrase.
    fun backupReminderHidden(ctx: Context): Boolean =
        prefs(ctx).getBoolean(Wallets.phraseKey(ctx, "backup_nag_hidden"), false)
    fun setBackupReminderHidden(ctx: Context, hidden: Boolean) =
        prefs(ctx).edit().putBoolean(Wallets.phraseKey(ctx, "backup_nag_hidden"), hidden).apply()

    fun gridNumber(ctx: Context): String {
        // A stored value is checked on every read, and setNumbers does not filter what it stores.
        val v = prefs(ctx).getString("grid", DEFAULT_GRID) ?: return DEFAULT_GRID
        // A retired or out-of-plan number is never accepted as the grid:
        // both fall back to the default.
        return if (v in RETIRED_NUMBERS || !DialPlan.isGridNumber(ctx, v)) DEFAULT_GRID else v
    }
    fun balanceNumber(ctx: Context): String {
        val v = prefs(ctx).getString("balance", DEFAULT_BALANCE) ?: return DEFAULT_BALANCE
        // Same rule for the balance line.
        return if (v in RETIRED_NUMBERS || !DialPlan.isGridNumber(ctx, v)) DEFAULT_BALANCE else v
    }
    fun setNumbers(ctx: Context, grid: String, balance: String) =
        prefs(ctx).edit().putString("grid", grid).putString("balance", balance).apply()

    // Cached balance-check number from the signed plan.
    fun dialPlanBalance(ctx: Context): String? =
        prefs(ctx).getString("dp_balance", null)
    // Stores the pool of one country from a signed plan. Pools are scoped to
    // the plan version: a version change, or the first signed plan, drops
    // every cached pool before the new one is written. `balance`, when
    // present, replaces the cached balance line.
    fun setDialPlan(
        ctx: Context, version: Int, country: String, numbers: List<String>,
        balance: String?, markEmptyWhenNone: Boolean = false,
    ) {
        val p = prefs(ctx); val e = p.edit()
        // Removals, flags and the new pool all go through one editor. A later put on a key
        // replaces that key's queued removal, so this country's pool survives the drop below.
        val first = !p.getBoolean("dp_signed", false)
        if (version != p.getInt("dp_ver", 0) || first) {
            // The key list is read from the stored state before this editor is applied. It catches
            // every country's pool, not only this one.
            p.all.keys.filter { it.startsWith("dp_pool_") }.forEach { e.remove(it) }
        }
        // The first signed plan drops any balance line cached before it.
        if (first) e.remove("dp_balance")
        e.putBoolean("dp_signed", true)
        // dp_at is wall-clock ms at the time the editor is built.
        e.putInt("dp_ver", version).putLong("dp_at", System.currentTimeMillis())
        // "-" marks a pool that is known to be empty, written only on request.
        if (numbers.isNotEmpty()) e.putString("dp_pool_${country.uppercase()}", numbers.joinToString(","))
        else if (markEmptyWhenNone) e.putString("dp_pool_${country.uppercase()}", "-")
        if (balance != null) e.putString("dp_balance", balance)
        e.apply()
    }
    // Null when no pool is stored for the country, empty when it is marked empty.
    fun dialPlanPool(ctx: Context, country: String): List<String>? {
        val s = prefs(ctx).getString("dp_pool_${country.uppercase()}", null) ?: return null
        if (s == "-") return emptyList()
        // Only the "-" mark yields an empty list. A stored value made only of blanks and commas,
        // such as ",,", yields null, the same as no pool.
        return s.split(",").filter { !it.isBlank() }.takeIf { it.isNotEmpty() }
    }
    fun clearDialPlan(ctx: Context) {
        val p = prefs(ctx); val e = p.edit()
        p.all.keys.filter { it.startsWith("dp_pool_") }.forEach { e.remove(it) }
        // Also forgets the request token, so dialPlanRequest reads null afterwards.
        e.remove("dp_ver").remove("dp_at").remove("dp_balance").remove("dp_signed").remove("dp_req").apply()
    }
    fun dialPlanVersion(ctx: Context): Int = prefs(ctx).getInt("dp_ver", 0)
    fun dialPlanSigned(ctx: Context): Boolean = prefs(ctx).getBoolean("dp_signed", false)
    // Request token of the last plan fetch; null removes it.
    fun setDialPlanRequest(ctx: Context, token: String?) {
        // A null token removes the key instead of storing null.
        prefs(ctx).edit().let { if (token == null) it.remove("dp_req") else it.putString("dp_req", token) }.apply()
    }
    fun dialPlanRequest(ctx: Context): String? = prefs(ctx).getString("dp_req", null)
    fun gridCaps(ctx: Context): Int = prefs(ctx).getInt("grid_caps", GridCaps.BASELINE)
    fun setGridCaps(ctx: Context, caps: Int) =
        prefs(ctx).edit().putInt("grid_caps", caps).apply()

    fun roleDeclined(ctx: Context): Boolean =
        prefs(ctx).getBoolean("role_declined", false)
    fun setRoleDeclined(ctx: Context, declined: Boolean) =
        prefs(ctx).edit().putBoolean("role_declined", declined).apply()

    fun restoredHint(ctx: Context): Boolean =
        prefs(ctx).getBoolean("restored_hint", false)
    fun setRestoredHint(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("restored_hint", on).apply()

    fun trp2Compact(ctx: Context): Boolean = prefs(ctx).getBoolean("trp2_compact", false)
    fun setTrp2Compact(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("trp2_compact", on).apply()

    fun counter(ctx: Context): Int = prefs(ctx).getInt("counter", 1)
    /**
     * The counter starts at 1, so the first bump on an empty store writes 2.
     */
    fun bumpCounter(ctx: Context) = prefs(ctx).edit().putInt("counter", counter(ctx) + 1).apply()

    fun feedback(ctx: Context): Boolean = prefs(ctx).getBoolean("feedback", true)
    fun setFeedback(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("feedback", on).apply()

    // Redial state: the number to redial and how often it was tried.
    fun setRedial(ctx: Context, tel: String) =
        prefs(ctx).edit().putString("redial_tel", tel).putInt("redial_count", 0).apply()
    fun redialTel(ctx: Context): String? = prefs(ctx).getString("redial_tel", null)
    fun redialCount(ctx: Context): Int = prefs(ctx).getInt("redial_count", 0)
    fun bumpRedial(ctx: Context) =
        prefs(ctx).edit().putInt("redial_count", redialCount(ctx) + 1).apply()
    fun clearRedial(ctx: Context) =
        prefs(ctx).edit().remove("redial_tel").remove("redial_count").remove("redial_raw").apply()
    // Raw fallback tel; a null or blank value removes it.
    fun setRawFallback(ctx: Context, raw: String?) =
        (if (raw.isNullOrBlank()) prefs(ctx).edit().remove("redial_raw")
         else prefs(ctx).edit().putString("redial_raw", raw)).apply()
    fun rawFallbackTel(ctx: Context): String? = prefs(ctx).getString("redial_raw", null)

    fun setCreditSeen(ctx: Context) =
        prefs(ctx).edit().putBoolean("credit_seen", true).apply()
    fun creditSeen(ctx: Context): Boolean = prefs(ctx).getBoolean("credit_seen", false)
    fun setCreditAdded(ctx: Context, added: Boolean) =
        prefs(ctx).edit().putBoolean("credit_added", added).apply()
    fun creditAdded(ctx: Context): Boolean = prefs(ctx).getBoolean("credit_added", false)
    fun clearCredit(ctx: Context) =
        prefs(ctx).edit().putBoolean("credit_seen", false).putBoolean("credit_added", false).apply()

    // Pending confirmation of a sent transaction: only the txid and the
    // network are stored, plus the chain and owner scope.
    fun setPendingConfirm(ctx: Context, txidHex: String, network: String) {
        val now = System.currentTimeMillis()
        // Starting a confirmation drops any redial state in the same write. The txid is
        // lower-cased so later comparisons do not depend on input case.
        val e = prefs(ctx).edit().remove("redial_tel").remove("redial_count").remove("redial_raw")
        e.putString("confirm_pending_txid", txidHex.lowercase())
            .putString("confirm_pending_net", network)
            .putLong("confirm_pending_at", now)
        e.apply()
        // Runs after the plain fields are applied. It also drops the chain, owner and redial keys
        // from the plain store, though this method never writes chain or owner.
        armed(ctx, "confirm_pending_armed", now, listOf(
            "confirm_pending_txid", "confirm_pending_net", "confirm_pending_chain",
            "confirm_pending_owner", "redial_tel", "redial_count", "redial_raw",
        ))
    }
    fun pendingConfirmTxid(ctx: Context): String? = prefs(ctx).getString("confirm_pending_txid", null)
    fun pendingConfirmNet(ctx: Context): String = prefs(ctx).getString("confirm_pending_net", "") ?: ""
    fun pendingConfirmAt(ctx: Context): Long = prefs(ctx).getLong("confirm_pending_at", 0L)
    /**
     * Written separately from setPendingConfirm. Until this is called, the chain and owner of an
     * earlier confirmation remain stored.
     */
    fun setPendingConfirmScope(ctx: Context, chainId: Long, owner: String) {
        prefs(ctx).edit().putLong("confirm_pending_chain", chainId)
            .putString("confirm_pending_owner", owner.lowercase()).apply()
    }
    fun pendingConfirmChain(ctx: Context): Long = prefs(ctx).getLong("confirm_pending_chain", 0L)
    fun pendingConfirmOwner(ctx: Context): String? = prefs(ctx).getString("confirm_pending_owner", null)
    fun clearPendingConfirm(ctx: Context) =
        prefs(ctx).edit().remove("confirm_pending_txid").remove("confirm_pending_net").apply()
    fun touchPendingConfirm(ctx: Context) {
        val now = System.currentTimeMillis()
        prefs(ctx).edit().putLong("confirm_pending_at", now).apply()
        // While the hidden store is open, renew its armed mark too.
        if (HiddenStore.isOpen()) prefs(ctx).edit().putLong("confirm_pending_armed", now).apply()
    }

    // Outcome of the last confirmation check.
    fun setConfirmResult(ctx: Context, state: String, txidHex: String, network: String) {
        prefs(ctx).edit().putString("confirm_result_state", state)
            .putString("confirm_result_txid", txidHex.lowercase())
            .putString("confirm_result_net", network)
            .putLong("confirm_result_at", System.currentTimeMillis()).apply()
    }
    fun confirmResultState(ctx: Context): String? = prefs(ctx).getString("confirm_result_state", null)
    fun confirmResultTxid(ctx: Context): String = prefs(ctx).getString("confirm_result_txid", "") ?: ""
    fun confirmResultNet(ctx: Context): String = prefs(ctx).getString("confirm_result_net", "") ?: ""
    fun clearConfirmResult(ctx: Context) =
        prefs(ctx).edit().remove("confirm_result_state").remove("confirm_result_txid")
            .remove("confirm_result_net").remove("confirm_result_at").apply()

    fun firstSendNoteShown(ctx: Context): Boolean =
        prefs(ctx).getBoolean("first_send_note", false)
    fun setFirstSendNoteShown(ctx: Context) =
        prefs(ctx).edit().putBoolean("first_send_note", true).apply()

    // Pending flash for one chain.
    fun setPendingFlashChain(ctx: Context, chainId: Long) =
        prefs(ctx).edit().putLong("flash_pending_chain", chainId)
            .putLong("flash_pending_at", System.currentTimeMillis()).apply()
    fun pendingFlashChain(ctx: Context): Long = prefs(ctx).getLong("flash_pending_chain", 0L)
    fun pendingFlashAt(ctx: Context): Long = prefs(ctx).getLong("flash_pending_at", 0L)
    /**
     * Leaves flash_pending_at stored.
     */
    fun clearPendingFlashChain(ctx: Context) =
        prefs(ctx).edit().remove("flash_pending_chain").apply()

    // Full-flash pending state: the format, chain and address asked for,
    // plus the header and payload frames received so far.
    fun setPendingFullFlash(ctx: Context, chainCode: String, addr: String, format: Int = 2) {
        val now = System.currentTimeMillis()
        // One timestamp is shared by ff_at, ff_req_at and the armed mark, so all three compare
        // equal for this request.
        setPendingFullFlashAt(ctx, chainCode, addr, format, now)
        armed(ctx, "ff_armed", now, listOf("ff_addr"))
    }
    private fun setPendingFullFlashAt(ctx: Context, chainCode: String, addr: String, format: Int, at: Long) {
        // Clears the previous frames and this chain's stored result.
        prefs(ctx).edit()
            .putInt("ff_fmt", format)
            .putString("ff_chain", chainCode)
            .putString("ff_addr", addr).putLong("ff_at", at)
            .remove("ff_hdr").remove("ff_frames").remove("ff2_hdr").remove("ff2_buf")
            .remove("ff2_state").remove("ff2_seen").remove(ffResultKey(chainCode))
            // Request time and chain; the progress fields start over.
            .putLong("ff_req_at", at).putString("ff_req_chain", chainCode)
            .remove("ff_last_rx").remove("ff_end_at").remove("ff_end_ok").remove("ff_end_total")
            .apply()
    }
    fun touchPendingFullFlash(ctx: Context) =
        prefs(ctx).edit().putLong("ff_at", System.currentTimeMillis()).apply()
    fun pendingFullFlashAddr(ctx: Context): String? =
        prefs(ctx).getString("ff_addr", null)
    fun pendingFullFlashAt(ctx: Context): Long =
        prefs(ctx).getLong("ff_at", 0L)
    // The frame format asked for; 2 when none is stored.
    fun pendingFullFlashFmt(ctx: Context): Int =
        prefs(ctx).getInt("ff_fmt", 2)
    fun pendingFullFlashChain(ctx: Context): String? =
        prefs(ctx).getString("ff_chain", null)
    // The stored result per chain.
    fun fullFlashResult(ctx: Context, chainCode: String): String? =
        prefs(ctx).getString(ffResultKey(chainCode), null)
    fun setFullFlashResult(ctx: Context, chainCode: String, hls2: String) {
        prefs(ctx).edit().putString(ffResultKey(chainCode), hls2).apply()
    }
    fun clearFullFlashResult(ctx: Context, chainCode: String) {
        prefs(ctx).edit().remove(ffResultKey(chainCode)).apply()
    }
    /**
     * The chain code is used as given, so case matters.
     */
    private fun ffResultKey(chainCode: String) = "ff_result_$chainCode"

    // Progress of the running full flash: request time, last received frame
    // and how it ended.
    fun fullFlashReqAt(ctx: Context): Long =
        prefs(ctx).getLong("ff_req_at", 0L)
    fun fullFlashReqChain(ctx: Context): String? = prefs(ctx).getString("ff_req_chain", null)
    fun noteFullFlashRx(ctx: Context) =
        prefs(ctx).edit().putLong("ff_last_rx", System.currentTimeMillis()).apply()
    fun fullFlashLastRx(ctx: Context): Long =
        prefs(ctx).getLong("ff_last_rx", 0L)
    fun noteFullFlashEnd(ctx: Context, ok: Boolean, total: Int) {
        prefs(ctx).edit().putLong("ff_end_at", System.currentTimeMillis())
            .putBoolean("ff_end_ok", ok).putInt("ff_end_total", total).apply()
    }
    fun fullFlashEndAt(ctx: Context): Long = prefs(ctx).getLong("ff_end_at", 0L)
    fun fullFlashEndOk(ctx: Context): Boolean = prefs(ctx).getBoolean("ff_end_ok", false)
    fun fullFlashEndTotal(ctx: Context): Int = prefs(ctx).getInt("ff_end_total", 0)

    // FF2 session state. Written with commit() so it is on disk when this returns.
    fun setFf2(ctx: Context, key: String?, buf: String, state: String, seen: Int): Boolean {
        // On Android, putString with a null value removes ff2_hdr. commit() returns false when the
        // write to disk fails.
        return prefs(ctx).edit().putString("ff2_hdr", key).putString("ff2_buf", buf)
            .putString("ff2_state", state).putInt("ff2_seen", seen).commit()
    }
    fun ff2Header(ctx: Context): String? = prefs(ctx).getString("ff2_hdr", null)
    fun ff2Buf(ctx: Context): String = prefs(ctx).getString("ff2_buf", "") ?: ""
    fun ff2State(ctx: Context): String = prefs(ctx).getString("ff2_state", "") ?: ""
    fun ff2Seen(ctx: Context): Int = prefs(ctx).getInt("ff2_seen", 0)

    fun fullFlashFrames(ctx: Context): Set<String> =
        prefs(ctx).getStringSet("ff_frames", emptySet()) ?: emptySet()
    // The set returned by getStringSet must not be modified, so the frame is
    // added to a copy. Each entry is the two-digit index followed by the data.
    fun addFullFlashFrame(ctx: Context, index: Int, data: String) {
        // Copied into a new HashSet before adding.
        val merged = HashSet(fullFlashFrames(ctx))
        // Index 3 gives "03" + data. Indexes of 100 or more give three digits, so the prefix is
        // not fixed-width there. The same index and data added twice are stored once.
        merged.add(String.format("%02d", index) + data)
        prefs(ctx).edit().putStringSet("ff_frames", merged).apply()
    }
    // The header is stored as "count,total".
    fun setFullFlashHeader(ctx: Context, count: Int, total: Int) {
        prefs(ctx).edit().putString("ff_hdr", "$count,$total").apply()
    }
    fun fullFlashHeader(ctx: Context): Pair<Int, Int>? {
        val parts = prefs(ctx).getString("ff_hdr", null)?.split(",") ?: return null
        if (parts.size != 2) return null
        // For example, "3,10" gives (3, 10). A missing header, a wrong part count or a non-numeric
        // part gives null.
        return (parts[0].toIntOrNull() ?: return null) to (parts[1].toIntOrNull() ?: return null)
    }
    fun clearPendingFullFlash(ctx: Context) =
        prefs(ctx).edit().remove("ff_chain").remove("ff_addr").remove("ff_hdr").remove("ff_frames").apply()

    // Preferred country code.
    fun preferCountry(ctx: Context): String? =
        prefs(ctx).getString("prefc", null)
    fun setPreferCountry(ctx: Context, code: String?) =
        prefs(ctx).edit().putString("prefc", code).apply()
    fun setNumberSimPrint(ctx: Context, v: String) =
        prefs(ctx).edit().putString("cb_sim_print", v).apply()
    fun numberSimPrint(ctx: Context): String = prefs(ctx).getString("cb_sim_print", "") ?: ""
    // Callback number for flashes; only its digits are stored.
    fun setFlashCallbackNumber(ctx: Context, number: String) {
        // Only digits are kept. For example, "+1 (202) 555-0101" is stored as "12025550101".
        prefs(ctx).edit().putString("flash_cb_number", number.filter { it.isDigit() }).apply()
    }
    fun savedCallbackNumber(ctx: Context): String =
        prefs(ctx).getString("flash_cb_number", "") ?: ""
    // Defaults to on when a callback number is saved.
    fun callerIdWithheld(ctx: Context): Boolean =
        prefs(ctx).getBoolean("caller_id_withheld", savedCallbackNumber(ctx).isNotEmpty())
    fun setCallerIdWithheld(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("caller_id_withheld", on).apply()
    // The callback number sent in a frame: the saved digits while the caller
    // ID is withheld, else empty.
    fun callbackForFrame(saved: String, withheld: Boolean): String =
        if (withheld) saved.filter { it.isDigit() } else ""
    fun flashCallbackNumber(ctx: Context): String =
        callbackForFrame(savedCallbackNumber(ctx), callerIdWithheld(ctx))

    // Last nonce seen on chain per (chain, account), and when.
    fun chainNonce(ctx: Context, chainId: Long, addr: String): Long =
        prefs(ctx).getLong("cnonce_${chainId}_${addr.lowercase()}", -1L)
    fun chainNonceAt(ctx: Context, chainId: Long, addr: String): Long =
        prefs(ctx).getLong("cnonceat_${chainId}_${addr.lowercase()}", 0L)
    fun noteChainNonce(ctx: Context, chainId: Long, addr: String, n: Long, at: Long) {
        prefs(ctx).edit()
            .putLong("cnonce_${chainId}_${addr.lowercase()}", n)
            .putLong("cnonceat_${chainId}_${addr.lowercase()}", at).apply()
    }
    /**
     * These must build the same strings as the literals in chainNonce, chainNonceAt and
     * noteChainNonce. Otherwise setEvmSync and those readers use different keys.
     */
    private fun chainNonceKey(chainId: Long, addr: String) = "cnonce_${chainId}_${addr.lowercase()}"
    private fun chainNonceAtKey(chainId: Long, addr: String) = "cnonceat_${chainId}_${addr.lowercase()}"

    // Per-gateway success and failure counts.
    fun gatewayOk(ctx: Context, num: String): Int =
        prefs(ctx).getInt("gw_ok_$num", 0)
    /**
     * Counts are keyed by the number exactly as passed, so different spellings of one number count
     * apart.
     */
    fun recordGatewayOk(ctx: Context, num: String) =
        prefs(ctx).edit().putInt("gw_ok_$num", gatewayOk(ctx, num) + 1).apply()
    fun gatewayBad(ctx: Context, num: String): Int =
        prefs(ctx).getInt("gw_bad_$num", 0)
    fun recordGatewayBad(ctx: Context, num: String) =
        prefs(ctx).edit().putInt("gw_bad_$num", gatewayBad(ctx, num) + 1).apply()
    fun pinBeforeSend(ctx: Context): Boolean =
        prefs(ctx).getBoolean("pin_before_send", false)
    fun setPinBeforeSend(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("pin_before_send", on).apply()
    fun noCreditUnlinked(ctx: Context): Boolean =
        prefs(ctx).getBoolean("confirm_nc_unlinked", false)
    fun setNoCreditUnlinked(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("confirm_nc_unlinked", on).apply()
    // Auto-lock timeout in ms.
    fun lockAfterMs(ctx: Context): Long =
        prefs(ctx).getLong("lock_after_ms", 90_000L)
    fun setLockAfterMs(ctx: Context, ms: Long) =
        prefs(ctx).edit().putLong("lock_after_ms", ms).apply()
    // Biometric unlock, off by default.
    fun bioUnlock(ctx: Context): Boolean =
        prefs(ctx).getBoolean("bio_unlock", false)
    fun setBioUnlock(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("bio_unlock", on).apply()
    fun startLinkDone(ctx: Context): Boolean =
        prefs(ctx).getBoolean("start_link_done", false)
    fun setStartLinkDone(ctx: Context) =
        prefs(ctx).edit().putBoolean("start_link_done", true).apply()
    fun startListHidden(ctx: Context): Boolean =
        prefs(ctx).getBoolean("start_list_hidden", false)
    fun setStartListHidden(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("start_list_hidden", on).apply()

    // Clock anchor: wall time, elapsed time and boot count taken together.
    fun clockAnchor(ctx: Context): Triple<Long, Long, Int>? {
        val wall = prefs(ctx).getLong("clk_wall", 0L)
        if (wall == 0L) return null
        // A wall time of 0 counts as no anchor. The boot count reads -1 when it is missing.
        return Triple(wall, prefs(ctx).getLong("clk_elapsed", 0L), prefs(ctx).getInt("clk_boot", -1))
    }
    fun setClockAnchor(ctx: Context, wall: Long, elapsed: Long, boot: Int) =
        prefs(ctx).edit().putLong("clk_wall", wall).putLong("clk_elapsed", elapsed).putInt("clk_boot", boot).apply()
    fun clockHighWater(ctx: Context): Long = prefs(ctx).getLong("clk_high", 0L)
    // Only ever moves forward.
    fun setClockHighWater(ctx: Context, at: Long) =
        prefs(ctx).edit().putLong("clk_high", maxOf(at, clockHighWater(ctx))).apply()

    // Wallet sync snapshot: last balances and sync time. The owner, when
    // given, is stored so the snapshot is only served to that account.
    fun setSync(ctx: Context, usdc: String, eth: String, atSeconds: Long, owner: String? = null) {
        val e = prefs(ctx).edit()
            .putString("sync_usdc", usdc).putString("sync_eth", eth)
            .putLong("sync_at", atSeconds)
        // A null owner leaves any previously stored owner in place, and that owner then gates the
        // new balances.
        if (owner != null) e.putString("sync_owner", owner.lowercase())
        e.apply()
    }
    fun syncUsdc(ctx: Context): String? =
        if (snapshotIsMine(ctx)) prefs(ctx).getString("sync_usdc", null) else null
    fun syncEth(ctx: Context): String? =
        if (snapshotIsMine(ctx)) prefs(ctx).getString("sync_eth", null) else null
    /**
     * Not gated by the owner check, unlike syncUsdc and syncEth.
     */
    fun syncAt(ctx: Context): Long = prefs(ctx).getLong("sync_at", 0L)
    // Without a stored owner, the snapshot belongs only to the first account
    // of the first wallet while no hidden account is open.
    private fun snapshotIsMine(ctx: Context): Boolean {
        val p = prefs(ctx)
        val owner = p.getString("sync_owner", null)
        // The session address takes precedence over the stored address. Both sides are lower-cased
        // before comparing.
        val active = (Session.address ?: address(ctx))?.lowercase()
        return if (owner != null) owner == active
        else !Accounts.hiddenOpen() && Wallets.active(ctx) == 1 && accountIndex(ctx) == 0L
    }

    fun raw(ctx: Context): SharedPreferences = prefs(ctx)

    /**
     * Clears every key of the store that prefs(ctx) resolves to at call time.
     */
    fun wipe(ctx: Context) = prefs(ctx).edit().clear().apply()

    // Stores an armed mark while the hidden store is open and removes the
    // listed keys from the plain store; failures are ignored.
    private fun armed(ctx: Context, key: String, v: Long, mirrorDrop: List<String>) {
        try {
            if (HiddenStore.isOpen()) {
                // The armed mark is written through prefs(ctx), while the listed keys are removed
                // from HiddenStore.plain(ctx).
                prefs(ctx).edit().putLong(key, v).apply()
                val e = HiddenStore.plain(ctx).edit()
                for (k in mirrorDrop) e.remove(k)
                e.apply()
            }
            EchoDrop.onArm(ctx)
        } catch (_: Exception) {}
    }

    fun hiddenLink(ctx: Context): Boolean = prefs(ctx).getBoolean("hidden_link", false)
    fun setHiddenLink(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("hidden_link", on).apply()

    fun simHintShown(ctx: Context): Boolean =
        prefs(ctx).getBoolean("sim_hint_shown", false)
    fun setSimHintShown(ctx: Context) =
        prefs(ctx).edit().putBoolean("sim_hint_shown", true).apply()

    // Last receive, scoped per account scope.
    fun setLastReceive(ctx: Context, assetKey: String) {
        // The scope string is appended with no separator.
        prefs(ctx).edit().putString("last_rx_key" + Accounts.scope(ctx), assetKey)
            .putLong("last_rx_at" + Accounts.scope(ctx), System.currentTimeMillis()).apply()
    }
    fun lastReceiveKey(ctx: Context): String? =
        prefs(ctx).getString("last_rx_key" + Accounts.scope(ctx), null)
    fun lastReceiveAt(ctx: Context): Long =
        prefs(ctx).getLong("last_rx_at" + Accounts.scope(ctx), 0L)
    fun clearLastReceive(ctx: Context) {
        // Removes only the time. The asset key stays stored.
        prefs(ctx).edit().remove("last_rx_at" + Accounts.scope(ctx)).apply()
    }

    // Self-test outcome and when it ran.
    fun setSelfTest(ctx: Context, outcome: Int) =
        prefs(ctx).edit().putInt("selftest_result", outcome)
            .putLong("selftest_at", System.currentTimeMillis()).apply()
    fun selfTestResult(ctx: Context): Int =
        prefs(ctx).getInt("selftest_result", 0)
    fun selfTestAt(ctx: Context): Long = prefs(ctx).getLong("selftest_at", 0L)

    // Solana setup state, per address.
    fun solSetupDone(ctx: Context, addr: String): Boolean =
        prefs(ctx).getBoolean("sol_setup_$addr", false)
    /**
     * Solana keys use the address as given, so case matters here, unlike the lower-cased EVM keys.
     */
    fun setSolSetupDone(ctx: Context, addr: String) =
        prefs(ctx).edit().putBoolean("sol_setup_$addr", true).apply()

    // Held Solana entry per address, stored as "nonce|kind|sigHex|timeMs".
    fun solHeld(ctx: Context, addr: String): SolHeld? {
        // The value is split on "|", so a field that itself contains "|" gives more than four
        // parts and the entry reads as null.
        val s = prefs(ctx).getString("sol_held_$addr", null) ?: return null
        val p = s.split("|")
        if (p.size != 4) return null
        // An unreadable time becomes 0 rather than dropping the entry.
        val timeMs = p[3].toLongOrNull() ?: 0L
        return SolHeld(p[0], p[1], p[2], timeMs)
    }
    /**
     * The time is in wall-clock ms, or 0 when the stored time could not be read.
     */
    data class SolHeld(val nonce: String, val kind: String, val sigHex: String, val at: Long)
    fun setSolHeld(ctx: Context, addr: String, nonce: String, kind: String, sigHex: String) {
        prefs(ctx).edit()
            .putString(
                "sol_held_$addr",
                "$nonce|$kind|$sigHex|${System.currentTimeMillis()}"
            )
            .apply()
    }
    fun clearSolHeld(ctx: Context, addr: String) =
        prefs(ctx).edit().remove("sol_held_$addr").apply()

    // EVM snapshot per (chain, account): balance, nonce and fees.
    fun evmBalance(ctx: Context, chainId: Long, addr: String): String? =
        prefs(ctx).getString(balKey(chainId, addr), null)
    fun evmBalanceAt(ctx: Context, chainId: Long, addr: String): Long =
        prefs(ctx).getLong(balAtKey(chainId, addr), 0L)
    /**
     * Public, unlike the other EVM key builders.
     */
    fun evmNonceKey(chainId: Long, addr: String) = "nonce_${chainId}_${addr.lowercase()}"
    private fun balKey(chainId: Long, addr: String) = "bal_${chainId}_${addr.lowercase()}"
    private fun balAtKey(chainId: Long, addr: String) = "balat_${chainId}_${addr.lowercase()}"

    private fun gasAtKey(chainId: Long, addr: String) = "gasat_${chainId}_${addr.lowercase()}"
    private fun gasMaxKey(chainId: Long, addr: String) = "gasmax_${chainId}_${addr.lowercase()}"
    private fun gasPrioKey(chainId: Long, addr: String) = "gasprio_${chainId}_${addr.lowercase()}"

    fun evmGasSyncAt(ctx: Context, chainId: Long, addr: String): Long =
        prefs(ctx).getLong(gasAtKey(chainId, addr), 0L)
    fun evmMaxFee(ctx: Context, chainId: Long, addr: String): String? =
        prefs(ctx).getString(gasMaxKey(chainId, addr), null)
    fun evmMaxPriority(ctx: Context, chainId: Long, addr: String): String? =
        prefs(ctx).getString(gasPrioKey(chainId, addr), null)

    fun setEvmBalance(ctx: Context, chainId: Long, addr: String, balanceWei: String, atMs: Long) {
        prefs(ctx).edit().putString(balKey(chainId, addr), balanceWei)
            .putLong(balAtKey(chainId, addr), atMs).apply()
    }
    fun setEvmSync(
        ctx: Context, chainId: Long, addr: String, nonce: Long,
        maxFeeWei: String, maxPrioWei: String, atSec: Long,
    ) {
        // The nonce goes to both the nonce_ and cnonce_ keys. The cnonce time is stored in ms, but
        // the gas time below stays in seconds. For example, atSec 1_000 stores 1_000_000 under
        // cnonceat_ and 1_000 under gasat_.
        prefs(ctx).edit().putLong(evmNonceKey(chainId, addr), nonce)
            .putLong(chainNonceKey(chainId, addr), nonce)
            .putLong(chainNonceAtKey(chainId, addr), atSec * 1000) // seconds → ms
            .putString(gasMaxKey(chainId, addr), maxFeeWei)
            .putString(gasPrioKey(chainId, addr), maxPrioWei)
            .putLong(gasAtKey(chainId, addr), atSec).apply()
    }

    // Nonce of a sent transaction that is not yet confirmed, and when it was sent.
    fun pendingSentNonce(ctx: Context, chainId: Long, addr: String): Long =
        prefs(ctx).getLong(pSentKey(chainId, addr), -1L)
    fun setPendingSent(ctx: Context, chainId: Long, addr: String, nonce: Long) {
        prefs(ctx).edit().putLong(pSentKey(chainId, addr), nonce)
            .putLong(pSentAtKey(chainId, addr), System.currentTimeMillis()).apply()
    }
    fun clearPendingSent(ctx: Context, chainId: Long, addr: String) {
        prefs(ctx).edit().remove(pSentKey(chainId, addr))
            .remove(pSentAtKey(chainId, addr)).apply()
    }
    private fun pSentKey(chainId: Long, addr: String) = "psent_${chainId}_${addr.lowercase()}"
    private fun pSentAtKey(chainId: Long, addr: String) = "psentat_${chainId}_${addr.lowercase()}"

    // Echoed balances per asset key, with the time they were received and
    // the time they were last requested.
    fun echoBalance(ctx: Context, assetKey: String): String? =
        prefs(ctx).getString(echoBalKey(assetKey), null)
    fun echoBalanceAt(ctx: Context, assetKey: String): Long =
        prefs(ctx).getLong(echoBalAtKey(assetKey), 0L)
    fun echoBalanceReqAt(ctx: Context, assetKey: String): Long =
        prefs(ctx).getLong("bal_echo_q_$assetKey", 0L)
    fun setEchoBalance(ctx: Context, assetKey: String, value: String, atMs: Long) {
        prefs(ctx).edit().putString(echoBalKey(assetKey), value).putLong(echoBalAtKey(assetKey), atMs).apply()
    }
    fun setEchoBalanceReqAt(ctx: Context, assetKey: String, atMs: Long) {
        prefs(ctx).edit().putLong("bal_echo_q_$assetKey", atMs).apply()
    }

    // The balance echo that is still awaited.
    fun pendingBalanceEchoKey(ctx: Context): String? =
        prefs(ctx).getString("bal_echo_pending_key", null)
    fun pendingBalanceEchoAt(ctx: Context): Long =
        prefs(ctx).getLong("bal_echo_pending_at", 0L)
    fun clearPendingBalanceEcho(ctx: Context) =
        prefs(ctx).edit().remove("bal_echo_pending_key").apply()
    private fun echoBalKey(assetKey: String) = "bal_echo_v_$assetKey"
    private fun echoBalAtKey(assetKey: String) = "bal_echo_t_$assetKey"

    fun setPendingBalanceEcho(ctx: Context, assetKey: String) {
        val at = System.currentTimeMillis()
        prefs(ctx).edit().putString("bal_echo_pending_key", assetKey).putLong("bal_echo_pending_at", at).apply()
        // Only the pending key is dropped from the plain store; its time is not listed.
        armed(ctx, "bal_echo_armed", at, listOf("bal_echo_pending_key"))
    }
}
