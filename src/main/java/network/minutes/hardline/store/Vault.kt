package network.minutes.hardline.store

import android.content.Context
import java.io.File

/**
 * The wallet secrets, one slot per wallet id: a recovery phrase or a hardware wallet's
 * descriptor (JSON), plus the BitBox02 pairing. Slot 1 is the "Main" wallet.
 *
 * Kept as files in the app's no-backup directory. [PinLock] only gates the UI, so reads need
 * no PIN. Names never start "st_", which is [HiddenStore]'s.
 */
object Vault {

    private fun file(ctx: Context, name: String) = File(ctx.noBackupFilesDir, "vault_$name")

    private fun phrase(ctx: Context, id: Int) = file(ctx, "$id.phrase")
    private fun hardware(ctx: Context, id: Int) = file(ctx, "$id.hw")

    // Written to a temp file and renamed, so a slot is never left half written.
    private fun write(f: File, text: String) {
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(f)) { f.writeText(text); tmp.delete() }
    }

    private fun read(f: File): String? = if (f.exists()) f.readText() else null

    /** Whether any wallet, phrase or hardware, is stored. */
    fun exists(ctx: Context): Boolean =
        ctx.noBackupFilesDir.list()?.any { it.startsWith("vault_") && !it.endsWith(".tmp") &&
            (it.endsWith(".phrase") || it.endsWith(".hw")) } ?: false

    fun slotExists(ctx: Context, id: Int): Boolean = phrase(ctx, id).exists()

    fun hwExists(ctx: Context, id: Int): Boolean = hardware(ctx, id).exists()

    fun saveMnemonicTo(ctx: Context, id: Int, mnemonic: String) =
        write(phrase(ctx, id), mnemonic)

    /** The phrase of the active wallet; null when it is a hardware wallet or has none. */
    fun loadMnemonic(ctx: Context): String? = read(phrase(ctx, Wallets.active(ctx)))

    fun saveHardware(ctx: Context, id: Int, json: String) = write(hardware(ctx, id), json)

    fun loadHardware(ctx: Context, id: Int): String? = read(hardware(ctx, id))

    /** Removes the slot's phrase and descriptor. */
    fun wipeSlot(ctx: Context, id: Int) {
        phrase(ctx, id).delete()
        hardware(ctx, id).delete()
    }

    fun saveBitBoxPairing(ctx: Context, json: String) = write(file(ctx, "bitbox02.json"), json)

    fun loadBitBoxPairing(ctx: Context): String? = read(file(ctx, "bitbox02.json"))
}
