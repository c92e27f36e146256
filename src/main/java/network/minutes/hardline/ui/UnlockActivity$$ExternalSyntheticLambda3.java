/*
 * Wraps one of three no-argument static UnlockActivity handlers as a Kotlin Function0 bound to the
 * captured activity, with the int passed at construction choosing which one; invoke returns the
 * handler's result unchanged.
 */
package network.minutes.hardline.ui;

import kotlin.jvm.functions.Function0;

public final /* synthetic */ class UnlockActivity$$ExternalSyntheticLambda3 implements Function0 {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ UnlockActivity f$0;

    public /* synthetic */ UnlockActivity$$ExternalSyntheticLambda3(UnlockActivity unlockActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = unlockActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Ids 0 and 1 pick the first two handlers; every other value picks the third.
        switch (this.$r8$classId) {
            case 0:
                return UnlockActivity.$r8$lambda$kfNpcmkmPkArU21y9YvFXcN4hmE(this.f$0);
            case 1:
                return UnlockActivity.$r8$lambda$dZTK31MHwHLmEZUUq9hVG0hNI2U(this.f$0);
            default:
                return UnlockActivity.$r8$lambda$ZjH_fj16qj_Ic2ZFSJNg75tsa6Q(this.f$0);
        }
    }
}
