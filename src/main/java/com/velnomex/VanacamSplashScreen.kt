package com.velnomex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** The app's name for about two seconds, then onFinished, once. */
@Composable
fun VanacamSplashScreen(onFinished: () -> Unit) {
    LaunchedEffect(Unit) {
        delay(2000)
        onFinished()
    }
    Box(Modifier.fillMaxSize().background(Color(0xFF7B1FA2)), contentAlignment = Alignment.Center) {
        Text("VANACAM", color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold)
    }
}
