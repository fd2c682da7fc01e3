/*
 * Creates one BillingProvider through BillingFactory on first use and forwards price, purchase,
 * restore and refresh calls to it. Every entry point calls init first, so callers need no setup
 * order.
 */
package com.belnofen.office.android.billing

import android.app.Activity
import android.content.Context

object Billing {
    private var provider: BillingProvider? = null

    fun init(context: Context) {
        if (provider != null) return
        // runCatching turns a thrown creation error into null, so provider stays unset and the
        // next call tries again.
        provider = runCatching { BillingFactory.create(context) }.getOrNull()
    }

    private fun p(context: Context): BillingProvider? {
        init(context)
        return provider
    }

    fun priceLabel(context: Context, onResult: (String?) -> Unit) {
        val provider = p(context)
        // Without a provider, each call still answers through its callback.
        if (provider == null) {
            onResult(null)
            return
        }
        provider.priceLabel(onResult)
    }

    fun purchase(activity: Activity, onResult: (Boolean, String?) -> Unit) {
        val provider = p(activity)
        if (provider == null) {
            onResult(false, "当前渠道未接入支付")
            return
        }
        provider.purchase(activity, onResult)
    }

    fun restore(context: Context, onResult: (Boolean) -> Unit) {
        val provider = p(context)
        if (provider == null) {
            onResult(false)
            return
        }
        provider.restore(onResult)
    }

    fun refresh(activity: Activity) {
        p(activity)?.refresh(activity)
    }
}
