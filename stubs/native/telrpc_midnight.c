/*
 * Stand-in for libtelrpc_midnight, the native Midnight transaction library that
 * crypto/MidnightNative loads and no package serves. The build compiles it with gcc into
 * target/native/libtelrpc_midnight.so, which the tests find on java.library.path. It does the
 * four calls' work in their plainest form:
 *   version()          the library's version, ASCII
 *   address(vk)        the 32-byte address of a verifying key: SHA-256(vk), as hlp/Midnight has it
 *   build(req)         the plan for a request in hlp/Midnight.encodeReq's layout: the intent hash
 *                      (32 bytes), the change output's number (u32 little-endian; 0xFFFFFFFF for
 *                      none; the payee's output is 0, the change's 1), then the data to sign. The
 *                      data is the request itself and the intent hash its SHA-256, the digest the
 *                      wallet's BIP-340 signature covers.
 *   assemble(req|sig)  the transaction: the request followed by its 64-byte signature
 * A request that breaks the layout, pays nothing or more than its coins hold, or whose change flag
 * disagrees with its sums gets null. SHA-256 comes from the JVM's MessageDigest.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

#define SIG_LEN 64
#define MAX_INPUTS 8

static jbyteArray bytes(JNIEnv *env, const uint8_t *p, jsize n) {
    jbyteArray out = (*env)->NewByteArray(env, n);
    if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) p);
    return out;
}

/* SHA-256 of p[0..n) into out[32], through java.security.MessageDigest; 0 on failure. */
static int sha256(JNIEnv *env, const uint8_t *p, jsize n, uint8_t *out) {
    jclass md = (*env)->FindClass(env, "java/security/MessageDigest");
    if (md == NULL) return 0;
    jmethodID get = (*env)->GetStaticMethodID(env, md, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    jmethodID digest = (*env)->GetMethodID(env, md, "digest", "([B)[B");
    jobject inst = (*env)->CallStaticObjectMethod(env, md, get, (*env)->NewStringUTF(env, "SHA-256"));
    if ((*env)->ExceptionCheck(env) || inst == NULL) return 0;
    jbyteArray h = (jbyteArray) (*env)->CallObjectMethod(env, inst, digest, bytes(env, p, n));
    if ((*env)->ExceptionCheck(env) || h == NULL) return 0;
    (*env)->GetByteArrayRegion(env, h, 0, 32, (jbyte *) out);
    return 1;
}

/* A little-endian field of n bytes whose value must fit 64 bits; -1 when it doesn't. */
static int le(const uint8_t *p, int n, uint64_t *v) {
    *v = 0;
    for (int i = n - 1; i >= 0; i--) {
        if (i >= 8 && p[i] != 0) return -1;
        if (i < 8) *v = (*v << 8) | p[i];
    }
    return 0;
}

/* Checks a request's layout and sums; its change flag, or -1 when it is not a valid request. */
static int check(const uint8_t *r, jsize n) {
    jsize off = 0;
    if (n < 2 || r[0] != 1) return -1;
    off = 2 + r[1] + 32;                                   /* version, network, verifying key */
    if (off >= n) return -1;
    int coins = r[off++];
    if (coins < 1 || coins > MAX_INPUTS) return -1;
    if (n != off + coins * 52 + 32 + 16 + 1 + 8 + 32) return -1;
    uint64_t total = 0, v, amount;
    for (int i = 0; i < coins; i++, off += 52) {
        if (le(r + off + 36, 16, &v) < 0 || v == 0 || total + v < total) return -1;
        total += v;
    }
    off += 32;                                             /* payee */
    if (le(r + off, 16, &amount) < 0 || amount == 0 || amount > total) return -1;
    int change = r[off + 16];
    if (change != (total > amount ? 1 : 0)) return -1;
    return change;
}

JNIEXPORT jbyteArray JNICALL Java_network_minutes_hardline_crypto_MidnightNative_version(JNIEnv *env, jclass c) {
    static const char v[] = "telrpc_midnight stand-in 1";
    return bytes(env, (const uint8_t *) v, (jsize) strlen(v));
}

JNIEXPORT jbyteArray JNICALL Java_network_minutes_hardline_crypto_MidnightNative_address(JNIEnv *env, jclass c, jbyteArray vk) {
    jsize n = (*env)->GetArrayLength(env, vk);
    uint8_t key[32], h[32];
    if (n != 32) return NULL;
    (*env)->GetByteArrayRegion(env, vk, 0, 32, (jbyte *) key);
    return sha256(env, key, 32, h) ? bytes(env, h, 32) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_network_minutes_hardline_crypto_MidnightNative_build(JNIEnv *env, jclass c, jbyteArray req) {
    jsize n = (*env)->GetArrayLength(env, req);
    uint8_t plan[36 + 1024];
    if (n > 1024) return NULL;
    (*env)->GetByteArrayRegion(env, req, 0, n, (jbyte *) (plan + 36));
    int change = check(plan + 36, n);
    if (change < 0 || !sha256(env, plan + 36, n, plan)) return NULL;
    uint32_t no = change ? 1u : 0xFFFFFFFFu;
    for (int i = 0; i < 4; i++) plan[32 + i] = (uint8_t) (no >> (8 * i));
    return bytes(env, plan, 36 + n);
}

JNIEXPORT jbyteArray JNICALL Java_network_minutes_hardline_crypto_MidnightNative_assemble(JNIEnv *env, jclass c, jbyteArray data) {
    jsize n = (*env)->GetArrayLength(env, data);
    uint8_t tx[1024 + SIG_LEN];
    if (n <= SIG_LEN || n > (jsize) sizeof tx) return NULL;
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) tx);
    if (check(tx, n - SIG_LEN) < 0) return NULL;
    return bytes(env, tx, n);
}
