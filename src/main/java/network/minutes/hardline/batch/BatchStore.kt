package network.minutes.hardline.batch

import android.content.Context
import java.io.File
import network.minutes.hardline.store.Accounts
import network.minutes.hardline.store.HiddenStore
import org.json.JSONObject

/**
 * Persists the bulk payment run for each account scope: in the hidden store when it is
 * open, otherwise in a file.
 */
object BatchStore {

    /**
     * The name starts with a NUL character and is per account scope.
     */
    private fun hiddenName(ctx: Context) = "\u0000batch${Accounts.scope(ctx)}"

    @Synchronized
    fun load(ctx: Context): Batch? = try {
        when {
            HiddenStore.isOpen() ->
                HiddenStore.text(hiddenName(ctx))?.let { Batch.fromJson(JSONObject(it)) }
            file(ctx).exists() -> Batch.fromJson(JSONObject(file(ctx).readText()))
            else -> null
        }
    } catch (e: Exception) { null }

    @Synchronized
    fun save(ctx: Context, b: Batch) {
        // While the hidden store is open, the file is neither written nor removed.
        if (HiddenStore.isOpen()) { HiddenStore.setText(hiddenName(ctx), b.toJson().toString()); return }
        val f = file(ctx)
        val tmp = File(ctx.filesDir, f.name + ".tmp")
        tmp.writeText(b.toJson().toString())
        // Writing to a temp file first keeps a partial write from replacing the old file. If the
        // rename fails, the contents are copied over instead.
        if (!tmp.renameTo(f)) { f.writeText(tmp.readText()); tmp.delete() }
    }

    @Synchronized
    fun clear(ctx: Context) {
        if (HiddenStore.isOpen()) { HiddenStore.setText(hiddenName(ctx), null); return }
        file(ctx).delete()
    }

    /**
     * Whether the stored batch for this account is running or paused.
     */
    fun inProgress(ctx: Context): Boolean =
        load(ctx)?.phase.let { it == "running" || it == "paused" }

    private fun file(ctx: Context) =
        java.io.File(ctx.filesDir, fileName(Accounts.scope(ctx)))

    /**
     * File name for a scope: a fixed name for the empty scope, otherwise the first six
     * bytes of the scope's SHA-256 in hex.
     */
    @JvmStatic
    fun fileName(scope: String): String {
        if (scope.isEmpty()) return "batch.json"
        val d = java.security.MessageDigest.getInstance("SHA-256").digest(scope.toByteArray())
        // Six bytes give twelve hex characters, e.g. "batch_" + 12 hex digits + ".json".
        return "batch_" + d.take(6).joinToString("") { "%02x".format(it) } + ".json"
    }
}
