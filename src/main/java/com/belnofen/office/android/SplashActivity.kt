/*
 * Shows the splash layout, then forwards to MainActivity once at least MIN_SPLASH_MS has passed
 * since onCreate. Starts from the launcher go through Ads.showAppOpen first, and its completion
 * callback calls goMain. Starts that open a file call goMain directly. The forwarding intent
 * carries over the tab extra and, for VIEW starts, the action and document URI.
 */
package com.belnofen.office.android

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.belnofen.office.android.ads.Ads
import kotlin.ranges.coerceAtLeast

/**
 * 启动页：短暂品牌展示，同时（启动入口）尝试展示开屏广告。
 */
class SplashActivity : AppCompatActivity() {

    /**
     * Set on the first goMain call, so any later call does nothing and MainActivity is started
     * only once.
     */
    private var entered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // uptimeMillis is unaffected by wall-clock changes, so the elapsed time stays
        // non-negative.
        val startTime = SystemClock.uptimeMillis()
        val mainIntent = buildMainIntent()

        // 仅桌面图标点击进入（LAUNCHER）才展示开屏广告；VIEW 打开文件走快速路径。
        if (!fromLauncher()) {
            goMain(mainIntent, startTime)
            return
        }

        Ads.showAppOpen(this, findViewById<ViewGroup>(R.id.adContainer)) {
            // 广告流程结束后进入主界面。
            goMain(mainIntent, startTime)
        }
    }

    /** 是否从桌面图标点击启动（以 LAUNCHER 启动），而非打开文件。 */
    private fun fromLauncher(): Boolean {
        val src = intent ?: return true // 无 Intent 视为普通启动
        if (src.action == Intent.ACTION_VIEW) return false // 打开文件
        // An intent with neither a VIEW action nor data counts as a launcher start.
        return src.data == null // 有数据一般也是文件打开
    }

    /** 构造进入主界面的 Intent，保留可能携带的 extra_tab 参数。 */
    private fun buildMainIntent(): Intent {
        val main = Intent(this, MainActivity::class.java)
        val src = intent
        if (src != null && src.hasExtra(MainActivity.EXTRA_TAB)) {
            main.putExtra(MainActivity.EXTRA_TAB, src.getIntExtra(MainActivity.EXTRA_TAB, 0))
        }
        // A document another app sent is handed on, so Home opens it.
        if (src?.action == Intent.ACTION_VIEW) main.setAction(src.action).data = src.data
        return main
    }

    /** 确保至少展示 MIN_SPLASH_MS 再跳转，避免一闪而逝。 */
    private fun goMain(target: Intent, startTime: Long) {
        if (entered) return
        entered = true
        val elapsed = SystemClock.uptimeMillis() - startTime
        // With 100 ms already elapsed, the post waits 220 ms. With 500 ms elapsed, it runs with no
        // delay.
        val remaining = (MIN_SPLASH_MS - elapsed).coerceAtLeast(0L)
        window.decorView.postDelayed({
            // finish removes the splash screen, so Back from the main screen does not return to
            // it.
            startActivity(target)
            finish()
            // 不做跳转过渡动画，视觉上无缝衔接主界面
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }, remaining)
    }

    private companion object {
        const val MIN_SPLASH_MS = 320L
    }
}
