/*
 * A click listener bound to the activity that runs one of three static UnlockActivity handlers,
 * chosen by the int given at construction, passing the activity and the clicked view.
 */
package network.minutes.hardline.ui;

import android.view.View;

public final /* synthetic */ class UnlockActivity$$ExternalSyntheticLambda7 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ UnlockActivity f$0;

    public /* synthetic */ UnlockActivity$$ExternalSyntheticLambda7(UnlockActivity unlockActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = unlockActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Ids 0 and 1 select the first two handlers; any other id falls through to the third.
        switch (this.$r8$classId) {
            case 0:
                UnlockActivity.$r8$lambda$hB0bAEFXTbEIx6x0z_mibfj_8P8(this.f$0, view);
                return;
            case 1:
                UnlockActivity.$r8$lambda$Crl8PC1lOd8vbuJWrSUkv_cL708(this.f$0, view);
                return;
            default:
                UnlockActivity.$r8$lambda$_uQekhIWeCLk8e7FUAm5sj4SYfQ(this.f$0, view);
                return;
        }
    }
}
