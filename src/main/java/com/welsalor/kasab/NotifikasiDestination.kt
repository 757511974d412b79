/*
 * Builds the notifications route: it obtains a NotifikasiViewModel backed by the graph's
 * notification API and passes it, with a back action, to NotifikasiScreen.
 */
package com.welsalor.kasab

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welsalor.kasab.core.AppGraph
import com.welsalor.kasab.feature.notifications.NotifikasiScreen
import com.welsalor.kasab.feature.notifications.NotifikasiViewModel

// Layar notifikasi; tombol kembali memanggil popBackStack.
class NotifikasiDestination(
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // viewModel keeps one instance per back stack entry, so the factory runs only when this
        // entry has no model yet.
        val notifVm: NotifikasiViewModel =
            viewModel(factory = vmFactory { NotifikasiViewModel(graph.notificationApi) })
        NotifikasiScreen(
            notifVm,
            { nav.popBackStack() },
        )
    }
}
