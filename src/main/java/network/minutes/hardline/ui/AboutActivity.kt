/*
 * Builds a static About page on the root container from Page.build, appending rows and sections in
 * on-screen order. Package info supplies the version name, long version code and signing
 * certificates. If that lookup fails, the page shows "?", 0 and the unavailable string instead of
 * crashing.
 */
package network.minutes.hardline.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import java.security.MessageDigest
import network.minutes.hardline.R
import network.minutes.hardline.ui.kit.Clip
import network.minutes.hardline.ui.kit.Kit
import network.minutes.hardline.ui.kit.Snack

/** Version, build, signing fingerprint, privacy note, licences and contact. */
class AboutActivity : Activity() {

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val root = Page.build(this, getString(R.string.about_title))

        @Suppress("DEPRECATION")
        val pi: PackageInfo? = try {
            // Any exception, including an unknown package name, turns pi into null instead of
            // aborting onCreate.
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        } catch (e: Exception) { null }
        val version = pi?.versionName ?: "?"
        val code = pi?.longVersionCode ?: 0L
        val signers = pi?.signingInfo?.apkContentsSigners
        // Only the first apkContentsSigners entry is hashed, and each digest byte becomes two
        // lowercase hex digits. For example, 0x0a gives "0a", so the 32-byte digest yields 64
        // characters.
        val fingerprint = if (signers.isNullOrEmpty()) getString(R.string.unavailable)
            else MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray())
                .joinToString("") { "%02x".format(it) }

        // The version text drops everything from the first dash onward before UpdateUi.label sees
        // it. For example, "1.4.2-beta" becomes "1.4.2", while a version with no dash passes
        // through whole.
        Kit.addGroup(root, Kit.groupList(this, listOf(
            Kit.kvRow(this, getString(R.string.about_version), "TELRPC ${UpdateUi.label(version.substringBefore("-"))}"),
            Kit.kvRow(this, getString(R.string.about_build), "$code"),
            // SHA-256 of the signing certificate, shortened; tapping copies it in full.
            Kit.kvRow(this, getString(R.string.about_signer),
                Kit.short(fingerprint, 10, 10),
                true, trailingIcon = R.drawable.ic_copy,
                onTap = { v ->
                    Clip.copy(this, "fingerprint", fingerprint, v, false)
                    Snack.show(this, getString(R.string.about_signer_copied))
                }),
            Kit.settingsRow(this, R.drawable.ic_shield, getString(R.string.verify_title)) {
                startActivity(Intent(this, VerifyActivity::class.java))
            }
        ), 16), 8)

        Page.section(this, root, getString(R.string.about_privacy_title))
        Page.para(this, root, getString(R.string.about_privacy_body))

        Page.section(this, root, getString(R.string.about_licences_title))
        // Each entry of the licences string array becomes its own paragraph, spaced 10dp from the
        // one above.
        for (l in resources.getStringArray(R.array.licences)) Page.para(this, root, l, topDp = 10)

        Page.section(this, root, getString(R.string.about_contact_title))
        Page.para(this, root, getString(R.string.about_contact_body))
    }
}
