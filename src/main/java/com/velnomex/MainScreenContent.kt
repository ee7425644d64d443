/*
 * Holds fixed composable lambdas that the main screen passes into the content slots of buttons,
 * cards and a text field, so each label's wording, color and size is defined in one place. Each
 * lambda is stored in a val, so the same instance is reused on every composition. The receiver
 * type sets where each one fits: RowScope for button content, ColumnScope for cards, and no
 * receiver for a placeholder. No state is kept, and the lambdas emit only Text, Column and Spacer.
 */
package com.velnomex

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the main screen (button labels, notice cards, input placeholder).
object MainScreenContent {

    /**
     * The RowScope receiver lets this fill a Row-scoped content slot such as a Button's.
     */
    internal val buyLicenseButtonText: @Composable RowScope.() -> Unit = {
        Text(
            "Beli Lisensi",
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Unlike the white button labels, this one uses a dark slate color at 11sp.
     */
    internal val resetPositionButtonText: @Composable RowScope.() -> Unit = {
        Text(
            "\u21ba Reset Posisi Jam & Banner Ke Atas",
            color = Color(0xFF475569),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val rotateButtonText: @Composable RowScope.() -> Unit = {
        Text(
            "Putar +90\u00b0",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The lines sit in an inner Column with 16dp padding, so the inset comes from here rather than
     * from the card that supplies the ColumnScope.
     */
    internal val importantNoticeCardContent: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                "\u26a0\ufe0f  PENTING",
                color = Color(0xFFDC2626),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            // Spacers leave 10dp under the heading and 4dp between the rule lines.
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                "\u2705 Gunakan video materi live milik sendiri",
                color = Color(0xFF1E293B),
                fontSize = 12.sp
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                "\u274c Dilarang merekam/mengambil LIVE orang lain",
                color = Color(0xFF1E293B),
                fontSize = 12.sp
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                "\u274c Dilarang memakai video/voice over orang lain",
                color = Color(0xFF1E293B),
                fontSize = 12.sp
            )
        }
    }

    /**
     * This lambda sets no color, so the text takes the content color that the enclosing slot
     * provides.
     */
    internal val refIdPlaceholder: @Composable () -> Unit = {
        Text(
            "Masukkan Ref ID Lynk.id...",
            fontSize = 12.sp
        )
    }

    /**
     * At 13sp with 0.5sp letter spacing, this is the largest button label here.
     */
    internal val buyLicenseHereButtonText: @Composable RowScope.() -> Unit = {
        Text(
            "\ud83d\uded2  BELI LISENSI DISINI",
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp
        )
    }

    /**
     * A 14sp line height over a 10sp font adds 4sp between wrapped lines, and the text is centered
     * inside 8dp padding.
     */
    internal val licenseNoteCardContent: @Composable ColumnScope.() -> Unit = {
        Text(
            "\ud83d\udccc Catatan: Simpan lisensi anda untuk aktivasi kembali jika hp di reset pabrik/di uninstall.",
            modifier = Modifier.padding(8.dp),
            color = Color(0xFF854D0E),
            fontSize = 10.sp,
            textAlign = TextAlign.Center,
            lineHeight = 14.sp
        )
    }
}
