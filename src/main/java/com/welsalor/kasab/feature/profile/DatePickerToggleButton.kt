package com.welsalor.kasab.feature.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun DatePickerToggleButton(showDatePicker: MutableState<Boolean>) {
    // This only ever sets the flag to true, so whatever shows the picker must clear it on dismiss.
    IconButton(onClick = { showDatePicker.value = true }) {
        Icon(
            imageVector = Icons.Filled.DateRange,
            contentDescription = null,
        )
    }
}
