/*
 * Builds the parts shared by app dialogs: a Material alert builder tied to the app's dialog theme
 * overlay, a padded wrapper for any content view, and a styled text field. input creates the field
 * and passes it through padded. It then returns both the wrapper, which is meant for the dialog
 * body, and the raw EditText in an InputBox, whose text is read on demand after the user types.
 */
package com.belnofen.office.android.ui

import android.content.Context
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belnofen.office.android.R

object DialogViews {

    fun builder(context: Context): MaterialAlertDialogBuilder =
        MaterialAlertDialogBuilder(context, R.style.ThemeOverlay_OneOffice_AlertDialog)

    fun padded(
        context: Context,
        view: View,
        horizontalDp: Int = 24,
        topDp: Int = 8,
        bottomDp: Int = 0
    ): View {
        // Sizes come in as dp and are converted with the screen density, truncating toward zero;
        // at density 2.75 the default 24dp side padding becomes 66px.
        val d = context.resources.displayMetrics.density
        val horizontal = (horizontalDp * d).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(horizontal, (topDp * d).toInt(), horizontal, (bottomDp * d).toInt())
            addView(view)
        }
    }

    fun input(
        context: Context,
        hint: CharSequence,
        inputType: Int = InputType.TYPE_CLASS_TEXT,
        text: String? = null,
        password: Boolean = false,
        multiline: Boolean = false,
        selectAllOnFocus: Boolean = false
    ): InputBox {
        val d = context.resources.displayMetrics.density
        val edit = AppCompatEditText(context).apply {
            setBackgroundResource(R.drawable.bg_dialog_input)
            val vertical = (8 * d).toInt()
            setPadding(0, vertical, 0, vertical)
            minHeight = 0
            includeFontPadding = false
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            setHintTextColor(ContextCompat.getColor(context, R.color.text_secondary))
            setHint(hint)
            // The multiline flag is ORed into whatever input type the caller passed, so the
            // caller's class and other flags are kept and line breaks are also accepted.
            this.inputType = if (multiline) inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE else inputType
            setText(text)
            if (multiline) {
                isSingleLine = false
                minLines = 3
                maxLines = 6
                gravity = Gravity.TOP
            } else {
                isSingleLine = true
            }
            if (selectAllOnFocus) setSelectAllOnFocus(true)
            if (password) transformationMethod = PasswordTransformationMethod.getInstance()
        }
        // Top 4dp and bottom 2dp replace padded's defaults, while the 24dp side inset is kept.
        return InputBox(padded(context, edit, topDp = 4, bottomDp = 2), edit)
    }

    fun textOf(edit: EditText): String = edit.text?.toString().orEmpty()

    class InputBox(val view: View, val edit: EditText) {
        // Read on each access, so it reflects whatever the user has typed up to that moment.
        val text: String get() = edit.text?.toString().orEmpty()
    }
}
