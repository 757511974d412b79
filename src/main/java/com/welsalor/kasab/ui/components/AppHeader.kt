/*
 * Draws the app's top bar as a full-width column holding a fixed-height row with a one-pixel
 * divider under it. The row can start with a back button, then shows the two-part wordmark, and a
 * weighted spacer pushes any caller-supplied actions and the profile avatar to the far end.
 * HeaderIcon turns each HeaderAction into an icon button, and ProfileAvatar draws a clickable
 * circle showing a letter or a person icon. Nothing is remembered between recompositions, so
 * everything shown comes from the parameters.
 */
package com.welsalor.kasab.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welsalor.kasab.ui.theme.AppBackground
import com.welsalor.kasab.ui.theme.Border
import com.welsalor.kasab.ui.theme.PrimaryContainer
import com.welsalor.kasab.ui.theme.PrimaryDark
import com.welsalor.kasab.ui.theme.Sizes
import com.welsalor.kasab.ui.theme.Spacing
import com.welsalor.kasab.ui.theme.TextPrimary

/**
 * onProfile must always be passed, but it is only wired up when showProfile is true. The default
 * avatarInitial of "" shows the person icon.
 */
@Composable
fun AppHeader(
    onProfile: () -> Unit,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    showProfile: Boolean = true,
    staff: Boolean = false,
    avatarInitial: String = "",
    actions: List<HeaderAction> = emptyList(),
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(AppBackground),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // Start padding drops from Spacing.lg to Spacing.xs when a back button is present, so the
        // button's own touch-target box keeps the arrow near the edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(Sizes.headerHeight)
                .padding(
                    start = if (onBack == null) Spacing.lg else Spacing.xs,
                    end = Spacing.sm,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onBack != null) {
                IconButton(onClick = onBack, modifier = Modifier.size(Sizes.touchTarget)) {
                    androidx.compose.material3.Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Kembali",
                        tint = TextPrimary,
                    )
                }
            }
            Text(
                text = "KASAB",
                color = PrimaryDark,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            // Placed directly after "KASAB" with no gap, so the two texts read as one word in two
            // weights. Overflow clips instead of ending in an ellipsis.
            Text(
                text = ".Online",
                color = TextPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Clip,
            )
            // The spacer takes all leftover width, so actions and the avatar stay at the end
            // whether or not a back button is shown.
            Spacer(Modifier.weight(1f))
            // Buttons appear in list order. An empty list adds nothing.
            actions.forEach { action -> HeaderIcon(action) }
            if (showProfile) ProfileAvatar(avatarInitial, onProfile)
        }
        // When staff is true, the divider uses the brand colour instead of the neutral border
        // colour.
        HorizontalDivider(color = if (staff) PrimaryDark else Border, thickness = 1.dp)
    }
}

@Composable
private fun HeaderIcon(action: HeaderAction) {
    IconButton(onClick = action.onClick, modifier = Modifier.size(Sizes.touchTarget)) {
        androidx.compose.material3.Icon(
            imageVector = action.icon,
            contentDescription = action.label,
            tint = TextPrimary,
        )
    }
}

@Composable
private fun ProfileAvatar(initial: String, onClick: () -> Unit) {
    // The outer box carries the click, its role and its label at full touch-target size, so the
    // tap area is larger than the 30dp circle drawn inside it.
    Box(
        modifier = Modifier
            .size(Sizes.touchTarget)
            .clickable(
                role = Role.Button,
                onClickLabel = "Buka profil",
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(PrimaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            // isBlank treats both "" and whitespace-only strings as having no initial. Otherwise
            // take(1) shows only the first character, for example "Budi" shows "B", with the
            // letter case left unchanged.
            if (initial.isBlank()) {
                // The description is null because the outer clickable box already gives screen
                // readers the "Buka profil" label.
                androidx.compose.material3.Icon(
                    imageVector = Icons.Filled.Person,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = PrimaryDark,
                )
            } else {
                Text(
                    text = initial.take(1),
                    color = PrimaryDark,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
    }
}
