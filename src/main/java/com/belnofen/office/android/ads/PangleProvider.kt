/*
 * Connects the app's ad interface to the Pangle SDK with mediation enabled, serving a splash ad
 * and a rewarded video. init or warmUp starts the SDK, and its success callback sets the shared
 * ready flag that both show methods check first. showAppOpen waits briefly on the main thread for
 * that flag, then loads a splash sized to the screen minus a brand strip and shows it in the given
 * container, calling onFinished at most once, on close or on any failure. showRewarded does not
 * wait: when unconfigured, not ready, failing or given no ad it reports true, otherwise it reports
 * on close whether a reward callback confirmed the reward.
 */
package com.belnofen.office.android.ads

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot

/**
 * 穿山甲（巨量引擎）开屏 / 激励视频广告接入 —— 通过 Mediation 的 CSJSplashAd /
 * TTRewardVideoAd 拉取。
 *
 * 全程降级：未配置 / SDK 未就绪 / 加载或渲染失败 → 开屏直接结束，激励视频直接放行。
 */
class PangleProvider : AdProvider {

    // SDK 初始化成功回调后置为 true。
    @Volatile private var ready = false

    /**
     * Passes the application context rather than the activity to the SDK; a blank app id leaves
     * ready false, so showAppOpen ends once its wait times out and showRewarded grants straight
     * away.
     */
    override fun init(activity: Activity) {
        val ctx = activity.applicationContext
        if (AdConfig.appId.isBlank()) {
            Log.w(TAG, "pangle appId 未配置，跳过初始化")
            return
        }
        TTAdSdk.init(ctx, TTAdConfig.Builder().appId(AdConfig.appId).appName("One Office")
            .useMediation(true)
            .debug(false)
            .build())
        // ready becomes true only in success; a failure is just logged, so later show calls take
        // their fallback paths.
        TTAdSdk.start(object : TTAdSdk.Callback {
            override fun success() { ready = true; Log.d(TAG, "Pangle ready") }
            override fun fail(code: Int, msg: String?) { Log.w(TAG, "Pangle init failed: $code $msg") }
        })
    }

    /**
     * 提前初始化 SDK，使后续 [showAppOpen] 时 SDK 更可能已就绪。
     *
     * 只触发初始化，不发广告请求。
     */
    override fun warmUp(context: Context) {
        // Same start sequence as init but from any Context; whichever success callback arrives
        // first sets ready, and nothing here ever sets it back to false.
        if (AdConfig.appId.isBlank()) return
        TTAdSdk.init(context, TTAdConfig.Builder().appId(AdConfig.appId).appName("One Office")
            .useMediation(true).debug(false).build())
        TTAdSdk.start(object : TTAdSdk.Callback {
            override fun success() { ready = true; Log.d(TAG, "Pangle prewarmed") }
            override fun fail(code: Int, msg: String?) { Log.w(TAG, "Pangle prewarm failed: $code $msg") }
        })
    }

    /** 在主线程每 80ms 检查一次 SDK 是否就绪，直到就绪或超过 [READY_TIMEOUT_MS]。 */
    private fun waitUntilReady(onReady: () -> Unit, onTimeout: () -> Unit) {
        val h = Handler(Looper.getMainLooper())
        // The deadline uses the uptime clock, so a wall-clock change cannot lengthen or cut the
        // wait; with 900 ms and 80 ms steps the check runs about a dozen times.
        val deadline = SystemClock.uptimeMillis() + READY_TIMEOUT_MS
        h.post(object : Runnable {
            override fun run() {
                // Runs on the main looper, so the chosen callback runs on the main thread; once
                // either callback is called no further check is posted.
                if (ready) onReady()
                else if (SystemClock.uptimeMillis() >= deadline) onTimeout()
                else h.postDelayed(this, 80)
            }
        })
    }

