package com.velnomex

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.vanapro.overlay.OverlayConfig
import com.velnomex.vanapro.overlay.OverlayDesignSpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * The clock and the running-text banner over the preview. Sizes are logical canvas pixels scaled to
 * the preview's width; positions are fractions of the canvas. A drag moves either one.
 */
@Composable
fun BoxWithConstraintsScope.OverlayLayer(config: OverlayConfig, onChange: (OverlayConfig) -> Unit) {
    val unit = maxWidth / OverlayDesignSpec.LOGICAL_CANVAS_WIDTH
    val density = LocalDensity.current
    fun textSize(canvasPx: Float) = with(density) { (unit * canvasPx).toSp() }
    val current by rememberUpdatedState(config)
    val width = constraints.maxWidth.toFloat()
    val height = constraints.maxHeight.toFloat()
    fun Modifier.placed(x: Float, y: Float, size: Pair<Float, Float>, move: OverlayConfig.(Float, Float) -> OverlayConfig) =
        offset(maxWidth * x, maxHeight * y).size(unit * size.first, unit * size.second).pointerInput(width, height) {
            // Steps add up here, as several can arrive before a recomposition updates current.
            var dragged = current
            detectDragGestures(onDragStart = { dragged = current }) { change, drag ->
                change.consume()
                dragged = dragged.move(drag.x / width, drag.y / height)
                onChange(dragged)
            }
        }

    if (config.clockEnabled) {
        val now by produceState(Date()) {
            while (true) {
                value = Date()
                delay(1000)
            }
        }
        val size = OverlayDesignSpec.getClockSize(config.clockScale)
        Row(
            Modifier.placed(config.clockX, config.clockY, size) { dx, dy ->
                copy(clockX = (clockX + dx).coerceIn(0f, 1f), clockY = (clockY + dy).coerceIn(0f, 1f))
            }.background(Color(config.effectiveClockBgColor)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.fillMaxHeight().weight(0.4f).background(Color(config.clockIconColor)), Alignment.Center) {
                Text(
                    SimpleDateFormat("dd MMM", Locale("id")).format(now),
                    color = Color(config.getClockDateTextColor()), fontSize = textSize(size.second * 0.3f), fontWeight = FontWeight.Bold
                )
            }
            Box(Modifier.weight(0.6f), Alignment.Center) {
                Text(SimpleDateFormat("HH:mm:ss", Locale.US).format(now), color = Color.White, fontSize = textSize(size.second * 0.45f), fontWeight = FontWeight.Bold)
            }
        }
    }
    if (config.runningTextEnabled) {
        val size = OverlayDesignSpec.getBannerSize(config.bannerWidthScale, config.bannerHeightScale)
        Row(
            Modifier.placed(config.bannerX, config.bannerY, size) { dx, dy ->
                copy(bannerX = (bannerX + dx).coerceIn(0f, 1f), bannerY = (bannerY + dy).coerceIn(0f, 1f))
            }.background(Color(config.effectiveBannerBgColor)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.fillMaxHeight().background(Color(config.tagBgColor)).padding(horizontal = unit * 20), Alignment.Center) {
                Text(config.text1, color = Color(config.getTagTextColor()), fontSize = textSize(size.second * 0.4f), fontWeight = FontWeight.Bold)
            }
            Text(
                config.text2,
                Modifier.weight(1f).basicMarquee(Int.MAX_VALUE, initialDelayMillis = 0, repeatDelayMillis = 0, velocity = unit * config.speedPxPerSec),
                color = Color(config.textColor), fontSize = textSize(size.second * 0.4f), maxLines = 1
            )
        }
    }
}

private val swatches = listOf(0xFF1E1E1E, 0xFF7B1FA2, 0xFFDC2626, 0xFF2563EB, 0xFF16A34A, 0xFFFACC15, 0xFFFFFFFF).map { it.toInt() }

@Composable
private fun ColorSwatches(label: String, selected: Int, onPick: (Int) -> Unit) {
    Text(label, fontSize = 12.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        swatches.forEach { color ->
            val chosen = color and 0xFFFFFF == selected and 0xFFFFFF
            Box(
                Modifier.size(28.dp).background(Color(color), CircleShape)
                    .border(if (chosen) 3.dp else 1.dp, Color(0xFF475569), CircleShape).clickable { onPick(color) }
            )
        }
    }
}

@Composable
fun ColumnScope.OverlaySettings(config: OverlayConfig, onChange: (OverlayConfig) -> Unit) {
    SectionTitle("Jam")
    LabeledSwitch("Tampilkan Jam", config.clockEnabled) { onChange(config.copy(clockEnabled = it)) }
    LabeledSlider("Ukuran Jam", config.clockScale, 0.4f..2f) { onChange(config.copy(clockScale = it)) }
    ColorSwatches("Warna Latar Jam", config.clockBgColor) { onChange(config.copy(clockBgColor = it)) }
    ColorSwatches("Warna Ikon Jam", config.clockIconColor) { onChange(config.copy(clockIconColor = it)) }

    SectionTitle("Running Text")
    LabeledSwitch("Tampilkan Running Text", config.runningTextEnabled) { onChange(config.copy(runningTextEnabled = it)) }
    OutlinedTextField(config.text1, { onChange(config.copy(text1 = it)) }, Modifier.fillMaxWidth(), label = { Text("Teks Tag") }, singleLine = true)
    OutlinedTextField(config.text2, { onChange(config.copy(text2 = it)) }, Modifier.fillMaxWidth(), label = { Text("Teks Berjalan") }, singleLine = true)
    LabeledSlider("Kecepatan (px/detik)", config.speedPxPerSec, 20f..400f) { onChange(config.copy(speedPxPerSec = it)) }
    LabeledSlider("Lebar Banner", config.bannerWidthScale, 0.4f..1.5f) { onChange(config.copy(bannerWidthScale = it)) }
    LabeledSlider("Tinggi Banner", config.bannerHeightScale, 0.5f..1.8f) { onChange(config.copy(bannerHeightScale = it)) }
    ColorSwatches("Warna Latar Banner", config.bannerBgColor) { onChange(config.copy(bannerBgColor = it)) }
    ColorSwatches("Warna Tag", config.tagBgColor) { onChange(config.copy(tagBgColor = it)) }
    ColorSwatches("Warna Teks", config.textColor) { onChange(config.copy(textColor = it)) }

    val defaults = OverlayConfig()
    OutlinedButton(
        onClick = { onChange(config.copy(clockX = defaults.clockX, clockY = defaults.clockY, bannerX = defaults.bannerX, bannerY = defaults.bannerY)) },
        modifier = Modifier.fillMaxWidth(),
        content = MainScreenContent.resetPositionButtonText
    )
}
