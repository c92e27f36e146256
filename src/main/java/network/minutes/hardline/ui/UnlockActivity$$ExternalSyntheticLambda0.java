/*
 * Adapts three static UnlockActivity handlers to a Kotlin one-argument function that holds a Sheet
 * and the activity. The int given at construction picks the handler, and invoke casts its argument
 * to View and returns that handler's result unchanged.
 */
package network.minutes.hardline.ui;

import android.view.View;

import kotlin.jvm.functions.Function1;

import network.minutes.hardline.ui.kit.Sheet;

public final /* synthetic */ class UnlockActivity$$ExternalSyntheticLambda0 implements Function1 {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Sheet f$0;
    public final /* synthetic */ UnlockActivity f$1;

    public /* synthetic */ UnlockActivity$$ExternalSyntheticLambda0(Sheet sheet, UnlockActivity unlockActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = sheet;
        this.f$1 = unlockActivity;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // Ids 0 and 1 pick the first two handlers and any other value picks the third; an argument
        // that is not a View throws ClassCastException.
        switch (this.$r8$classId) {
            case 0:
                return UnlockActivity.$r8$lambda$e_lCsk_nOL4GciyOtqJjPoLy3_k(this.f$0, this.f$1, (View) obj);
            case 1:
                return UnlockActivity.$r8$lambda$x6ncm3mf7OUMG7OQGqgHYaZOeao(this.f$0, this.f$1, (View) obj);
            default:
                return UnlockActivity.$r8$lambda$NuCkLSFjam6pccRHHWFM6ejJ1zU(this.f$0, this.f$1, (View) obj);
        }
    }
}
