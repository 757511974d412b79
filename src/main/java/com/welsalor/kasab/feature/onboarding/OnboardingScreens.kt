package com.welsalor.kasab.feature.onboarding

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.util.concurrent.CancellationException

// RegionDropdown: a read-only dropdown that loads its options for a region level and shows
// a retry action when loading fails.
@Composable
fun RegionDropdown(label: String,
    parentId: String,
    level: String,
    vm: OnboardingViewModel,
    selectedId: String,
    onSelect: (RegionNode) -> Unit,
    enabled: Boolean = true,
    required: Boolean = false
) {
    var expanded by remember { mutableStateOf(value = false)  }
    var options by remember { mutableStateOf(listOf<RegionNode>())  }
    var loading by remember { mutableStateOf(value = false)  }
    var failed by remember { mutableStateOf(value = false) }
    var reload by remember { mutableIntStateOf(value = 0)  }

    // Any key change cancels the running load and starts a new one. Bumping reload re-runs it with
    // the same parent and level.
    LaunchedEffect(parentId, level, enabled, reload) {
        // Level "1" loads without a parent. Deeper levels wait until a parent id is chosen.
        if (enabled && (level == "1" || parentId.isNotEmpty())) {
            loading = true
            failed = false
            try {
                // An empty parent id is sent as "0".
                options = vm.regions(parentId.ifEmpty { "0" }, level)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the effect when a key changes or the dropdown leaves
                // composition is not shown as a load failure.
                throw e
            } catch (_: Exception) {
                options = emptyList()
                failed = true
            }
            loading = false
        } else {
            // Options and the error are cleared while the dropdown is disabled or has no parent
            // yet.
            options = emptyList()
            failed = false
        }
    }
    
    // Empty when selectedId is not among the loaded options, which also brings back the required
    // placeholder.
    val selectedName = options.find { it.id == selectedId }?.name.orEmpty()
    
    Column {
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { if (enabled) expanded = !expanded }
        ) {
            OutlinedTextField(
                value = if (loading) "Memuat..." else selectedName,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth().menuAnchor(type = MenuAnchorType.PrimaryNotEditable),
                enabled = enabled,
                readOnly = true,
                label = { Text(label) },
                placeholder = if (required && selectedName.isEmpty()) ({ Text("Wajib diisi") }) else null,
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) }
            )
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.name.orEmpty()) },
                        onClick = {
                            onSelect(option)
                            expanded = false
                        }
                    )
                }
            }
        }
        if (failed) {
            // Only changes the effect key, forcing a retry.
            TextButton(onClick = { reload += 1 }) {
                Text("Gagal memuat $label. Coba lagi", color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
