/*
 * Robolectric tests run the app as the phone's dialer, from its role and tone-timing page through
 * dialling and the call screen to a wallet call whose tones the app keys on its own thread. A
 * dynamic proxy stands in for the telecom in-call adapter and records each call the app makes on
 * it into asked, which the tests filter to check tones and hang-ups. callAdded binds that adapter
 * into the in-call service before handing it a call, so the app's requests reach the list. CallHub
 * holds calls across tests and is emptied after each one.
 */
package network.minutes.hardline.ui.phone

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.telecom.Call
import android.telecom.ParcelableCall
import android.telecom.TelecomManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.android.internal.telecom.IInCallAdapter
import java.lang.reflect.Proxy
import java.time.Duration
import network.minutes.hardline.hlp.DtmfKeyer
import network.minutes.hardline.ui.ScreeningService
import network.minutes.hardline.ui.Screens.find
import network.minutes.hardline.ui.Screens.tap
import network.minutes.hardline.ui.Screens.texts
import network.minutes.hardline.ui.Screens.top
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The app as the phone's dialer: its phone-app page, dialer, call screen and its own keying. */
@RunWith(RobolectricTestRunner::class)
class PhoneTest {
    private val app = RuntimeEnvironment.getApplication()
    private val roles get() = shadowOf(app.getSystemService(RoleManager::class.java))

    /** What the app asked of the telecom service for its calls. */
    private val asked = ArrayList<String>()
    /**
     * Each entry is the method name plus its second argument, if any: playDtmfTone(id, '7') gives
     * "playDtmfTone7", and disconnectCall(id) gives "disconnectCall". Every call returns null.
     */
    private val adapter = Proxy.newProxyInstance(IInCallAdapter::class.java.classLoader,
        arrayOf(IInCallAdapter::class.java)) { _, m, args -> asked += m.name + (args?.getOrNull(1) ?: ""); null } as IInCallAdapter

    @Before fun phone() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        roles.addAvailableRole(RoleManager.ROLE_DIALER)
    }

    /**
     * CallHub outlives a test, so every call left is removed here so that none leaks into the next
     * test.
     */
    @After fun hangUp() { for (c in CallHub.all()) CallHub.onRemoved(app, c); CallHub.idle() }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * For "tel:2025550199" the scheme-specific part is "2025550199".
     */
    private fun lastDialled() = shadowOf(app.getSystemService(TelecomManager::class.java)).lastOutgoingCall.address.schemeSpecificPart

    private fun fields(v: View): List<EditText> = (v as? EditText)?.let { listOf(it) }
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { fields(g.getChildAt(it)) } } ?: emptyList()

    /** A call the telecom service hands the app's in-call service, as Android does for the phone app. */
    private fun callAdded(number: String, state: Int): Call {
        val service = Robolectric.setupService(TelrpcInCallService::class.java)
        // As Android binds the phone app's in-call service (MSG_SET_IN_CALL_ADAPTER), then adds the call.
        ReflectionHelpers.getField<Handler>(service, "mHandler").obtainMessage(1, adapter).sendToTarget()
        // The call's id is its number, so two calls with different numbers get different ids.
        shadowOf(service).addCall(ParcelableCall.ParcelableCallBuilder().setId(number).setState(state)
            .setHandle(Uri.fromParts("tel", number, null)).setHandlePresentation(TelecomManager.PRESENTATION_ALLOWED)
            .setCallDirection(Call.Details.DIRECTION_OUTGOING).setChildCallIds(emptyList())
            .setConferenceableCallIds(emptyList()).setCannedSmsResponses(emptyList()).createParcelableCall())
        // Lets the main looper deliver the added call before CallHub is read; last() is the newest
        // call.
        idle(100)
        return CallHub.all().last()
    }

    @Test fun phoneAppPage() {
        val a = Robolectric.buildActivity(PhoneAppActivity::class.java).setup().get()
        a.tap("Make TELRPC the phone app")
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.action)
        roles.addHeldRole(RoleManager.ROLE_DIALER)
        WalletCallLog.note(app, DtmfKeyer.Progress(42, 42, true, false))
        // Answers the role request only once the role is held, as the system would after the user
        // accepts.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, null)
        a.tap("Tone timing")
        val (tone, gap) = fields(top())
        tone.setText("200"); gap.setText("250")
        a.tap("Save", sheet = true)
        assertEquals(DtmfKeyer.Timing(200, 250, 1500), PhoneRole.timing(app))
        assertTrue(a.window.decorView.find("All 42 tones sent", part = true) != null)
    }

    @Test fun dialerAndCallScreen() {
        roles.addHeldRole(RoleManager.ROLE_DIALER)
        val dialer = Robolectric.buildActivity(DialerActivity::class.java).setup().get()
        for (k in "2025550199") dialer.window.decorView.find(k.toString())!!.performClick()
        dialer.tap("Call")
        assertEquals("2025550199", lastDialled())
        callAdded("2025550199", Call.STATE_ACTIVE)
        // Not a wallet call: the call screen comes up for it.
        val shown = shadowOf(app).nextStartedActivity.putExtra("keypad", true)
        val screen = Robolectric.buildActivity(InCallActivity::class.java, shown).setup().get()
        assertTrue(screen.window.decorView.texts().contains("Connected"))
        // A touch-down on the key, not a click, is what is expected to send the tone; the filter
        // keeps only tone and disconnect requests, so the order is the tone and then the hang-up.
        screen.window.decorView.find("7")!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        screen.tap("End call")
        assertEquals(listOf("playDtmfTone7", "disconnectCall"), asked.filter { it.startsWith("play") || it.startsWith("disc") })
    }

    @Test fun walletCallKeysItsFrame() {
        roles.addHeldRole(RoleManager.ROLE_DIALER)
        PhoneRole.setTiming(app, DtmfKeyer.Timing(200, 250, 1000))
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Uri.encode leaves ',', '*' and '+' as they are and escapes '#', so the pauses and the
        // frame reach the app.
        WalletDial.start(a, Uri.parse("tel:" + Uri.encode("+15555550123,,*9612345#", ",*+")))
        // As the phone app it dials the line alone and keys the frame itself.
        assertEquals("+15555550123", lastDialled())
        val call = callAdded("+15555550123", Call.STATE_DIALING)
        assertEquals(PhoneRole.timing(app), CallHub.walletRun(call)!!.keyer.timing)
        shadowOf(call).setState(Call.STATE_ACTIVE)
        shadowOf(call).triggerStateChanged(Call.STATE_ACTIVE)
        idle(100)
        // Finds the keyer's HandlerThread by name among the live threads.
        val keyer = Thread.getAllStackTraces().keys.first { it.name == "telrpc-dtmf" } as HandlerThread
        // Each round moves SystemClock on by 250 ms and runs what is due on the keyer's looper, so
        // the 40 rounds cover 10 s.
        repeat(40) { SystemClock.sleep(250); shadowOf(keyer.looper).idle() }
        // The last character of each playDtmfTone entry is its digit; joining them gives the keyed
        // frame.
        assertEquals("*9612345#", asked.filter { it.startsWith("play") }.joinToString("") { it.last().toString() })
        // A call back that rings during our own call is turned away quietly.
        assertTrue(ScreeningService.intake(app, "80080000072"))
    }
}
