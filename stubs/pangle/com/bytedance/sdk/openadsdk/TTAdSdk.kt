// Stand-in for the Pangle (CSJ) ad SDK, which no Maven registry here serves. It holds only the
// members that the app's PangleProvider calls: the SDK starts once it has been initialised, and
// every ad request reports "no fill", so the splash ends without an ad and the rewarded gate
// takes its no-ad path. No ad is ever shown and no network is used.
package com.bytedance.sdk.openadsdk

import android.content.Context

object TTAdSdk {
    /** Error code the stand-in gives for every ad request. */
    const val NO_FILL = 20001

    private var config: TTAdConfig? = null

    interface Callback {
        fun success()
        fun fail(code: Int, msg: String?)
    }

    fun init(context: Context, config: TTAdConfig) {
        this.config = config
    }

    fun start(callback: Callback) {
        if (config == null) callback.fail(4000, "TTAdSdk.init was not called") else callback.success()
    }

    fun getAdManager(): TTAdManager = TTAdManager
}

object TTAdManager {
    fun createAdNative(context: Context): TTAdNative = TTAdNative()
}

class TTAdConfig private constructor(val appId: String, val appName: String) {
    class Builder {
        private var appId = ""
        private var appName = ""
        fun appId(value: String) = apply { appId = value }
        fun appName(value: String) = apply { appName = value }
        fun useMediation(value: Boolean) = this
        fun debug(value: Boolean) = this
        fun build() = TTAdConfig(appId, appName)
    }
}

class AdSlot private constructor(val codeId: String) {
    class Builder {
        private var codeId = ""
        fun setCodeId(value: String) = apply { codeId = value }
        fun setImageAcceptedSize(width: Int, height: Int) = this
        fun setExpressViewAcceptedSize(width: Float, height: Float) = this
        fun setOrientation(value: Int) = this
        fun setMediationAdSlot(value: com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot) = this
        fun build() = AdSlot(codeId)
    }
}

class CSJAdError(val code: Int, val msg: String?)

/** Interfaces of ads the stand-in never delivers; the app's listeners still implement them. */
interface CSJSplashAd {
    interface SplashAdListener {
        fun onSplashAdShow(ad: CSJSplashAd?)
        fun onSplashAdClick(ad: CSJSplashAd?)
        fun onSplashAdClose(ad: CSJSplashAd?, closeType: Int)
    }

    fun setSplashAdListener(listener: SplashAdListener)
    fun showSplashView(container: android.view.ViewGroup)
}

interface TTRewardVideoAd {
    interface RewardAdInteractionListener {
        fun onAdShow()
        fun onAdVideoBarClick()
        fun onAdClose()
        fun onVideoComplete()
        fun onVideoError()
        fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String?, code: Int, msg: String?)
        fun onSkippedVideo()
        fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extra: android.os.Bundle?)
    }

    fun setRewardAdInteractionListener(listener: RewardAdInteractionListener)
    fun showRewardVideoAd(activity: android.app.Activity)
}

class TTAdNative {
    interface CSJSplashAdListener {
        fun onSplashRenderSuccess(ad: CSJSplashAd?)
        fun onSplashRenderFail(ad: CSJSplashAd?, err: CSJAdError?)
        fun onSplashLoadFail(err: CSJAdError?)
        fun onSplashLoadSuccess(ad: CSJSplashAd?)
    }

    interface RewardVideoAdListener {
        fun onError(code: Int, msg: String?)
        fun onRewardVideoAdLoad(ad: TTRewardVideoAd?)
        fun onRewardVideoCached()
        fun onRewardVideoCached(ad: TTRewardVideoAd?)
    }

    fun loadSplashAd(slot: AdSlot, listener: CSJSplashAdListener, timeoutSeconds: Int) {
        listener.onSplashLoadFail(CSJAdError(TTAdSdk.NO_FILL, "no fill: ${slot.codeId}"))
    }

    fun loadRewardVideoAd(slot: AdSlot, listener: RewardVideoAdListener) {
        listener.onError(TTAdSdk.NO_FILL, "no fill: ${slot.codeId}")
    }
}
