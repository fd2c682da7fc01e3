package com.belnofen.office.android.ads

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.belnofen.office.android.BuildConfig

/**
 * The app's one entry to ads. The provider comes from BuildConfig.AD_PROVIDER; without one the
 * splash ends at once and the rewarded gate lets the user through.
 */
object Ads {
    private val provider: AdProvider? by lazy {
        if (BuildConfig.AD_PROVIDER == "pangle") PangleProvider() else null
    }
    private var initialized = false

    fun warmUp(context: Context) {
        provider?.warmUp(context)
    }

    /** Initialises the provider once per process, after the consent dialog. */
    fun ensureInit(activity: Activity) {
        if (initialized) return
        initialized = true
        provider?.init(activity)
    }

    fun showAppOpen(activity: Activity, container: ViewGroup?, onFinished: () -> Unit) {
        val p = provider ?: return onFinished()
        p.showAppOpen(activity, container, onFinished)
    }

    fun showRewarded(activity: Activity, onResult: (Boolean) -> Unit) {
        val p = provider ?: return onResult(true)
        p.showRewarded(activity, onResult) {}
    }
}
