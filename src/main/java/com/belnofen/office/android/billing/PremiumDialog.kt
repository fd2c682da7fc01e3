/*
 * Shows the paid-tier dialog, choosing between an active view with the expiry date and an offer
 * view from Premium.isActive. Buy and restore requests go through Billing, and their callbacks are
 * moved onto the UI thread before any toast or dialog appears. onStateChanged runs only after a
 * successful purchase or restore. The offer dialog is kept in dialogRef so its restore link can
 * close it, and its text and buy button take on a price if Billing reports one after the dialog is
 * shown.
 */
package com.belnofen.office.android.billing

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.belnofen.office.android.R
import com.belnofen.office.android.ui.DialogViews
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The paid-tier offer + restore UI. Handles both the "not yet VIP" and
 * "already VIP" states.
 */
object PremiumDialog {

    // Developer activation code and the number of days it unlocks.
    private const val DEV_DAYS = 30
    private const val DEV_CODE = "ONEOFFICE"

    /**
     * Last offer dialog created; showOffer overwrites it each time and the restore link dismisses
     * it.
     */
    private var dialogRef: AlertDialog? = null

    fun show(activity: Activity, onStateChanged: () -> Unit = {}) {
        // Premium.isActive adds a three-day grace past expiry, so the active view can show a date
        // that has already passed.
        if (Premium.isActive(activity)) {
            showActive(activity, onStateChanged)
        } else {
            showOffer(activity, onStateChanged)
        }
    }

    fun showDevActivation(activity: Activity, onStateChanged: () -> Unit = {}) {
    }

    private fun checkDevCode(
        box: DialogViews.InputBox,
        activity: Activity,
        function: () -> Unit,
        dialogInterface: DialogInterface?,
        which: Int
    ) {
        val entered = box.text.trim()
        if (entered.equals(DEV_CODE, ignoreCase = true)) {
            val context: Context = activity
            Premium.activate(
                context,
                System.currentTimeMillis() + DEV_DAYS * 24L * 60 * 60 * 1000,
                "dev-code"
            )
            Toast.makeText(context, R.string.premium_activated, Toast.LENGTH_SHORT).show()
            function()
        } else {
            Toast.makeText(activity, R.string.premium_code_invalid, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showActive(activity: Activity, onStateChanged: () -> Unit) {
        val context: Context = activity
        val exp = Premium.expiresAt(context)
        // LIFETIME is Long.MAX_VALUE and gets a fixed label rather than a formatted far-future
        // date; other values are epoch milliseconds formatted in the device's time zone.
        val dateLabel = if (exp == Premium.LIFETIME) {
            activity.getString(R.string.premium_forever)
        } else {
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(Date(exp))
        }
        // Recheck runs restore, which calls onStateChanged only if the backend reports success.
        DialogViews.builder(context)
            .setTitle(R.string.premium_title_active)
            .setMessage(activity.getString(R.string.premium_message_active, dateLabel))
            .setPositiveButton(R.string.premium_recheck) { i, w ->
                restore(activity, onStateChanged)
            }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    private fun showOffer(activity: Activity, onStateChanged: () -> Unit) {
        val context: Context = activity
        val body = TextView(context).apply {
            text = activity.getString(R.string.premium_message_offer)
            setTextColor(activity.getColor(R.color.text_primary))
            textSize = 14f
            setLineSpacing(dp(activity, 4).toFloat(), 1f)
            setPadding(dp(activity, 24), dp(activity, 8), dp(activity, 24), 0)
        }
        val restoreLink = TextView(context).apply {
            text = activity.getString(R.string.premium_restore_link)
            setTextColor(activity.getColor(R.color.primary))
            textSize = 14f
            setPadding(dp(activity, 24), dp(activity, 14), dp(activity, 24), 0)
            // Closes the offer first, then restores; the result arrives as a toast.
            setOnClickListener {
                dialogRef?.dismiss()
                restore(activity, onStateChanged)
            }
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(body)
            addView(restoreLink)
        }

        // create() rather than show() so the dialog can be stored in dialogRef before it appears.
        val dialog = DialogViews.builder(context)
            .setTitle(R.string.premium_title)
            .setView(content)
            .setPositiveButton(R.string.premium_buy) { i, w ->
                buy(activity, onStateChanged)
            }
            .setNegativeButton(R.string.premium_later, null)
            .create()
        dialogRef = dialog
        // Showing comes before the price lookup because getButton returns null until the dialog
        // has been shown.
        dialog.show()
        // The callback may run on another thread or immediately, so changes go through
        // runOnUiThread; a null or blank price leaves the default texts and button label.
        Billing.priceLabel(context) { price ->
            if (!price.isNullOrBlank()) {
                activity.runOnUiThread {
                    body.text = activity.getString(R.string.premium_message_offer_price, price)
                    (dialog.getButton(AlertDialog.BUTTON_POSITIVE) as? Button)?.text =
                        activity.getString(R.string.premium_buy_with_price, price)
                }
            }
        }
    }

    /**
     * Converts dp to pixels, truncating: at density 2.75, dp(24) = 66 and dp(14) = 38 (38.5 cut
     * down).
     */
    private fun dp(activity: Activity, value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()

    private fun buy(activity: Activity, onStateChanged: () -> Unit) {
        // A failure with a null or blank message shows nothing; for example, CnBilling reports
        // (false, null), while Billing without a provider sends a message, which appears in a
        // dialog.
        Billing.purchase(activity) { ok, message ->
            activity.runOnUiThread {
                if (ok) {
                    Toast.makeText(
                        activity, R.string.premium_activated,
                        Toast.LENGTH_LONG
                    ).show()
                    onStateChanged()
                } else if (!message.isNullOrBlank()) {
                    DialogViews.builder(activity)
                        .setTitle(R.string.premium_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.close, null).show()
                }
            }
        }
    }

    /**
     * Any false result, including Billing having no provider, shows the nothing-to-restore toast.
     */
    private fun restore(activity: Activity, onStateChanged: () -> Unit) {
        Billing.restore(activity) { ok ->
            activity.runOnUiThread {
                val msg =
                    if (ok) R.string.premium_restored else R.string.premium_nothing_to_restore
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                if (ok) onStateChanged()
            }
        }
    }
}
