/*
 * Lays out items as a grid of fixed-height cards: the list is split into rows of at most
 * [columns], every cell and padding spacer gets an equal weight, and the caller's itemContent
 * draws each card.
 */
package com.welsalor.kasab.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.welsalor.kasab.ui.theme.Sizes
import com.welsalor.kasab.ui.theme.Spacing

/**
 * Fixed-column stat grid: items are laid out in rows of [columns] equally
 * weighted cells; a short last row is padded with empty spacers.
 */
@Composable
fun <T> StatGrid(
    items: List<T>,
    columns: Int,
    modifier: Modifier = Modifier,
    itemHeight: Dp = Sizes.statCardHeight,
    itemContent: @Composable (T, Modifier) -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        // chunked requires columns to be positive and throws otherwise; for 5 items and 3 columns
        // it yields rows of 3 and 2 items.
        items.chunked(columns).forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                verticalAlignment = Alignment.Top,
            ) {
                // key ties each cell's composition state to the item value rather than its
                // position in the row.
                rowItems.forEach { item ->
                    key(item) {
                        // Weight 1f splits the row width equally after the Spacing.md gaps, and
                        // the fixed height keeps cards level.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(itemHeight),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // The content gets a fillMaxSize modifier and decides whether to apply
                            // it.
                            itemContent(item, Modifier.fillMaxSize())
                        }
                    }
                }
                // Pads a short last row so its cells match full-row widths; in the 5-by-3 example
                // one spacer is added.
                repeat(columns - rowItems.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
