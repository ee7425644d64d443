package com.velnomex.vanapro.overlay

/**
 * Centralized design spec for overlay semantic sizes,
 * defined against a "Logical Reference Canvas".
 */
object OverlayDesignSpec {
    // Definisi Resolusi Kanvas Logis (Logical Reference Canvas)
    const val LOGICAL_CANVAS_WIDTH = 1080f
    const val LOGICAL_CANVAS_HEIGHT = 1920f

    // Base Logical Aspect Ratio: 9:16 (Portrait)
    
    // Clock
    const val CLOCK_BASE_WIDTH = 470f
    const val CLOCK_BASE_HEIGHT = 110f
    
    // Running Text / Banner
    const val BANNER_BASE_WIDTH = 860f
    const val BANNER_BASE_HEIGHT = 116f

    fun getClockSize(scale: Float): Pair<Float, Float> {
        // The scale is limited to 0.4..2.0, so scale 3 gives 940 x 220, not 1410 x 330.
        val clampedScale = scale.coerceIn(0.4f, 2.0f)
        return Pair(CLOCK_BASE_WIDTH * clampedScale, CLOCK_BASE_HEIGHT * clampedScale)
    }

    fun getBannerSize(widthScale: Float, heightScale: Float): Pair<Float, Float> {
        val wScaleClamped = widthScale.coerceIn(0.4f, 1.5f)
        val hScaleClamped = heightScale.coerceIn(0.5f, 1.8f)
        // Both the scale and the result are clamped. Width scale 1.5 gives 1290, cut to 1040.
        // Height scale 0.5 gives 58, raised to 60.
        val width = (BANNER_BASE_WIDTH * wScaleClamped).coerceIn(250f, 1040f)
        val height = (BANNER_BASE_HEIGHT * hScaleClamped).coerceIn(60f, 300f)
        return Pair(width, height)
    }
}
