package com.belnofen.office.android.ads

import android.app.Activity
import com.belnofen.office.android.Prefs
import com.belnofen.office.android.R
import com.belnofen.office.android.ui.DialogViews

/**
 * Asks once, on the first start, whether ads may be personalised. The answer is kept in [Prefs];
 * [onDone] runs after the answer, or at once when it was given before.
 */
object AdsConsent {
    fun maybeShow(activity: Activity, onDone: () -> Unit) {
        if (Prefs.consentShown(activity)) return onDone()
        fun answer(agreed: Boolean) {
            Prefs.setAdConsent(activity, agreed)
            Prefs.setConsentShown(activity, true)
            onDone()
        }
        DialogViews.builder(activity)
            .setTitle(R.string.privacy_ads_title)
            .setMessage(R.string.privacy_ads_message)
            .setCancelable(false)
            .setPositiveButton(R.string.privacy_ads_agree) { _, _ -> answer(true) }
            .setNegativeButton(R.string.privacy_ads_decline) { _, _ -> answer(false) }
            .show()
    }
}
