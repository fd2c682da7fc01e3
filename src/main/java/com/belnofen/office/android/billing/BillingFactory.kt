package com.belnofen.office.android.billing

import android.content.Context

/** The billing provider of this build: the "cn" flavour has CnBilling, which sells nothing. */
object BillingFactory {
    fun create(context: Context): BillingProvider = CnBilling(context.applicationContext)
}
