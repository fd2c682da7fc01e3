/*
 * Payment backend contract; by default priceLabel reports null and refresh does nothing, leaving
 * purchase and restore required.
 */
package com.belnofen.office.android.billing

import android.app.Activity

interface BillingProvider {
    fun priceLabel(onResult: (String?) -> Unit) {
        onResult(null)
    }

    fun purchase(activity: Activity, onResult: (Boolean, String?) -> Unit)

    fun restore(onResult: (Boolean) -> Unit)

    fun refresh(activity: Activity) {}
}
