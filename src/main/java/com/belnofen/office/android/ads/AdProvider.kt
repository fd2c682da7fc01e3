package com.belnofen.office.android.ads

import android.app.Activity
import android.content.Context
import android.view.ViewGroup

/** One ad network behind [Ads]: app-open ads on the splash and rewarded ads for the tool gate. */
interface AdProvider {
    /** Starts the SDK once the user has answered the consent dialog. */
    fun init(activity: Activity)

    /** Starts the SDK early, from the Application, without requesting an ad. */
    fun warmUp(context: Context)

    /** Shows an app-open ad in [container]; [onFinished] runs once the ad flow has ended. */
    fun showAppOpen(activity: Activity, container: ViewGroup?, onFinished: () -> Unit)

    /** Shows a rewarded ad; [onResult] tells whether the reward was earned, [onShown] when it shows. */
    fun showRewarded(activity: Activity, onResult: (granted: Boolean) -> Unit, onShown: () -> Unit)
}
