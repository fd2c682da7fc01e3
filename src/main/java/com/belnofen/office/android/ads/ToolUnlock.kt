/*
 * Gates a tool behind Premium or a ten-minute pass earned by watching a rewarded video. request
 * checks Premium first, then the pass expiry kept in Prefs, and only then asks Ads for a rewarded
 * video, storing a new expiry when the reward is granted.
 */
package com.belnofen.office.android.ads

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.belnofen.office.android.Prefs
import com.belnofen.office.android.R
import com.belnofen.office.android.billing.Premium

/**
 * 工具门控的**免费通票**：看一段激励视频 → 之后 10 分钟内工具免费可用。
 *
 * - [Premium] 持有者直接放行。
 * - 未持有者：通票未过期 → 放行；过期 → 触发激励视频，获得奖励才给通票（[PASS_MS]）并放行，
 *   否则回调 onDeclined。
 */
object ToolUnlock {

    /** 一次通票覆盖的免费时长（ms）。 */
    private const val PASS_MS = 10 * 60 * 1000L

    /**
     * onDeclined defaults to a no-op, so callers that ignore a refusal can omit it.
     */
    fun request(activity: Activity, onAllowed: () -> Unit, onDeclined: () -> Unit = {}) {
        val ctx: Context = activity
        if (Premium.isActive(ctx)) {
            onAllowed(); return
        }
        // 未持有 Premium：通票未过期 → 放行；过期 → 触发激励视频。
        val now = System.currentTimeMillis()
        // An expiry equal to now counts as expired, since only a strictly later value lets the
        // user through.
        if (Prefs.adPassUntil(ctx) > now) {
            onAllowed(); return
        }
        Ads.showRewarded(activity) { granted ->
            if (granted) {
                // Expiry counts from when the reward arrives, not from when request began; e.g. a
                // reward at 1,000,000 ms sets it to 1,600,000 ms.
                Prefs.setAdPassUntil(ctx, System.currentTimeMillis() + PASS_MS)
                Toast.makeText(ctx, R.string.ad_pass_granted, Toast.LENGTH_SHORT).show()
                onAllowed()
            } else {
                onDeclined()
            }
        }
    }
}
