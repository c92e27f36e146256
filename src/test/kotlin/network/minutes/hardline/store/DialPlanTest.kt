package network.minutes.hardline.store

import android.content.Context
import android.telephony.TelephonyManager
import network.minutes.hardline.hlp.NumberPlan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DialPlanTest {

    @Test fun requestsGoToTheSimCountrysLineAndNeverToAPremiumOrRetiredNumber() {
        val ctx = RuntimeEnvironment.getApplication()
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(tm).setNetworkCountryIso("gb")
        // The app reads the SIM's country off the main thread, as after a SIM change.
        val until = System.currentTimeMillis() + 5000
        while (DialPlan.simCountry(ctx) != "GB" && System.currentTimeMillis() < until) {
            DialPlan.refreshTelephony(ctx); Thread.sleep(50)
        }
        assertEquals("GB", DialPlan.simCountry(ctx))

        val bundled = (1..20).map { DialPlan.requestLine(ctx) }.toSet()
        assertTrue(bundled.toString(), bundled.all { NumberPlan.inCountry(it, "GB") })

        // A newer plan from the line lists a premium and a retired number beside a good one.
        DialPlan.applyReply(ctx, DialPlan.bundledVersion(ctx) + 1, "GB",
            listOf("+449098790123", "+12025550103", "+442079460155"), null)
        assertEquals(setOf("+442079460155"), (1..20).map { DialPlan.requestLine(ctx) }.toSet())
        assertFalse(DialPlan.isGridNumber(ctx, "+12025550103"))
    }
}