    override fun showAppOpen(activity: Activity, container: ViewGroup?, onFinished: () -> Unit) {
        // Without a configured unit or a container there is nowhere to show the splash, so the
        // launch flow continues immediately.
        if (!AdConfig.hasAppOpen || container == null) { onFinished(); return }
        // On ready the method calls itself again and that second pass gets past this check; on
        // timeout the splash is skipped for this launch.
        if (!ready) { waitUntilReady({ showAppOpen(activity, container, onFinished) },
                                      { Log.w(TAG, "SDK 仍未就绪，本次跳过开屏"); onFinished() }); return }

        val dm = activity.resources.displayMetrics
        // 开屏布局避开品牌栏，宽=屏宽，高=可用屏高-品牌栏（至少 320dp）。
        val heightDp = (dm.heightPixels / dm.density - BRAND_BLOCK_DP).coerceAtLeast(320f)
        // Example: a 1080×2400 px screen at density 3 is 800 dp tall, giving 652 dp, so images
        // accept 1080×1956 px and express views 360×652 dp; a 400 dp screen would give 252 dp,
        // which is raised to 320.
        val slot = AdSlot.Builder()
            .setCodeId(AdConfig.appOpenUnit)
            .setImageAcceptedSize(dm.widthPixels, (dm.density * heightDp).toInt())
            .setExpressViewAcceptedSize(dm.widthPixels / dm.density, heightDp)
            .setMediationAdSlot(mediationSlot(activity))
            .build()

        Log.d(TAG, "loading splash: ${AdConfig.appOpenUnit}")
        // fired makes onFinished run only once even if more than one ending callback arrives, such
        // as a close followed by a failure.
        var fired = false
        fun finish() { if (!fired) { fired = true; onFinished() } }

        // The trailing argument passes the 5-second splash timeout to the SDK load call.
        adNative(activity).loadSplashAd(slot, object : TTAdNative.CSJSplashAdListener {
            override fun onSplashRenderSuccess(ad: CSJSplashAd?) {
                if (ad == null) { finish(); return }
                ad.setSplashAdListener(object : CSJSplashAd.SplashAdListener {
                    override fun onSplashAdShow(ad: CSJSplashAd?) {}
                    override fun onSplashAdClick(ad: CSJSplashAd?) {}
                    override fun onSplashAdClose(ad: CSJSplashAd?, closeType: Int) {
                        Log.d(TAG, "splash closed: $closeType"); finish()
                    }
                })
                // Clears whatever the container held and makes it visible before the SDK draws
                // into it.
                container.removeAllViews()
                container.visibility = View.VISIBLE
                ad.showSplashView(container)
            }
            override fun onSplashRenderFail(ad: CSJSplashAd?, err: CSJAdError?) {
                Log.w(TAG, "splash render failed: ${err?.code} ${err?.msg}"); finish()
            }
            override fun onSplashLoadFail(err: CSJAdError?) {
                Log.w(TAG, "splash load failed: ${err?.code} ${err?.msg}"); finish()
            }
            // Display starts only from render success, so a load success alone does nothing here.
            override fun onSplashLoadSuccess(ad: CSJSplashAd?) {}
        }, SPLASH_TIMEOUT_SECONDS)
    }

    override fun showRewarded(activity: Activity, onResult: (granted: Boolean) -> Unit,
                              onShown: () -> Unit) {
        if (!AdConfig.hasRewarded) { Log.w(TAG, "rewarded codeId 未配置，直接放行"); onResult(true); return }
        // Unlike the splash, no waiting happens here; an SDK that is not ready lets the user
        // through.
        if (!ready) { Log.w(TAG, "SDK 尚未就绪，本次直接放行"); onResult(true); return }

        Log.d(TAG, "loading rewarded: ${AdConfig.rewardedUnit}")
        val slot = AdSlot.Builder()
            .setCodeId(AdConfig.rewardedUnit)
            .setOrientation(1) // 竖屏
            .setMediationAdSlot(mediationSlot(activity))
            .build()

        adNative(activity).loadRewardVideoAd(slot, object : TTAdNative.RewardVideoAdListener {
            override fun onRewardVideoCached() {}
            override fun onRewardVideoCached(ad: TTRewardVideoAd?) {}
            override fun onError(code: Int, msg: String?) {
                Log.w(TAG, "rewarded failed: $code $msg"); onResult(true) // 友好降级：放行
            }
            override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
                Log.d(TAG, "rewarded loaded")
                if (ad == null) { onResult(true); return }
                // granted starts false and either reward callback can set it; onAdClose reports
                // its value, so closing before any reward confirmation reports false.
                var granted = false
                ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
                    // onShown fires when the video appears, before the result is known.
                    override fun onAdShow() { onShown() }
                    override fun onAdVideoBarClick() {}
                    override fun onAdClose() { onResult(granted) }
                    override fun onVideoComplete() {}
                    override fun onVideoError() {}
                    override fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int,
                                                rewardName: String?, code: Int, msg: String?) {
                        if (rewardVerify) granted = true // 仅奖励回调确认后才发放
                    }
                    override fun onSkippedVideo() {}
                    override fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extra: Bundle?) {
                        if (isRewardValid) granted = true
                    }
                })
                ad.showRewardVideoAd(activity)
            }
        })
    }

    /**
     * Requests unmuted playback at full volume with bid notification on; both ad kinds share these
     * slot settings.
     */
    private fun mediationSlot(context: Context) =
        MediationAdSlot.Builder().setMuted(false).setVolume(1f).setBidNotify(true).setScenarioId("oneoffice").build()

    /**
     * Builds a fresh TTAdNative bound to the given context for each request.
     */
    private fun adNative(context: Context): TTAdNative = TTAdSdk.getAdManager().createAdNative(context)

    private companion object {
        const val TAG = "PangleProvider"
        /** 开屏下方预留的品牌栏高度（dp）。 */
        const val BRAND_BLOCK_DP = 148f
        /** 开屏时等待 SDK 就绪的上限，避免卡住冷启动。 */
        const val READY_TIMEOUT_MS = 900L
        /** 开屏加载超时。 */
        const val SPLASH_TIMEOUT_SECONDS = 5
    }
}
