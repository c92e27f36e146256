/*
 * Walks the address book through the UI: Home, More, Settings, Address book. It adds a payee,
 * first with a bad address and then a good one, and picks it on the Send screen. It then renames
 * the payee and removes it. `top()` reads the topmost window, where the add and edit sheets
 * appear.
 */
package network.minutes.hardline.ui

import android.widget.EditText
import android.widget.TextView
import network.minutes.hardline.R
import network.minutes.hardline.store.Accounts
import network.minutes.hardline.ui.Screens.find
import network.minutes.hardline.ui.Screens.follow
import network.minutes.hardline.ui.Screens.tap
import network.minutes.hardline.ui.Screens.texts
import network.minutes.hardline.ui.Screens.top
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AddressBookActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun saveAPayeePickItOnSendEditAndDeleteIt() {
        // A wallet must be open for Home and Send to show their actions.
        Accounts.open(app, "abandon ".repeat(11) + "about", "")
        val bob = "0x52908400098527886E0F7030069857D2E4169EE7"
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.tap("More")
        val settings = home.follow<SettingsActivity>()
        settings.tap("Address book")
        val book = settings.follow<AddressBookActivity>()

        book.tap("Add an address")
        (top().find("Name") as EditText).setText("Bob")
        val address = top().find("Address") as EditText
        // Dropping the last character leaves an address one character short, which Save must
        // reject.
        address.setText(bob.dropLast(1))
        // `sheet = true` taps the button in the open sheet rather than in the activity.
        book.tap("Save", sheet = true)
        // The error shows in the sheet, which stays open.
        assertTrue(top().texts().contains("isn't a valid address"))
        address.setText(bob)
        book.tap("Save", sheet = true)
        assertTrue(book.window.decorView.texts().contains("Bob"))

        home.tap("Send")
        val send = home.follow<SendActivity>()
        // The saved-payee link opens a sheet that lists address book entries.
        send.findViewById<TextView>(R.id.savedPayee).performClick()
        send.tap("Bob", sheet = true)
        // Picking the entry fills the payee field with the saved address exactly as entered.
        assertEquals(bob, send.findViewById<EditText>(R.id.payee).text.toString())

        // Tapping a saved row opens the same sheet for editing.
        book.tap("Bob")
        (top().find("Name") as EditText).setText("Robert")
        book.tap("Save", sheet = true)
        assertTrue(book.window.decorView.texts().contains("Robert"))
        book.tap("Robert")
        book.tap("Remove", sheet = true)
        // Remove is tapped twice in a sheet before the row disappears.
        book.tap("Remove", sheet = true)
        assertFalse(book.window.decorView.texts().contains("Robert"))
    }
}
