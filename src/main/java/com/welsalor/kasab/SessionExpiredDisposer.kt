package com.welsalor.kasab

import androidx.compose.runtime.DisposableEffectResult
import com.welsalor.kasab.core.AppGraph

/** Pelepas [DisposableEffect] yang melepas pendaftaran sesi-habis di [AppGraph]. */
class SessionExpiredDisposer(private val graph: AppGraph) : DisposableEffectResult {
    override fun dispose() {
        // Drops the callback so the graph keeps no reference to the disposed composition.
        graph.onSessionExpired = null
    }
}
