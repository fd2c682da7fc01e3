/*
 * Keeps view settings and ad and subscription state in one private SharedPreferences file, with a
 * getter and setter per key. Each getter falls back to a fixed default when its key is absent:
 * false, 0, an empty string, or 30 for the recent limit. Setters write with apply, so the new
 * value is visible to later reads in the same process while the disk write finishes in the
 * background.
 */
package com.belnofen.office.android

import android.content.Context
import android.content.SharedPreferences
import kotlin.ranges.coerceIn

object Prefs {
    /**
     * All keys below live in this one file, so renaming it would leave earlier values unread under
     * the old name.
     */
    private const val FILE = "one_office_prefs"

    private const val KEY_GRID = "home_grid"
    private const val KEY_NIGHT = "preview_night_default"

    // 广告／订阅
    private const val KEY_AD_CONSENT = "ad_consent"
    private const val KEY_CONSENT_SHOWN = "ad_consent_shown"
    private const val KEY_AD_PASS_UNTIL = "ad_pass_until"        // 临时去广告到期时间戳(ms)
    private const val KEY_PREMIUM_EXPIRES = "premium_expires_at" // 订阅到期时间戳(ms)
    private const val KEY_PREMIUM_SOURCE = "premium_source"      // 订阅来源
    private const val KEY_PREMIUM_TOKEN = "premium_token"        // 购买令牌
    private const val KEY_RECENT_LIMIT = "recent_limit"

    /**
     * The preferences are looked up on every call instead of cached, so the object never keeps a
     * Context.
     */
    private fun sp(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** 首页是否为网格视图（默认列表） */
    fun isGrid(context: Context): Boolean = sp(context).getBoolean(KEY_GRID, false)

    fun setGrid(context: Context, value: Boolean) {
        sp(context).edit().putBoolean(KEY_GRID, value).apply()
    }

    /** 预览夜间模式开关默认值 */
    fun nightDefault(context: Context): Boolean = sp(context).getBoolean(KEY_NIGHT, false)

    fun setNightDefault(context: Context, value: Boolean) {
        sp(context).edit().putBoolean(KEY_NIGHT, value).apply()
    }

    // ---- 广告／订阅 ----

    /** 用户是否同意个性化广告 */
    fun adConsent(context: Context): Boolean = sp(context).getBoolean(KEY_AD_CONSENT, false)
    /**
     * These expression-bodied setters return what apply returns, which is Unit, the same as the
     * block-bodied setters above.
     */
    fun setAdConsent(context: Context, value: Boolean) =
        sp(context).edit().putBoolean(KEY_AD_CONSENT, value).apply()

    /** 同意弹窗是否已展示过 */
    fun consentShown(context: Context): Boolean = sp(context).getBoolean(KEY_CONSENT_SHOWN, false)
    fun setConsentShown(context: Context, value: Boolean) =
        sp(context).edit().putBoolean(KEY_CONSENT_SHOWN, value).apply()

    /** 临时去广告到期时间(ms)，0=未激活 */
    fun adPassUntil(context: Context): Long = sp(context).getLong(KEY_AD_PASS_UNTIL, 0L)
    fun setAdPassUntil(context: Context, value: Long) =
        sp(context).edit().putLong(KEY_AD_PASS_UNTIL, value).apply()

    /** 订阅到期时间(ms)，0=未订阅 */
    fun premiumExpiresAt(context: Context): Long = sp(context).getLong(KEY_PREMIUM_EXPIRES, 0L)
    fun setPremiumExpiresAt(context: Context, value: Long) =
        sp(context).edit().putLong(KEY_PREMIUM_EXPIRES, value).apply()

    /** 订阅来源 */
    fun premiumSource(context: Context): String = sp(context).getString(KEY_PREMIUM_SOURCE, "") ?: ""
    /**
     * The value is stored as given; the read side turns a null into an empty string.
     */
    fun setPremiumSource(context: Context, value: String) =
        sp(context).edit().putString(KEY_PREMIUM_SOURCE, value).apply()

    /** 购买令牌 */
    fun premiumToken(context: Context): String = sp(context).getString(KEY_PREMIUM_TOKEN, "") ?: ""
    fun setPremiumToken(context: Context, value: String) =
        sp(context).edit().putString(KEY_PREMIUM_TOKEN, value).apply()

    /**
     * The stored value is clamped on read as well, so any value written outside 5..100 is still
     * brought into range. For example, a stored 200 reads as 100, and an absent key reads as 30.
     */
    fun recentLimit(context: Context): Int = sp(context).getInt(KEY_RECENT_LIMIT, 30).coerceIn(5, 100)
    /**
     * Clamping before storing means setRecentLimit(2) persists 5.
     */
    fun setRecentLimit(context: Context, value: Int) =
        sp(context).edit().putInt(KEY_RECENT_LIMIT, value.coerceIn(5, 100)).apply()
}
