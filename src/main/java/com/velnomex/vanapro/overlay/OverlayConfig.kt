/*
 * Holds the clock and running-text overlay settings as an immutable value, and load and save map
 * each field to its own shared-preferences key. Derived getters rebuild the background colours
 * with a fixed alpha and pick black or white text from a background's brightness. load and save
 * must agree on the key name and type for each field. load's fallbacks repeat the constructor
 * defaults, so a store with no saved keys yields a default instance.
 */
package com.velnomex.vanapro.overlay

import android.content.Context
import android.graphics.Color

/**
 * Overlay configuration for the clock and the running-text banner,
 * persisted in shared preferences.
 */
data class OverlayConfig(
    // Clock
    val clockEnabled: Boolean = false,
    val clockX: Float = 0.08f,
    val clockY: Float = 0.06f,
    val clockScale: Float = 1.0f,
    val clockBgColor: Int = Color.argb(77, 30, 30, 30), // 30% opacity
    val clockIconColor: Int = Color.parseColor("#7B1FA2"),

    // Running text
    val runningTextEnabled: Boolean = false,
    val text1: String = "PROMO",
    val text2: String = "HARGA SPESIAL HANYA DI LIVE",
    val speedPxPerSec: Float = 90f,
    val bannerX: Float = 0.08f,
    val bannerY: Float = 0.13f,
    val bannerWidthScale: Float = 1.0f,
    val bannerHeightScale: Float = 1.0f,
    val bannerBgColor: Int = Color.argb(77, 30, 30, 30), // 30% opacity
    val tagBgColor: Int = Color.parseColor("#7B1FA2"),
    val textColor: Int = Color.WHITE,
) {
    /**
     * Keeps only the RGB of the stored colour and forces alpha to 77 of 255, about 30%, so a
     * stored opaque 255,255,0,0 renders as 77,255,0,0.
     */
    val effectiveClockBgColor: Int
        get() = Color.argb(
            77, Color.red(clockBgColor), Color.green(clockBgColor), Color.blue(clockBgColor)
        )

    val effectiveBannerBgColor: Int
        get() = Color.argb(
            77, Color.red(bannerBgColor), Color.green(bannerBgColor), Color.blue(bannerBgColor)
        )

    /**
     * Weights red, green and blue by 0.299, 0.587 and 0.114 and scales the sum to 0..1. The
     * default 123,31,162 gives about 0.29, so the text is white, while pure white gives 1.0 and
     * black text.
     */
    fun getTagTextColor(): Int {
        val r = Color.red(tagBgColor)
        val g = Color.green(tagBgColor)
        val b = Color.blue(tagBgColor)
        val luminance = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0
        return if (luminance > 0.55) Color.BLACK else Color.WHITE
    }

    /**
     * Applies the same 0.55 brightness threshold as getTagTextColor, but tests clockIconColor.
     */
    fun getClockDateTextColor(): Int {
        val r = Color.red(clockIconColor)
        val g = Color.green(clockIconColor)
        val b = Color.blue(clockIconColor)
        val luminance = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0
        return if (luminance > 0.55) Color.BLACK else Color.WHITE
    }

    companion object {
        private const val PREF_NAME = "vanapro_overlay_prefs"

        fun load(context: Context): OverlayConfig {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            // Each getter falls back to the constructor default when its key is absent. getString
            // is declared nullable, which is why the two texts need elvis fallbacks. A key stored
            // under a different type makes its getter throw ClassCastException.
            return OverlayConfig(
                clockEnabled = prefs.getBoolean("clock_enabled", false),
                clockX = prefs.getFloat("clock_x", 0.08f),
                clockY = prefs.getFloat("clock_y", 0.06f),
                clockScale = prefs.getFloat("clock_scale", 1.0f),
                clockBgColor = prefs.getInt("clock_bg", Color.argb(77, 30, 30, 30)),
                clockIconColor = prefs.getInt("clock_icon_color", Color.parseColor("#7B1FA2")),
                runningTextEnabled = prefs.getBoolean("rt_enabled", false),
                text1 = prefs.getString("rt_text1", "PROMO") ?: "PROMO",
                text2 = prefs.getString("rt_text2", "HARGA SPESIAL HANYA DI LIVE") ?: "HARGA SPESIAL HANYA DI LIVE",
                speedPxPerSec = prefs.getFloat("rt_speed", 90f),
                bannerX = prefs.getFloat("rt_banner_x", 0.08f),
                bannerY = prefs.getFloat("rt_banner_y", 0.13f),
                bannerWidthScale = prefs.getFloat("rt_banner_w_scale", 1.0f),
                bannerHeightScale = prefs.getFloat("rt_banner_h_scale", 1.0f),
                bannerBgColor = prefs.getInt("rt_banner_bg", Color.argb(77, 30, 30, 30)),
                tagBgColor = prefs.getInt("rt_tag_bg", Color.parseColor("#7B1FA2")),
                textColor = prefs.getInt("rt_text_color", Color.WHITE),
            )
        }

        fun save(context: Context, config: OverlayConfig) {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            // The inner apply is Kotlin's scope function and batches the puts on one editor. The
            // trailing apply() is the editor's asynchronous write, so a load right after save in
            // the same process already sees the new values.
            prefs.edit().apply {
                putBoolean("clock_enabled", config.clockEnabled)
                putFloat("clock_x", config.clockX)
                putFloat("clock_y", config.clockY)
                putFloat("clock_scale", config.clockScale)
                putInt("clock_bg", config.clockBgColor)
                putInt("clock_icon_color", config.clockIconColor)
                putBoolean("rt_enabled", config.runningTextEnabled)
                putString("rt_text1", config.text1)
                putString("rt_text2", config.text2)
                putFloat("rt_speed", config.speedPxPerSec)
                putFloat("rt_banner_x", config.bannerX)
                putFloat("rt_banner_y", config.bannerY)
                putFloat("rt_banner_w_scale", config.bannerWidthScale)
                putFloat("rt_banner_h_scale", config.bannerHeightScale)
                putInt("rt_banner_bg", config.bannerBgColor)
                putInt("rt_tag_bg", config.tagBgColor)
                putInt("rt_text_color", config.textColor)
            }.apply()
        }
    }
}
