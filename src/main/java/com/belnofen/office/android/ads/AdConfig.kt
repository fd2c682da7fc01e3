package com.belnofen.office.android.ads

import com.belnofen.office.android.BuildConfig

/** The ad units of this build, from BuildConfig. A blank unit turns that ad off. */
object AdConfig {
    val appId: String get() = BuildConfig.PANGLE_APP_ID
    val appOpenUnit: String get() = BuildConfig.PANGLE_SPLASH
    val rewardedUnit: String get() = BuildConfig.PANGLE_REWARDED
    val hasAppOpen: Boolean get() = appOpenUnit.isNotBlank()
    val hasRewarded: Boolean get() = rewardedUnit.isNotBlank()
}
