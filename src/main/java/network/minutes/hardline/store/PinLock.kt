package network.minutes.hardline.store

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * PIN verifier (salted PBKDF2-HMAC-SHA256) plus an escalating cooldown after wrong
 * attempts (0 s → 30 s → 5 min → 60 min).
 *
 * The cooldown deadline is kept on the uptime clock ([SystemClock.elapsedRealtime]).
 * Uptime restarts on a reboot, so when the boot counter differs (or can't be read)
 * the remaining wait is recomputed from the wall-clock deadline, clamped to the
 * original delay, and re-anchored on uptime.
 */
object PinLock {

    private const val FILE = "hardline"
    private const val KEY_WRONG = "pin_wrong"
    private const val KEY_LOCK_UNTIL_ELAPSED = "pin_lock_until_elapsed"
    private const val KEY_LOCK_UNTIL_WALL = "pin_lock_until_wall"
    private const val KEY_LOCK_BOOT = "pin_lock_boot"
    private const val KEY_LOCK_DELAY = "pin_lock_delay"
    private const val KEY_HASH = "pin_hash"
    private const val KEY_SALT = "pin_salt"
    private const val KEY_ITER = "pin_iter"

    /**
     * PBKDF2 iteration count for new PINs. Stored with each hash, so verification uses
     * the count the stored hash was made with.
     */
    private const val ITERATIONS = 210_000
    private const val SALT_LEN = 16
    private const val KEY_LEN_BITS = 256

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Extra wait after the n-th wrong attempt (0 below the floor; standard escalation). */
    fun delayAfter(wrong: Int): Long = when {
        // For example, attempts 1–4 wait 0, the 5th–9th wait 30 s, the 10th–14th wait 5 min, and
        // every attempt from the 15th waits 60 min.
        wrong < 5 -> 0L
        wrong < 10 -> 30_000L
        wrong < 15 -> 300_000L
        else -> 3_600_000L
    }

    /** Wrong PINs in a row so far (the cooldown starts at the fifth). */
    fun wrongCount(ctx: Context): Int = prefs(ctx).getInt(KEY_WRONG, 0)

    /** Whether a PIN has been set. */
    fun isSet(ctx: Context): Boolean =
        prefs(ctx).getString(KEY_HASH, null) != null

    /** Set (or replace) the PIN: a fresh random salt + the PBKDF2 hash. Also clears any
     *  prior wrong-attempt streak and cooldown. */
    fun set(ctx: Context, pin: String) {
        // A fresh salt on each set means the same PIN stored twice gives different hashes.
        val salt = ByteArray(SALT_LEN).also { SecureRandom().nextBytes(it) }
        val hash = derive(pin, salt, ITERATIONS)
        prefs(ctx).edit()
            .putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_HASH, Base64.encodeToString(hash, Base64.NO_WRAP))
            .putInt(KEY_ITER, ITERATIONS)
            .remove(KEY_WRONG)
            .remove(KEY_LOCK_UNTIL_ELAPSED)
            .remove(KEY_LOCK_UNTIL_WALL)
            .remove(KEY_LOCK_BOOT)
            .remove(KEY_LOCK_DELAY)
            .apply()
    }

    /** Remove the PIN verifier and all cooldown state. */
    fun clear(ctx: Context) {
        prefs(ctx).edit()
            .remove(KEY_HASH).remove(KEY_SALT).remove(KEY_ITER)
            .remove(KEY_WRONG)
            .remove(KEY_LOCK_UNTIL_ELAPSED).remove(KEY_LOCK_UNTIL_WALL)
            .remove(KEY_LOCK_BOOT).remove(KEY_LOCK_DELAY)
            .apply()
    }

    /**
     * Milliseconds still remaining on the active cooldown (0 = ready to try).
     * Uptime-anchored; when the boot counter changed or can't be read, recomputes the
     * remaining wait from the wall clock and re-anchors it.
     */
    fun lockRemainingMs(ctx: Context): Long {
        val p = prefs(ctx)
        val until = p.getLong(KEY_LOCK_UNTIL_ELAPSED, 0L)
        // 0 means no lock is armed.
        if (until == 0L) return 0L
        // -1 = the boot counter could not be read.
        val boot = bootCount(ctx)
        val elapsed = SystemClock.elapsedRealtime()
        // Same boot as when the lock was armed: the uptime deadline holds.
        if (boot != -1 && boot == p.getInt(KEY_LOCK_BOOT, -2))
            return (until - elapsed).coerceAtLeast(0L)
        // Reboot, or unverifiable ⇒ remaining from the wall clock, re-anchored.
        val remaining = rebootRemaining(
            p.getLong(KEY_LOCK_UNTIL_WALL, 0L),
            System.currentTimeMillis(),
            p.getLong(KEY_LOCK_DELAY, 0L),
        )
        // Stores the current boot, so the next call uses the uptime path. When the boot was -1, it
        // stays on the wall-clock path. A result of 0 writes 0, which ends the lock.
        p.edit()
            .putInt(KEY_LOCK_BOOT, boot)
            .putLong(KEY_LOCK_UNTIL_ELAPSED, if (remaining > 0) elapsed + remaining else 0L)
            .apply()
        return remaining
    }

    /**
     * The remaining wait after a reboot: the wall-clock deadline minus now, clamped to
     * `[0, delay]`.
     */
    fun rebootRemaining(untilWall: Long, nowWall: Long, delay: Long): Long =
        (untilWall - nowWall).coerceIn(0L, if (delay < 0) 0L else delay)

    /** The outcome of one unlock attempt. */
    sealed class Attempt {
        object Ok : Attempt()
        /** Wrong PIN; cooldown now [waitMs] (0 below the floor). */
        class Wrong(val waitMs: Long) : Attempt()
        /** Still cooling down from an earlier wrong PIN; no try was made. */
        class Locked(val waitMs: Long) : Attempt()
    }

    /** Verify [pin] against the stored verifier, clear the streak on success, and escalate
     *  the cooldown on failure. Blocking (runs PBKDF2). */
    fun attempt(ctx: Context, pin: String): Attempt {
        val remaining = lockRemainingMs(ctx)
        // The cooldown is checked before verify, so a locked call runs no PBKDF2 and does not
        // extend the streak.
        if (remaining > 0) return Attempt.Locked(remaining)
        return if (verify(ctx, pin)) {
            recordRight(ctx)
            Attempt.Ok
        } else {
            Attempt.Wrong(recordWrong(ctx))
        }
    }

    // ——— internals ———

    /** A correct PIN clears the streak and any cooldown. */
    fun recordRight(ctx: Context) {
        prefs(ctx).edit().remove(KEY_WRONG)
            .remove(KEY_LOCK_UNTIL_ELAPSED).remove(KEY_LOCK_UNTIL_WALL)
            .remove(KEY_LOCK_BOOT).remove(KEY_LOCK_DELAY).apply()
    }

    /** Bump the streak; arm an absolute lock (uptime + wall + boot anchors) when the
     *  streak reaches a delay. Returns the wait now set (0 below the floor). Committed
     *  synchronously. */
    private fun recordWrong(ctx: Context): Long {
        val p = prefs(ctx)
        // The streak resets only through recordRight, set or clear, never when a cooldown expires.
        val wrong = p.getInt(KEY_WRONG, 0) + 1
        val delay = delayAfter(wrong)
        val e = p.edit().putInt(KEY_WRONG, wrong)
        if (delay > 0) e
            .putLong(KEY_LOCK_UNTIL_ELAPSED, SystemClock.elapsedRealtime() + delay)
            .putLong(KEY_LOCK_UNTIL_WALL, System.currentTimeMillis() + delay)
            .putInt(KEY_LOCK_BOOT, bootCount(ctx))
            .putLong(KEY_LOCK_DELAY, delay)
        // commit rather than apply: the count and lock are on disk before the result is returned,
        // so killing the process right after a wrong PIN does not drop them.
        e.commit()
        return delay
    }

    fun verify(ctx: Context, pin: String): Boolean {
        // With no PIN stored this returns false, and attempt() then counts it as a wrong PIN.
        val saltB64 = prefs(ctx).getString(KEY_SALT, null) ?: return false
        val hashB64 = prefs(ctx).getString(KEY_HASH, null) ?: return false
        // A hash stored without a count is checked with ITERATIONS.
        val iters = prefs(ctx).getInt(KEY_ITER, ITERATIONS)
        val salt = Base64.decode(saltB64, Base64.NO_WRAP)
        val expected = Base64.decode(hashB64, Base64.NO_WRAP)
        // The comparison's time does not depend on where the bytes first differ.
        return MessageDigest.isEqual(expected, derive(pin, salt, iters))
    }

    /** PBKDF2WithHmacSHA256. Clears the transient password chars. */
    private fun derive(pin: String, salt: ByteArray, iterations: Int): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, iterations, KEY_LEN_BITS)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    /** The system boot counter, or `-1` if it can't be read. */
    private fun bootCount(ctx: Context): Int =
        try {
            Settings.Global.getInt(ctx.contentResolver, Settings.Global.BOOT_COUNT, -1)
        } catch (e: Exception) {
            -1
        }

    /** "m:ss" under an hour, "h:mm:ss" at or over; rounds up to whole seconds. */
    fun countdown(ms: Long): String {
        // The count rounds up and never goes below zero. For example, 1 ms gives "0:01", 59_999 ms
        // gives "1:00", and 3_600_000 ms gives "1:00:00".
        val total = ((ms + 999) / 1000).coerceAtLeast(0)
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }
}
