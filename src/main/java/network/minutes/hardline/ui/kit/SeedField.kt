package network.minutes.hardline.ui.kit

import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText

/** Seed-material inputs: suggestions, autofill and saved state off; marked sensitive. */
object SeedField {
    fun passphrase(e: EditText) = e.apply {
        inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        harden(this)
    }
    /** Single-word restore cells: no dictionary, no history, text stays visible. */
    fun word(e: EditText) = e.apply {
        inputType = InputType.TYPE_CLASS_TEXT or
            // The visible-password variation keeps the word readable on screen while keyboards
            // treat the field as a password.
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        harden(this)
    }

    private fun harden(e: EditText) {
        SecretWords.sensitive(e)
        // OR keeps any IME flags and actions already set on the field.
        e.imeOptions = e.imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        e.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        e.setAutofillHints(null)
        // Keeps the typed text out of saved instance state.
        e.isSaveEnabled = false
    }
}
