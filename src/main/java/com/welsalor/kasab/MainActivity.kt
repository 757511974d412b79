package com.welsalor.kasab

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.welsalor.kasab.ui.theme.Spacing

/** Indikator loading selama proses boot. */
@Composable
private fun BootLoading() {
    // Fills the screen so the spinner sits centred.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/** Tampilan saat boot gagal, dengan tombol untuk mencoba lagi. */
@Composable
private fun BootError(onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(Spacing.lg),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The same text is shown for every boot failure, whatever the cause.
        Text("Gagal memuat data. Periksa koneksi lalu coba lagi.")
        // BootError keeps no state; every tap calls onRetry, so repeated taps each start a retry.
        Button(onClick = onRetry, modifier = Modifier.padding(top = Spacing.md)) {
            Text("Coba lagi")
        }
    }
}
