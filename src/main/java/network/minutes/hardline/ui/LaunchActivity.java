package network.minutes.hardline.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import network.minutes.hardline.store.Prefs;
import network.minutes.hardline.store.Vault;

/**
 * The launcher. A pure router that decides on one thing only: whether the
 * vault exists on the device.
 *
 *  • No vault yet  → the install ceremony.
 *  • Vault exists  → unlock.
 *
 * A duress marker left from a previous session is cleared here, so the
 * launcher never enters duress by itself.
 */
public final class LaunchActivity extends Activity {

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Opening from the launcher always drops any leftover duress marker.
        Prefs.INSTANCE.raw(this).edit().remove("duress").apply();

        // No vault yet: the ceremony; otherwise: unlock.
        Class<?> next = !Vault.INSTANCE.exists(this)
                ? CeremonyActivity.class : UnlockActivity.class;

        startActivity(new Intent(this, next));
        // Finishing drops this router from the back stack, so Back from the ceremony or unlock
        // screen leaves the app instead of re-running the check.
        finish();
    }
}
