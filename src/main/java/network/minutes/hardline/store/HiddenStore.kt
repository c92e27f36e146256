/*
 * Keeps a per-seed key-value map encrypted on disk with AES-GCM, naming the file by an HMAC of the
 * seed and deriving the key from the seed by HKDF. open decrypts that file into an Open held in
 * cur, then sweep moves matching plain preference keys and matching history.json entries into it.
 * Routed wraps the plain "hardline" preferences so that any key for which routes is true is read
 * from and written to the in-memory map, and each change rewrites the whole file through flush.
 * All access to cur's map goes through lock, and close sweeps and flushes before zeroing the
 * copied seed.
 */
package network.minutes.hardline.store

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import network.minutes.hardline.hlp.IdentityKey
import network.minutes.hardline.hlp.RequestAuth
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CopyOnWriteArraySet
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object HiddenStore {

    /**
     * Fixed info strings keep the file-name HMAC and the cipher key separate, even though both
     * come from the same seed.
     */
    private const val INFO_KEY  = "TELRPC hidden store v1"
    private const val INFO_NAME = "TELRPC hidden store name v1"
    private const val PREFIX    = "st_"
    /**
     * Internal keys start with a NUL character, so getAll and an editor clear() skip them.
     */
    const val BATCH     = "\u0000batch"
    const val HISTORY   = "\u0000history"

    /**
     * Key prefixes that always route to the hidden map while a store is open, whatever the tag or
     * addresses.
     */
    private val VALUE_KEYS = listOf(
        "inflight_send_v1", "rbf_book", "own_utxo_pending",
        "swap_w_", "swap_q_pending", "swap_draft_",
        "dev_contracts_", "evm_replace_", "txnote",
        "last_rx_", "chainsync_"
    )

    @JvmField
    val IN_FLIGHT_KEYS = listOf(
        "confirm_pending_txid", "confirm_pending_net", "confirm_pending_chain",
        "confirm_pending_owner", "confirm_pending_armed", "confirm_result_",
        "redial_tel", "redial_count", "redial_raw", "redial_held",
        "ff_addr", "ff_armed", "ff_result_",
        "bal_echo_pending_key", "bal_echo_armed",
        "bal_echo_v_", "bal_echo_t_", "acct_atom_seq_fix"
    )

    /**
     * Prefix match, so "confirm_result_abc" counts because it starts with "confirm_result_".
     */
    @JvmStatic
    fun isInFlightKey(key: String): Boolean {
        for (p in IN_FLIGHT_KEYS) if (key.startsWith(p)) return true
        return false
    }

    class Open(
        val seed: ByteArray,
        val tag: String,
        val file: File
    ) {
        /**
         * Insertion-ordered, and guarded by the outer lock; addresses is a concurrent set because
         * addAddresses adds to it before taking the lock.
         */
        val map = LinkedHashMap<String, Any>()
        val addresses: CopyOnWriteArraySet<String> = CopyOnWriteArraySet()
    }

    /**
     * Null while no store is open; Routed and the accessors read it on every call, so closing the
     * store sends later calls back to the plain preferences.
     */
    @Volatile private var cur: Open? = null
    @Volatile private var app: Context? = null
    private val lock = Any()
    private val listeners = CopyOnWriteArraySet<SharedPreferences.OnSharedPreferenceChangeListener>()

    fun isOpen(): Boolean = cur != null

    /**
     * Takes the first 8 HMAC bytes as 16 hex characters, giving "st_" + 16 hex + ".bin"; the same
     * seed always maps to the same file.
     */
    @JvmStatic
    fun fileNameFor(seed: ByteArray): String {
        val n = RequestAuth.hmac(seed, INFO_NAME.toByteArray(Charsets.UTF_8))
            .take(8).joinToString("") { "%02x".format(it) }
        return "$PREFIX$n.bin"
    }

    private fun keyFor(seed: ByteArray) =
        RequestAuth.hkdf(seed, INFO_KEY.toByteArray(Charsets.UTF_8), "aes".toByteArray())

    /**
     * Tags each value with its type so readInto can rebuild it; values of any other type are left
     * out, and Floats are stored as doubles.
     */
    private fun writeOut(map: Map<String, Any>): JSONObject {
        val o = JSONObject()
        for ((k, v) in map) {
            val e = when (v) {
                is String  -> JSONObject().put("t", "s").put("v", v)
                is Int     -> JSONObject().put("t", "i").put("v", v)
                is Long    -> JSONObject().put("t", "l").put("v", v)
                is Float   -> JSONObject().put("t", "f").put("v", v.toDouble())
                is Boolean -> JSONObject().put("t", "b").put("v", v)
                is Set<*>  -> JSONObject().put("t", "S").put("v", JSONArray(v.map { it.toString() }))
                else -> null
            }
            if (e != null) o.put(k, e)
        }
        return o
    }

    /**
     * Entries that are not objects or have an unknown type tag are skipped, and string sets come
     * back as a HashSet.
     */
    private fun readInto(map: MutableMap<String, Any>, obj: JSONObject) {
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val e = obj.optJSONObject(k) ?: continue
            val v: Any? = when (e.optString("t")) {
                "s" -> e.optString("v")
                "i" -> e.optInt("v")
                "l" -> e.optLong("v")
                "f" -> e.optDouble("v").toFloat()
                "b" -> e.optBoolean("v")
                "S" -> {
                    val a = e.optJSONArray("v") ?: JSONArray()
                    val s = HashSet<String>()
                    for (i in 0 until a.length()) s.add(a.optString(i))
                    s
                }
                else -> null
            }
            if (v != null) map[k] = v
        }
    }

    /**
     * StateGen.bump runs before the write, so it happens even if the write then throws.
     */
    private fun flush(open: Open) {
        StateGen.bump()
        try {
            // Writes a sibling .tmp file first and renames it over the real file; if rename fails,
            // the text is copied across and the temp file deleted.
            val tmp = File(open.file.parentFile, open.file.name + ".tmp")
            val enc = encryptFor(open.seed, writeOut(open.map).toString())
            tmp.writeText(enc)
            if (!tmp.renameTo(open.file)) { open.file.writeText(tmp.readText()); tmp.delete() }
        } catch (_: Exception) {}
    }

    /**
     * True when the key is hidden by tag or address, starts with a VALUE_KEYS or in-flight prefix,
     * or contains the current Session address in lowercase without "0x"; a null name never routes.
     */
    private fun routes(open: Open, name: String?): Boolean {
        if (name == null) return false
        if (isHiddenKey(name, open.tag, open.addresses)) return true
        for (t in VALUE_KEYS) if (name.startsWith(t)) return true
        if (isInFlightKey(name)) return true
        val addr = Session.address ?: return false
        return name.lowercase().contains(addr.lowercase().removePrefix("0x"))
    }

    /**
     * A missing history value reads as an empty array, and unparsable text also gives an empty
     * array.
     */
    private fun historyOf(open: Open): JSONArray = try {
        JSONArray(open.map[HISTORY] as? String ?: "[]")
    } catch (_: Exception) { JSONArray() }

    /**
     * Drops non-object entries and orders the rest by ascending "t", with a missing "t" counted as
     * 0.
     */
    private fun sortByTime(a: JSONArray): JSONArray {
        val list = (0 until a.length()).mapNotNull { a.optJSONObject(it) }
            .sortedBy { it.optLong("t", 0L) }
        val out = JSONArray(); for (o in list) out.put(o); return out
    }

    /**
     * Only isHiddenKey decides which plain keys move here, not the wider routes test; moved keys
     * are removed from the plain file with a synchronous commit.
     */
    private fun sweep(context: Context, open: Open) {
        try {
            val sp = context.getSharedPreferences("hardline", Context.MODE_PRIVATE)
            val moved = LinkedHashMap<String, Any?>()
            for ((k, v) in sp.all) if (isHiddenKey(k, open.tag, open.addresses)) moved[k] = v
            if (moved.isNotEmpty()) {
                val ed = sp.edit()
                for ((k, v) in moved) {
                    // Null values are removed from the plain file but not copied; sets are copied
                    // as a HashSet of strings.
                    if (v != null) open.map[k] = if (v is Set<*>) HashSet(v.map { it.toString() }) else v
                    ed.remove(k)
                }
                ed.commit()
            }

            val hist = File(context.filesDir, "history.json")
            if (hist.exists()) {
                val arr = JSONArray(hist.readText())
                val kept = JSONArray()
                val mine = historyOf(open)
                var n = 0
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val from = o.optString("from")
                    // An entry moves only if its non-blank "from" equals one of the addresses,
                    // ignoring case; everything else stays in history.json.
                    if (from.isNotBlank() && open.addresses.isNotEmpty() &&
                        open.addresses.any { it.equals(from, true) }) { mine.put(o); n++ }
                    else kept.put(o)
                }
                // history.json is rewritten only when at least one entry moved, and the merged
                // hidden history is re-sorted by time.
                if (n > 0) { open.map[HISTORY] = sortByTime(mine).toString(); hist.writeText(kept.toString()) }
            }
            // Flushes even when nothing moved, so every sweep rewrites the encrypted file.
            flush(open)
        } catch (_: Exception) {}
    }

    private const val DECOY_MARK = "st_pad"

    /**
     * The first 12 bytes are the IV and the rest is ciphertext plus a 128-bit tag; a wrong seed,
     * bad Base64, a failed tag check or a missing "H2|" marker all give null.
     */
    @JvmStatic
    fun decryptFor(seed: ByteArray, blob: String): String? {
        return try {
            val raw = Base64.getDecoder().decode(blob)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyFor(seed), "AES"),
                GCMParameterSpec(128, raw.copyOfRange(0, 12)))
            val json = String(c.doFinal(raw.copyOfRange(12, raw.size)), Charsets.UTF_8)
            if (json.startsWith("H2|")) json.substring(3) else null
        } catch (_: Exception) { null }
    }

    @JvmStatic
    fun encryptFor(seed: ByteArray, json: String): String {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyFor(seed), "AES"), GCMParameterSpec(128, iv))
        return Base64.getEncoder().encodeToString(iv + c.doFinal(("H2|" + json).toByteArray(Charsets.UTF_8)))
    }

    /**
     * Runs at most once while the st_pad marker file exists, writing one "st_" + 16 random hex +
     * ".bin" file with the same name shape as fileNameFor.
     */
    fun ensureDecoy(ctx: Context) {
        EchoDrop.ensure(ctx)
        try {
            val mark = File(ctx.filesDir, DECOY_MARK)
            if (mark.exists()) return
            val rng = SecureRandom()
            val nb = ByteArray(8).also { rng.nextBytes(it) }
            val name = PREFIX + nb.joinToString("") { "%02x".format(it) } + ".bin"

            // Between 1500 and 4499 random bytes, Base64-encoded; decryptFor returns null for it
            // under any seed because the tag check fails.
            val jb = ByteArray(rng.nextInt(3000) + 1500).also { rng.nextBytes(it) }
            File(ctx.filesDir, name).writeText(Base64.getEncoder().encodeToString(jb))
            mark.writeText("1")
        } catch (_: Exception) {}
    }

    /**
     * The Open keeps its own copy of the seed, so zeroing in close does not touch the caller's
     * array.
     */
    fun open(ctx: Context, seed: ByteArray, tag: String, addresses: Collection<String>) {
        synchronized(lock) {
            app = ctx.applicationContext
            val o = Open(seed.copyOf(), tag, File(ctx.filesDir, fileNameFor(seed)))
            o.addresses.addAll(addresses)
            try {
                if (o.file.exists()) {
                    val json = decryptFor(seed, o.file.readText())
                    // A file that is missing or does not decrypt leaves the map empty and the
                    // store still opens.
                    if (json != null) readInto(o.map, JSONObject(json))
                }
            } catch (_: Exception) {}
            // cur is set before sweep, so prefs() already routes by the time the swept data is
            // flushed.
            cur = o
            sweep(ctx, o)
        }
        // These run outside the lock; EchoDrop.collect gets the caller's seed, not the copy.
        History.invalidate()
        EchoDrop.collect(ctx, seed)
    }

    /**
     * Null while no store is open.
     */
    fun dropPublic(): ByteArray? = cur?.let { EchoDrop.pubOf(EchoDrop.privFor(it.seed)) }

    fun addAddresses(a: Collection<String>) {
        val open = cur ?: return
        val ctx = app ?: return
        // Only addresses of at least 20 characters are added, and a re-sweep happens only if one
        // of them was new.
        if (open.addresses.addAll(a.filter { it.length >= 20 })) {
            // Re-checks that the same Open is still current, since the store may have closed or
            // reopened after cur was read.
            synchronized(lock) { if (cur === open) sweep(ctx, open) }
            History.invalidate()
        }
    }

    /**
     * A no-op when nothing is open; otherwise it sweeps and flushes before clearing the map and
     * zeroing the seed copy.
     */
    fun close() {
        synchronized(lock) {
            val open = cur ?: return
            app?.let { sweep(it, open) }
            flush(open)
            open.map.clear()
            open.seed.fill(0)
            cur = null
        }
        History.invalidate()
    }

    fun plain(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("hardline", Context.MODE_PRIVATE)

    /**
     * Returns a Routed wrapper only while a store is open; the wrapper still re-reads cur on each
     * call.
     */
    fun prefs(ctx: Context): SharedPreferences {
        val plain = ctx.getSharedPreferences("hardline", Context.MODE_PRIVATE)
        return if (cur == null) plain else Routed(plain)
    }

    fun text(name: String): String? =
        cur?.let { synchronized(lock) { it.map[name] as? String } }

    /**
     * A null value removes the key, and each call rewrites the whole file.
     */
    fun setText(name: String, v: String?) {
        val open = cur ?: return
        synchronized(lock) {
            if (cur !== open) return
            if (v == null) open.map.remove(name) else open.map[name] = v
            flush(open)
        }
    }

    fun history(): JSONArray? = cur?.let { synchronized(lock) { historyOf(it) } }

    /**
     * Pairs the current Open with its current history string.
     */
    fun historyKey(): Any? = cur?.let {
        synchronized(lock) { IdentityKey(it, it.map[HISTORY]) }
    }

    fun setHistory(a: JSONArray) {
        val open = cur ?: return
        synchronized(lock) { if (cur !== open) return; open.map[HISTORY] = a.toString(); flush(open) }
    }

    @JvmStatic
    fun isHiddenKey(key: String, tag: String, addresses: Collection<String>): Boolean {
        if (tag.isEmpty()) return false
        if (key.contains("#h$tag") || key.contains("_h$tag")) return true
        val lk = key.lowercase()
        for (addr in addresses) {
            val a = addr.lowercase().removePrefix("0x")
            if (a.length >= 20 && lk.contains(a)) return true
            if (addr.length >= 20 && key.contains(addr)) return true
        }
        return false
    }

    class Routed(val base: SharedPreferences) : SharedPreferences {

        private fun isHidden(key: String): Boolean {
            val open = currentOpen() ?: return false
            return routes(open, key)
        }

        private fun currentOpen(): Open? = cur

        override fun contains(key: String): Boolean {
            if (!isHidden(key)) return base.contains(key)
            val open = currentOpen() ?: return false
            return synchronized(lock) { open.map.containsKey(key) }
        }

        override fun getAll(): MutableMap<String, *> {
            // Starts from all plain entries, drops every key that routes, then adds the hidden
            // entries except internal NUL-prefixed ones.
            val out = HashMap<String, Any?>(base.all)
            val open = currentOpen() ?: return out
            synchronized(lock) {
                val it = out.keys.iterator()
                while (it.hasNext()) if (routes(open, it.next())) it.remove()
                val hid = LinkedHashMap<String, Any?>()
                for ((k, v) in open.map) if (!k.startsWith("\u0000")) hid[k] = v
                out.putAll(hid)
            }
            return out
        }

        /**
         * Returns the default when the key is absent or read rejects the stored type, for example
         * a String read through getInt.
         */
        private fun <T> get(key: String, default: T, read: (Any) -> T?): T {
            if (!isHidden(key)) return default

            val open = currentOpen() ?: return default
            return synchronized(lock) {
                val v = open.map[key] ?: return default
                read(v) ?: default
            }
        }

        override fun getString(key: String, def: String?): String? =
            if (!isHidden(key)) base.getString(key, def)
            else get(key, def) { it as? String }

        override fun getStringSet(key: String, def: MutableSet<String>?): MutableSet<String>? =
            if (!isHidden(key)) base.getStringSet(key, def)
            else get(key, def) { (it as? Set<String>)?.toMutableSet() }

        override fun getInt(key: String, def: Int): Int =
            if (!isHidden(key)) base.getInt(key, def)
            else get(key, def) { (it as? Number)?.toInt() }

        override fun getLong(key: String, def: Long): Long =
            if (!isHidden(key)) base.getLong(key, def)
            else get(key, def) { (it as? Number)?.toLong() }

        override fun getFloat(key: String, def: Float): Float =
            if (!isHidden(key)) base.getFloat(key, def)
            else get(key, def) { (it as? Number)?.toFloat() }

        override fun getBoolean(key: String, def: Boolean): Boolean =
            if (!isHidden(key)) base.getBoolean(key, def)
            else get(key, def) { it as? Boolean }

        override fun edit(): SharedPreferences.Editor = Ed(base.edit())

        /**
         * Listeners are kept in the shared set as well, because hidden-key changes are delivered
         * from that set and not by the plain preferences.
         */
        override fun registerOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) {
            listeners.add(l)
            base.registerOnSharedPreferenceChangeListener(l)
        }

        override fun unregisterOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) {
            listeners.remove(l)
            base.unregisterOnSharedPreferenceChangeListener(l)
        }

        /**
         * Plain keys go straight to the wrapped editor; hidden keys are buffered in puts and
         * removes until apply or commit.
         */
        inner class Ed(val e: SharedPreferences.Editor) : SharedPreferences.Editor {

            private var clear = false
            private val puts = LinkedHashMap<String, Any>()
            private val removes = ArrayList<String>()

            private fun put(key: String, value: Any?): SharedPreferences.Editor {
                if (!isHidden(key)) {
                    when (value) {
                        null -> e.remove(key)
                        is String -> e.putString(key, value)
                        is Set<*> -> e.putStringSet(key, value.map { it.toString() }.toSet())
                        is Int -> e.putInt(key, value)
                        is Long -> e.putLong(key, value)
                        is Float -> e.putFloat(key, value)
                        is Boolean -> e.putBoolean(key, value)
                    }
                } else if (value == null) {
                    puts.remove(key)
                    removes.add(key)
                } else {
                    puts[key] = value
                    removes.remove(key)
                }
                return this
            }

            override fun putString(key: String, value: String?): SharedPreferences.Editor = put(key, value)
            override fun putStringSet(key: String, values: MutableSet<String>?): SharedPreferences.Editor =
                put(key, values?.let { HashSet(it) })
            override fun putInt(key: String, value: Int): SharedPreferences.Editor = put(key, value)
            override fun putLong(key: String, value: Long): SharedPreferences.Editor = put(key, value)
            override fun putFloat(key: String, value: Float): SharedPreferences.Editor = put(key, value)
            override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor = put(key, value)
            override fun remove(key: String): SharedPreferences.Editor = put(key, null)
            /**
             * Also clears the plain editor at once, so plain keys put through this editor are
             * cleared along with the rest.
             */
            override fun clear(): SharedPreferences.Editor { clear = true; e.clear(); return this }

            private fun applyHidden(): List<String> {
                val open = currentOpen() ?: return emptyList()
                val changed = ArrayList<String>()
                synchronized(lock) {
                    // Drops the batch if the store closed or reopened after currentOpen was read.
                    if (cur !== open) return changed
                    // Clear runs before removes and puts, so puts in the same batch survive it;
                    // keys wiped by clear are not reported as changed.
                    if (clear) {
                        val gone = open.map.keys.filter { !it.startsWith("\u0000") }
                        for (k in gone) open.map.remove(k)
                    }
                    // A remove is reported only if the key existed, while every put is reported
                    // even if the value did not change.
                    for (k in removes) if (open.map.remove(k) != null) changed.add(k)
                    for ((k, v) in puts) { open.map[k] = v; changed.add(k) }
                    if (changed.isNotEmpty() || clear) flush(open)
                }
                return changed
            }

            /**
             * Delivers on the main thread, directly if already there or posted otherwise; one
             * failing listener does not stop the others.
             */
            private fun notify(changed: List<String>) {
                if (changed.isEmpty()) return
                val main = Looper.getMainLooper()
                val deliver = Runnable {
                    for (k in changed)
                        for (l in listeners) try { l.onSharedPreferenceChanged(base, k) } catch (_: Exception) {}
                }
                if (Looper.myLooper() == main) deliver.run() else Handler(main).post(deliver)
            }

            /**
             * Hidden changes are written and flushed before the plain editor runs; commit's result
             * reflects only the plain write.
             */
            override fun apply() { val c = applyHidden(); e.apply(); notify(c) }
            override fun commit(): Boolean { val c = applyHidden(); val ok = e.commit(); notify(c); return ok }
        }
    }
}
