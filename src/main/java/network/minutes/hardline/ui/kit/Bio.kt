package network.minutes.hardline.ui.kit

import android.app.Activity
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import network.minutes.hardline.R
import network.minutes.hardline.store.PinLock
import network.minutes.hardline.store.Prefs

/**
 * Biometric unlock as an alternative to the PIN prompts.
 */
object Bio {

    /** True when the device can authenticate with biometrics right now;
     *  from API 30 on, only strong biometrics count. */
    fun available(c: Context): Boolean = Build.VERSION.SDK_INT.let { sdk ->
        val bm = c.getSystemService(BiometricManager::class.java) ?: return false
        // Any exception from canAuthenticate counts as unavailable.
        try {
            val auth = if (sdk >= 30)
                bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            else bm.canAuthenticate()
            auth == BiometricManager.BIOMETRIC_SUCCESS
        } catch (_: Exception) { false }
    }

    /**
     * All three must hold, so biometrics are never offered without a PIN to fall back to.
     */
    fun enabled(c: Context): Boolean =
        Prefs.bioUnlock(c) && PinLock.isSet(c) && available(c)

    /**
     * Show the biometric prompt. Exactly one callback fires. [onPin] runs
     * when the user picks the PIN instead, on an authentication error, or
     * when the prompt cannot be shown.
     */
    fun prompt(
        a: Activity,
        title: String,
        onOk: () -> Unit,
        onPin: () -> Unit,
    ) {
        val sdk = Build.VERSION.SDK_INT
        val exec = a.mainExecutor
        // The negative button, the error callback and the catch below can all reach a callback,
        // and this flag keeps it to exactly one.
        var done = false
        val doOk = { if (!done) { done = true; onOk() } }
        val doPin = { if (!done) { done = true; onPin() } }
        val b = BiometricPrompt.Builder(a)
            .setTitle(title)
            .setSubtitle(a.getString(R.string.bio_subtitle))
            .setNegativeButton(a.getString(R.string.bio_use_pin), exec) { _, _ -> doPin() }
        if (sdk >= 30)
            b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        // No extra confirmation tap after a passive (face) match.
        b.setConfirmationRequired(false)
        try {
            b.build().authenticate(CancellationSignal(), exec,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationError(code: Int, msg: CharSequence?) {
                        // Only lockout shows a message, and every other error, including a cancel,
                        // falls straight back to the PIN.
                        if (code == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT ||
                            code == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT)
                            Snack.show(a, "Too many tries with fingerprint or face. Use your PIN.", Snack.Kind.ERROR)
                        doPin()
                    }
                    // onAuthenticationFailed is not overridden, so a single failed match leaves
                    // the prompt open for another try.
                    override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult?) = doOk()
                })
        } catch (_: Exception) { doPin() }
    }
}
