package com.velnomex

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.license.LicenseManager
import kotlinx.coroutines.launch

fun openLicenseStore(context: Context) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.license_store_url))))
}

/** Purchase and Ref ID activation; nothing else in the app depends on the licence. */
@Composable
fun LicenseSection() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val licenseManager = remember { LicenseManager(context) }
    var activeRefId by remember { mutableStateOf(licenseManager.activeRefId) }
    var refId by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }

    Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFFEF2F2)), content = MainScreenContent.importantNoticeCardContent)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            activeRefId?.let { "Lisensi aktif (Ref ID: $it)" } ?: "Lisensi belum aktif",
            color = if (activeRefId != null) Color(0xFF15803D) else Color(0xFFDC2626),
            fontWeight = FontWeight.Bold
        )
        Button(
            onClick = { openLicenseStore(context) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEA580C)),
            content = MainScreenContent.buyLicenseHereButtonText
        )
        OutlinedTextField(
            value = refId,
            onValueChange = { refId = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = MainScreenContent.refIdPlaceholder,
            singleLine = true
        )
        Button(
            onClick = {
                val typed = refId.trim()
                if (typed.isEmpty()) {
                    message = "Ref ID belum diisi."
                } else {
                    message = "Memeriksa Ref ID..."
                    scope.launch {
                        message = licenseManager.activate(typed)
                        activeRefId = licenseManager.activeRefId
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Purple)
        ) {
            Text("Aktivasi Lisensi", fontWeight = FontWeight.Bold)
        }
        message?.let { Text(it, color = Color(0xFFDC2626), fontSize = 12.sp) }
        Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFFEF9C3)), content = MainScreenContent.licenseNoteCardContent)
    }
}
