package com.belnofen.office.android.billing

import android.app.Activity
import android.content.Context

/**
 * Placeholder provider without a payment integration: no price, purchases
 * and restores always fail.
 */
class CnBilling(private val appContext: Context) : BillingProvider {
    override fun priceLabel(onResult: (String?) -> Unit) = onResult(null)

    override fun purchase(activity: Activity, onResult: (Boolean, String?) -> Unit) {
        // A null message makes PremiumDialog stay silent after the failure, unlike the no-provider
        // message in Billing.
        onResult(false, null)
    }

    /**
     * Nothing can be restored, so the dialog reports there is nothing to restore.
     */
    override fun restore(onResult: (Boolean) -> Unit) = onResult(false)

    override fun refresh(activity: Activity) = Unit
}
