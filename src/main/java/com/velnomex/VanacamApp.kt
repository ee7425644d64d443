package com.velnomex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.vanapro.overlay.OverlayConfig

val Purple = Color(0xFF7B1FA2)

/** The main screen: header, then the sections, in one scrollable column. */
@Composable
fun VanacamApp(onCheckUpdate: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(Color(0xFFF1F5F9)).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        val context = LocalContext.current
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("VANACAM", Modifier.weight(1f), color = Purple, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Button(
                onClick = { openLicenseStore(context) },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEA580C)),
                contentPadding = PaddingValues(horizontal = 10.dp),
                content = MainScreenContent.buyLicenseButtonText
            )
            Button(
                onClick = onCheckUpdate,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF475569)),
                contentPadding = PaddingValues(horizontal = 10.dp)
            ) {
                Text("Cek Update", fontSize = 10.sp)
            }
        }
        LicenseSection()
        var overlay by remember { mutableStateOf(OverlayConfig.load(context)) }
        val changeOverlay = { config: OverlayConfig ->
            overlay = config
            OverlayConfig.save(context, config)
        }
        MediaSection(overlay, changeOverlay)
        OverlaySettings(overlay, changeOverlay)
    }
}

@Composable
fun SectionTitle(title: String) {
    Text(title, color = Purple, fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun LabeledSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, null)
    }
}

@Composable
fun LabeledSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    Text("$label: ${"%.2f".format(value)}", fontSize = 12.sp)
    Slider(value, onChange, valueRange = range)
}
