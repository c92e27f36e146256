/*
 * Routes a text field's editor action to a static handler picked by the int given at construction:
 * 0 for UnlockActivity, 1 for CeremonyActivity, any other value for SpeedUpActivity. The handler's
 * boolean, which tells the text view whether the action was consumed, becomes the listener's
 * result.
 */
package network.minutes.hardline.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.TextView;

public final /* synthetic */ class UnlockActivity$$ExternalSyntheticLambda5 implements TextView.OnEditorActionListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Activity f$0;

    public /* synthetic */ UnlockActivity$$ExternalSyntheticLambda5(Activity activity, int i) {
        this.$r8$classId = i;
        this.f$0 = activity;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        switch (this.$r8$classId) {
            case 0:
                // The stored Activity is cast to the class the id names, so pairing an id with
                // another activity type throws ClassCastException.
                return UnlockActivity.$r8$lambda$WILit3d_1Tkob_agpl_gi3RaZBc((UnlockActivity) this.f$0, textView, i, keyEvent);
            case 1:
                return CeremonyActivity.$r8$lambda$QOKVv_jbBrR3IjeN_BnihWlcXsA((CeremonyActivity) this.f$0, textView, i, keyEvent);
            default:
                return SpeedUpActivity.$r8$lambda$yeDoKjUmpiEpBUEzMNHEt6QYAdU((SpeedUpActivity) this.f$0, textView, i, keyEvent);
        }
    }
}
