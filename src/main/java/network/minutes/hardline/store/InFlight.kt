package network.minutes.hardline.store

import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.util.ArrayList
import java.util.LinkedHashMap
import network.minutes.hardline.hlp.InFlightCodec

/**
 * Keeps an in-flight send alive across a process death so its screen can be resumed. Encoding and the
 * resume rules live in [InFlightCodec]; this object adds the Android storage and Intent/Bundle plumbing.
 * The snapshot is scoped to the wallet that made it ([walletScope]) and to the session index.
 */
object InFlight {
    /**
     * One slot only: saving a new send overwrites any earlier snapshot.
     */
    private const val KEY = "inflight_send_v1"
    const val EXTRA_RESUME = "hl_inflight_resume"

    /** Whether the stored send is still awaiting its echo, judged from the persisted pending-confirm prefs. */
    fun awaitingEcho(ctx: Context): Boolean {
        val rec = load(ctx) ?: return false
        return InFlightCodec.awaitingEcho(rec, Prefs.pendingConfirmTxid(ctx), Prefs.pendingConfirmAt(ctx),
            System.currentTimeMillis())
    }

    /** Rebuilds a Bundle from a saved map; keys ending in `#list` become string lists split on newlines. */
    fun bundleOf(m: Map<String, Any?>): Bundle {
        val b = Bundle()
        m.forEach { (k, v) ->
            when {
                // The "#list" check comes before the plain String case so these entries come back
                // as lists. Empty lines are dropped, so "a\n\nb" gives ["a", "b"].
                k.endsWith("#list") && v is String -> b.putStringArrayList(k.removeSuffix("#list"),
                    ArrayList(v.split('\n').filter(String::isNotEmpty)))
                v is String -> b.putString(k, v)
                v is Long -> b.putLong(k, v)
                v is Int -> b.putInt(k, v)
                v is Boolean -> b.putBoolean(k, v)
            }
        }
        return b
    }

    fun clear(ctx: Context) {
        // commit() removes the snapshot synchronously, before this returns.
        Prefs.raw(ctx).edit().remove(KEY).commit()
    }

    /** Drop the recorded send only when it belongs to [screen], so one screen never wipes another's. */
    fun clearFor(ctx: Context, screen: String) {
        val rec = InFlightCodec.decode(Prefs.raw(ctx).getString(KEY, null)) ?: return
        // A snapshot that fails to decode is left in place here.
        if (rec.screen == screen) clear(ctx)
    }

    /** The intent's plain extras (String/Long/Int/Boolean), without the resume and restore markers. */
    fun extrasOf(intent: Intent?): Map<String, Any> {
        val extras = intent?.extras ?: return emptyMap()
        return buildMap {
            for (k in extras.keySet()) {
                // The markers are left out so they never count among the caller extras that
                // belongsTo compares.
                if (k == EXTRA_RESUME || k == "hl_restore") continue
                val v = extras.get(k)
                if (v is String || v is Long || v is Int || v is Boolean) put(k, v)
            }
        }
    }

    /** The stored live send if [InFlightCodec.belongsTo] accepts it for this screen, wallet, session and
     *  caller extras; otherwise null. */
    fun forScreen(ctx: Context, screen: String, intent: Intent?): InFlightCodec.Rec? {
        val rec = load(ctx) ?: return null
        // A missing intent or a missing marker counts as not explicit.
        val explicit = intent?.getBooleanExtra(EXTRA_RESUME, false) == true
        return rec.takeIf {
            InFlightCodec.belongsTo(it, screen, walletScope(ctx), Session.index, extrasOf(intent),
                explicit, System.currentTimeMillis())
        }
    }

    /** The live snapshot if it decodes and is still fresh; drop and return null once stale. */
    fun load(ctx: Context): InFlightCodec.Rec? {
        val rec = InFlightCodec.decode(Prefs.raw(ctx).getString(KEY, null)) ?: return null
        // Reading also prunes: a stale snapshot is deleted from prefs here, not only ignored.
        if (!InFlightCodec.fresh(rec, System.currentTimeMillis())) {
            clear(ctx)
            return null
        }
        return rec
    }

    /** Snapshot a screen's Bundle-able extras (String/Long/Int/Boolean/list<String>) for storage. */
    fun mapOf(b: Bundle): Map<String, Any> {
        val m = LinkedHashMap<String, Any>()
        for (k in b.keySet()) {
            val v = b.get(k) ?: continue
            when {
                v is String || v is Long || v is Int || v is Boolean -> m[k] = v
                // A list is stored as one newline-joined string under "key#list", which bundleOf
                // splits back. Non-String elements are dropped.
                v is ArrayList<*> -> m["$k#list"] = v.filterIsInstance<String>().joinToString("\n")
            }
        }
        return m
    }

    /** The intent that re-opens the stored screen with its extras and the resume marker. Reconstructs only
     *  String/Long/Int/Boolean; list-valued extras are not round-tripped here. */
    fun resumeIntent(ctx: Context): Intent? {
        val rec = load(ctx) ?: return null
        // A live snapshot still may not auto-open; autoOpen decides using the wallet scope and
        // session index.
        if (!InFlightCodec.autoOpen(rec, System.currentTimeMillis(), walletScope(ctx), Session.index)) return null
        // The stored screen name is resolved as a class in the ui package. If no such class
        // exists, no intent is built.
        val cls = try { Class.forName("network.minutes.hardline.ui.${rec.screen}") } catch (_: Exception) { return null }
        val intent = Intent(ctx, cls).putExtra(EXTRA_RESUME, true)
        for ((k, v) in rec.extras) when (v) {
            is String -> intent.putExtra(k, v)
            is Long -> intent.putExtra(k, v)
            is Int -> intent.putExtra(k, v)
            is Boolean -> intent.putExtra(k, v)
        }
        return intent
    }

    fun save(ctx: Context, screen: String, extras: Map<String, Any>, state: Map<String, Any?>) {
        // The save time recorded here is the one fresh() later measures against.
        val rec = InFlightCodec.Rec(screen, walletScope(ctx), Session.index, System.currentTimeMillis(), extras, state)
        // commit(), not apply(): the snapshot is written synchronously.
        Prefs.raw(ctx).edit().putString(KEY, InFlightCodec.encode(rec)).commit()
    }

    /** Hash of the active wallet key, so a snapshot only resumes for the wallet that made it; 0 when the
     *  key is unavailable. */
    fun walletScope(ctx: Context): Int = try { Wallets.key(ctx, "inflight").hashCode() } catch (_: Exception) { 0 }
}
