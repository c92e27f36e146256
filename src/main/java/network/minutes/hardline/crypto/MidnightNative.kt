package network.minutes.hardline.crypto

/**
 * JNI bridge to the native Midnight library (libtelrpc_midnight.so).
 *
 * Every call catches Throwable and returns null, so a missing or failing
 * native library reads as "unavailable" rather than a crash.
 */
object MidnightNative {

  /**
   * Volatile so the unlocked read in getAvailable sees writes made under the lock.
   */
  @Volatile private var state = 0 // 0 untried, 1 loaded, -1 unavailable

  /** Loads the native library from an explicit file path. */
  @JvmStatic
  fun loadFrom(path: String) {
    synchronized(this) {
      // A load failure propagates here and leaves state unchanged. A success sets 1 even after an
      // earlier -1.
      System.load(path)
      state = 1
    }
  }

  fun getAvailable(): Boolean {
    // The state is checked again inside the lock, so loadLibrary runs at most once, and a failure
    // is remembered as -1 rather than retried.
    if (state == 0) synchronized(this) {
      if (state == 0) {
        state = try { System.loadLibrary("telrpc_midnight"); 1 } catch (_: Throwable) { -1 }
      }
    }
    return state == 1
  }

  /** Version string from the loaded lib, or null if unavailable. */
  fun versionOrNull(): String? {
    if (!getAvailable()) return null
    // Bytes are decoded as US-ASCII.
    return try { version()?.toString(Charsets.US_ASCII) } catch (_: Throwable) { null }
  }

  fun addressOrNull(vk: ByteArray): ByteArray? =
    if (!getAvailable()) null else try { address(vk) } catch (_: Throwable) { null }

  // Null if unavailable or the native call failed.
  fun buildOrNull(req: ByteArray): ByteArray? =
    if (!getAvailable()) null else try { build(req) } catch (_: Throwable) { null }

  // Passes req ‖ sig to the native side; null if unavailable or the native call failed.
  fun assembleOrNull(req: ByteArray, sig: ByteArray): ByteArray? =
    if (!getAvailable()) null else try { assemble(req + sig) } catch (_: Throwable) { null }

  // ── JNI surface ──
  @JvmStatic private external fun version(): ByteArray?
  @JvmStatic private external fun address(vk: ByteArray): ByteArray?
  @JvmStatic private external fun build(req: ByteArray): ByteArray?
  @JvmStatic private external fun assemble(data: ByteArray): ByteArray?
}
