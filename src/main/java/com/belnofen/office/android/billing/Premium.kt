package com.belnofen.office.android.billing

import android.content.Context
import com.belnofen.office.android.Prefs

/**
 * State of the paid tier. The expiry timestamp is persisted locally in [Prefs]
 * so checks work offline.
 */
object Premium {
    const val LIFETIME = Long.MAX_VALUE

    // Grace window after local expiry.
    private const val OFFLINE_GRACE_MS = 3L * 24 * 60 * 60 * 1000

    fun isActive(context: Context): Boolean {
        val exp = Prefs.premiumExpiresAt(context)
        // Zero or less means never activated or cleared; clear writes 0.
        if (exp <= 0L) return false
        // Checked before adding the grace window, because LIFETIME + grace overflows to a negative
        // value and would read as expired.
        if (exp == LIFETIME) return true
        // Example: an expiry at T stays active until T + 259,200,000 ms, three days later.
        return System.currentTimeMillis() < exp + OFFLINE_GRACE_MS
    }

    fun expiresAt(context: Context): Long = Prefs.premiumExpiresAt(context)

    fun activate(
        context: Context,
        expiresAt: Long,
        source: String,
        token: String? = null
    ) {
        Prefs.setPremiumExpiresAt(context, expiresAt)
        Prefs.setPremiumSource(context, source)
        // A null token leaves any previously stored token in place.
        if (token != null) Prefs.setPremiumToken(context, token)
    }

    fun clear(context: Context) {
        Prefs.setPremiumExpiresAt(context, 0L)
        Prefs.setPremiumSource(context, "")
        Prefs.setPremiumToken(context, "")
    }
}
