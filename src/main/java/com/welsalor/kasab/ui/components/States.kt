package com.welsalor.kasab.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.danger
import com.welsalor.kasab.ui.theme.dangerContainer
import com.welsalor.kasab.ui.theme.primary
import com.welsalor.kasab.ui.theme.primaryDark
import com.welsalor.kasab.ui.theme.textMuted
import com.welsalor.kasab.ui.theme.textPrimary

/** Centred spinner while a screen or list loads. */
@Composable
fun LoadingState() {
    Box(Modifier.fillMaxWidth().padding(Spacing.xl), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = primary)
    }
}

/** Centred title with an optional muted line below it; a null or blank message adds no line. */
@Composable
fun EmptyState(title: String, message: String? = null) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = Spacing.lg, vertical = Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = textPrimary, style = MaterialTheme.typography.titleSmall, textAlign = TextAlign.Center)
        if (!message.isNullOrBlank()) {
            Text(message, color = textMuted, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
        }
    }
}

/** Error message on the danger container; the "Coba lagi" button shows only with [onRetry]. */
@Composable
fun ErrorBanner(message: String, onRetry: (() -> Unit)? = null) {
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = dangerContainer) {
        Row(Modifier.padding(start = Spacing.md, end = Spacing.xs), verticalAlignment = Alignment.CenterVertically) {
            Text(
                message,
                modifier = Modifier.weight(1f).padding(vertical = Spacing.md),
                color = danger,
                style = MaterialTheme.typography.bodySmall,
            )
            if (onRetry != null) TextButton(onClick = onRetry) { Text("Coba lagi", color = danger) }
        }
    }
}

/** An [ErrorBanner] whose retry is always offered. */
@Composable
fun ErrorState(message: String, onRetry: () -> Unit) = ErrorBanner(message, onRetry)

/** "Muat lebih banyak" row at the end of a paged list; shows a small spinner while [loading]. */
@Composable
fun LoadMore(loading: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick, enabled = !loading, modifier = Modifier.fillMaxWidth()) {
        if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = primary, strokeWidth = 2.dp)
        else Text("Muat lebih banyak", color = primaryDark)
    }
}
